/*
 * Starts Example.pageServer on a free port, with MockOAuth2Server as the OpenID provider, and logs
 * in through it with a JDK HttpClient acting as a browser. The tests check that the "roles" claim
 * of the ID token decides whether the page may be seen. Both tests share the provider and the page
 * server, so each one queues its own token callback before logging in.
 */
package app.utils.security.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.utils.example.Example;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

import org.eclipse.jetty.security.openid.OpenIdConfiguration;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenIdLoginWithRoleExtractionServiceTest {

    private static final MockOAuth2Server provider = new MockOAuth2Server();
    private static Server page;

    @BeforeAll
    static void start() throws Exception {
        provider.start();
        page = Example.pageServer( "localhost", 0,
                new OpenIdConfiguration( provider.issuerUrl( "default" ).toString(), "page-client", "page-secret" ) );
        page.start();
    }

    @AfterAll
    static void stop() throws Exception {
        page.stop();
        provider.shutdown();
    }

    /** Follows the login redirects from the page and back, as a browser that keeps cookies. */
    private static HttpResponse<String> openPageAfterLogin( Map<String, Object> idTokenClaims ) throws Exception {
        // The next token the provider issues has subject alice and carries the given ID token
        // claims; one callback is used per login.
        provider.enqueueCallback(
                new DefaultOAuth2TokenCallback( "default", "alice", "JWT", null, idTokenClaims, 3600 ) );
        // The cookie manager keeps Jetty's session across the redirects to the provider and back,
        // and without it the login could not complete.
        final HttpClient browser = HttpClient.newBuilder()
                .cookieHandler( new CookieManager() )
                .followRedirects( HttpClient.Redirect.ALWAYS )
                .build();
        return browser.send( HttpRequest.newBuilder( pageUri() ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static URI pageUri() {
        return page.getURI().resolve( "/page" );
    }

    @Test
    void userGetsTheRolesOfTheRolesClaim() throws Exception {
        final HttpResponse<String> reply = openPageAfterLogin( Map.of( "roles", List.of( "admin" ) ) );
        // Ending on the page address shows that the login flow returned to the page that was first
        // asked for.
        assertEquals( pageUri(), reply.uri() );
        assertEquals( "User alice, in role admin: true", reply.body().trim() );
    }

    @Test
    void userWithoutRolesClaimIsRefused() throws Exception {
        final HttpResponse<String> reply = openPageAfterLogin( Map.of() );
        assertEquals( pageUri(), reply.uri() );
        // The login succeeds, but with no "roles" claim the user lacks role admin, so the page
        // answers 403.
        assertEquals( 403, reply.statusCode() );
    }
}
