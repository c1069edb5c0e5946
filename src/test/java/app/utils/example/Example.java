package app.utils.example;

import app.utils.config.AppConfig;
import app.utils.security.client.AppClientAuth;
import app.utils.security.server.OpenIdLoginWithRoleExtractionService;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.openid.OpenIdAuthenticator;
import org.eclipse.jetty.security.openid.OpenIdConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Uses the library as a caller would, against the stand-in provider (stubs/oidc-provider):
 * prints the page address and both Authorization headers, calls the provider's userinfo
 * endpoint through a CXF client with each header, then serves a page that only users in
 * role 'admin' may see, behind the OpenID login. Arguments: user name and password.
 */
public class Example {

    public static void main( String[] args ) throws Exception {
        // A missing argument is handed on empty, for the library to check.
        final String username = args.length > 0 ? args[0] : "";
        final String password = args.length > 1 ? args[1] : "";
        final AppConfig config = AppConfig.getInstance();
        final String issuer = config.getConfig( "oauth.provider.issuer" );
        System.out.println( "Page address: " + config.getServerConfigAddress( "/" ) );

        System.out.println( "Legacy OIDC header: " + AppClientAuth.getLegacyOIDCAuthHeader( username, password ) );
        System.out.println( "JWT header: " + AppClientAuth.getJWTAuthHeader() );

        final JAXRSClientFactoryBean jwtClient = new JAXRSClientFactoryBean();
        jwtClient.setAddress( issuer + "/userinfo" );
        AppClientAuth.setJWTAuthHeader( jwtClient );
        System.out.println( "Userinfo with the JWT header: " + jwtClient.createWebClient().get( String.class ) );

        final JAXRSClientFactoryBean legacyClient = new JAXRSClientFactoryBean();
        legacyClient.setAddress( issuer + "/userinfo" );
        AppClientAuth.setLegacyOIDCAuthHeader( legacyClient, username, password );
        System.out.println( "Userinfo with the legacy OIDC header: " + legacyClient.createWebClient().get( String.class ) );

        final Server server = pageServer( config.getConfig( "server.host" ), config.getIntConfig( "server.port" ),
                new OpenIdConfiguration( issuer, config.getConfig( "oauth.client.id" ), config.getConfig( "oauth.client.secret" ) ) );
        server.start();
        System.out.println( "Open " + config.getServerConfigAddress( "/" ) + " in a browser; Ctrl-C stops" );
        server.join();
    }

    /**
     * A Jetty server whose page only users in role 'admin' may see, behind the OpenID login that
     * takes the roles from the ID token's "roles" claim. The error page is open to all.
     */
    public static Server pageServer( String host, int port, OpenIdConfiguration openIdConfig ) {
        final Server server = new Server( new InetSocketAddress( host, port ) );
        final ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.addServlet( new ServletHolder( new HttpServlet() {
            @Override
            protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
                resp.setContentType( "text/plain" );
                resp.getWriter().println( "User " + req.getRemoteUser() + ", in role admin: " + req.isUserInRole( "admin" ) );
            }
        } ), "/*" );

        final ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.addConstraintMapping( constraintMapping( "/*", true, "admin" ) );
        security.addConstraintMapping( constraintMapping( "/error", false ) );
        security.setLoginService( new OpenIdLoginWithRoleExtractionService( openIdConfig ) );
        security.setAuthenticator( new OpenIdAuthenticator( openIdConfig, "/error" ) );
        context.setSecurityHandler( security );
        server.setHandler( context );
        return server;
    }

    private static ConstraintMapping constraintMapping( String pathSpec, boolean authenticate, String... roles ) {
        final Constraint constraint = new Constraint();
        constraint.setAuthenticate( authenticate );
        constraint.setRoles( roles );
        final ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec( pathSpec );
        mapping.setConstraint( constraint );
        return mapping;
    }
}
