/*
 * Tests AppClientAuth against MockOAuth2Server's "default" issuer and against a small JDK
 * HttpServer that replies with whatever status and body a test chooses. No config file is read, so
 * every setting comes from system properties, and set reloads AppConfig after each change. The
 * legacy header goes through the password grant using token.endpoint and public.client.id; the JWT
 * header goes through the client credentials grant using the oauth.* settings. The tests check the
 * token subjects, the CXF client factories, how failures propagate, and how arguments, settings
 * and bad replies are rejected.
 */
package app.utils.security.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.utils.config.AppConfig;

import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.ProcessingException;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppClientAuthTest {

    private static final MockOAuth2Server provider = new MockOAuth2Server();

    /** Plays the token endpoint for the replies that the provider won't give. */
    private static HttpServer fakeEndpoint;
    /**
     * Volatile because the HttpServer handler reads these on its own thread while the tests write
     * them on the test thread.
     */
    private static volatile int fakeStatus;
    private static volatile String fakeBody;

    @BeforeAll
    static void start() throws IOException {
        provider.start();
        // Port 0 picks a free port; fakeReplies reads it back to build the endpoint address.
        fakeEndpoint = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        fakeEndpoint.createContext( "/token", exchange -> {
            final byte[] body = fakeBody.getBytes( StandardCharsets.UTF_8 );
            // The body length is sent as the content length, and close ends the exchange so that
            // the client gets a complete reply.
            exchange.sendResponseHeaders( fakeStatus, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        fakeEndpoint.start();
        // No locations means no file is read, so only system properties and the environment supply
        // settings.
        AppConfig.setConfigFileLocation();
    }

    @AfterAll
    static void stop() {
        for ( String key : new String[] { "token.endpoint", "public.client.id", "oauth.client.id",
                "oauth.client.secret", "oauth.provider.token.endpoint" } ) {
            System.clearProperty( key );
        }
        AppConfig.setConfigFileLocation( "config/application.properties" );
        AppConfig.reload();
        fakeEndpoint.stop( 0 );
        provider.shutdown();
    }

    /**
     * Tests overwrite these settings, so each test starts again with both token endpoints pointing
     * at the provider.
     */
    @BeforeEach
    void settings() {
        set( "token.endpoint", provider.tokenEndpointUrl( "default" ).toString() );
        set( "public.client.id", "public-client" );
        set( "oauth.client.id", "app-client" );
        set( "oauth.client.secret", "app-secret" );
        set( "oauth.provider.token.endpoint", provider.tokenEndpointUrl( "default" ).toString() );
    }

    /**
     * A null value clears the property; the reload makes the change visible to AppConfig at once.
     */
    private static void set( String key, String value ) {
        if ( value == null ) {
            System.clearProperty( key );
        } else {
            System.setProperty( key, value );
        }
        AppConfig.reload();
    }

    /**
     * Every later request to the fake endpoint gets this status and body until the next call to
     * fakeReplies.
     */
    private static String fakeReplies( int status, String body ) {
        fakeStatus = status;
        fakeBody = body;
        return "http://localhost:" + fakeEndpoint.getAddress().getPort() + "/token";
    }

    /**
     * Strips the "Bearer " prefix, parses the rest as a signed JWT and returns its subject claim.
     */
    private static String subjectOf( String header ) throws Exception {
        assertTrue( header.startsWith( "Bearer " ), header );
        return SignedJWT.parse( header.substring( "Bearer ".length() ) ).getJWTClaimsSet().getSubject();
    }

    private static JAXRSClientFactoryBean userinfoClient() {
        final JAXRSClientFactoryBean factory = new JAXRSClientFactoryBean();
        factory.setAddress( provider.userInfoUrl( "default" ).toString() );
        return factory;
    }

    @Test
    void legacyHeaderIsBearerTokenOfPasswordGrant() throws Exception {
        assertEquals( "alice", subjectOf( AppClientAuth.getLegacyOIDCAuthHeader( "alice", "secret" ) ) );
    }

    @Test
    void jwtHeaderIsBearerTokenOfClientCredentialsGrant() throws Exception {
        assertEquals( "app-client", subjectOf( AppClientAuth.getJWTAuthHeader() ) );
    }

    @Test
    void clientFactoriesSendTheHeaderOnEveryRequest() {
        // Without a header the userinfo endpoint answers 401, so the successes below come from the
        // headers being added.
        assertEquals( 401, userinfoClient().createWebClient().get().getStatus() );

        final JAXRSClientFactoryBean jwtClient = userinfoClient();
        AppClientAuth.setJWTAuthHeader( jwtClient );
        assertTrue( jwtClient.createWebClient().get( String.class ).contains( "\"app-client\"" ) );

        final JAXRSClientFactoryBean legacyClient = userinfoClient();
        AppClientAuth.setLegacyOIDCAuthHeader( legacyClient, "alice", "secret" );
        assertTrue( legacyClient.createWebClient().get( String.class ).contains( "\"alice\"" ) );
        // A second web client from the same factory also gets through, so the header is added on
        // each request and not only once.
        assertTrue( legacyClient.createWebClient().get( String.class ).contains( "\"alice\"" ) );
    }

    @Test
    void failedTokenRequestFailsTheHeaderAndTheClientCall() {
        set( "oauth.provider.token.endpoint", fakeReplies( 401, "{\"error\":\"invalid_client\"}" ) );
        // The header call itself fails, and its message carries the 401 status from the token
        // endpoint.
        final Exception failure = assertThrows( Exception.class, AppClientAuth::getJWTAuthHeader );
        assertTrue( failure.getMessage().contains( "401" ), failure.getMessage() );

        final JAXRSClientFactoryBean client = userinfoClient();
        AppClientAuth.setJWTAuthHeader( client );
        final ProcessingException callFailure =
                assertThrows( ProcessingException.class, () -> client.createWebClient().get() );
        // AsyncClientInterceptor wraps the header failure in a Fault, so the client call fails
        // with a ProcessingException whose cause carries the same message.
        assertEquals( failure.getMessage(), callFailure.getCause().getMessage() );
    }

    @Test
    void legacyHeaderChecksArgumentsAndSettings() {
        // An empty user name or a null password is rejected with IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> AppClientAuth.getLegacyOIDCAuthHeader( "", "secret" ) );
        assertThrows( IllegalArgumentException.class, () -> AppClientAuth.getLegacyOIDCAuthHeader( "alice", null ) );

        set( "public.client.id", "" );
        assertLegacyFails( "OIDC client ID setting is empty" );
        set( "token.endpoint", null );
        assertLegacyFails( "Token endpoint setting is null or empty" );
    }

    @Test
    void legacyHeaderRejectsBadReplies() {
        set( "token.endpoint", fakeReplies( 400, "{\"error\":\"invalid_grant\"}" ) );
        // The first case shows the provider's error code in the message; the later cases cover a
        // bare 500, a token type other than Bearer, and a body that is not JSON.
        assertLegacyFails( "OIDC Access Token request failed: invalid_grant" );
        fakeReplies( 500, "{}" );
        assertLegacyFails( "500" );
        fakeReplies( 200, "{\"token_type\":\"mac\",\"access_token\":\"abc\"}" );
        assertLegacyFails( "not of Bearer type" );
        fakeReplies( 200, "not json" );
        assertLegacyFails( "Can not parse response" );
    }

    private static void assertLegacyFails( String messagePart ) {
        final Exception failure =
                assertThrows( Exception.class, () -> AppClientAuth.getLegacyOIDCAuthHeader( "alice", "secret" ) );
        assertTrue( failure.getMessage().contains( messagePart ), failure.getMessage() );
    }
}
