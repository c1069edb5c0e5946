/*
 * Logs a user in through the parent OpenID service, then rebuilds the resulting identity so it
 * carries the roles listed in the token's "roles" claim. login calls extractRoles only after the
 * parent login succeeds, and any failure while reading the claim leaves the role array empty.
 */
package app.utils.security.server;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.openid.OpenIdConfiguration;
import org.eclipse.jetty.security.openid.OpenIdCredentials;
import org.eclipse.jetty.security.openid.OpenIdLoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of the OpenIdLoginService that extracts
 * the roles from a "roles" property found in the JWT returned by the
 * OpenId provider.
 */
public class OpenIdLoginWithRoleExtractionService extends OpenIdLoginService {

    private static Logger LOG = LoggerFactory.getLogger( OpenIdLoginService.class );

    public OpenIdLoginWithRoleExtractionService( OpenIdConfiguration configuration ) {
        super( configuration );
    }

    @Override
    public UserIdentity login(String identifier, Object credentials, ServletRequest req) {
        // A null from the parent login means authentication failed, so no roles are looked up.
        final UserIdentity user = super.login(identifier, credentials, req);
        if ( user == null ) {
            return null;
        }

        // Stays empty if extraction throws, so an identity is still returned, but with no roles.
        String[] roles = new String[]{};
        try {
            roles = extractRoles( (OpenIdCredentials)credentials );

        } catch ( Exception e ) {
            LOG.error( "Authentication will fail, 'roles' Json node not found in JWT received by the OpenId provider" );
        }

        // Replaces the parent's identity with a new one built from the same subject and principal
        // plus the extracted roles.
        return  super.getIdentityService().newUserIdentity( user.getSubject(), user.getUserPrincipal(), roles );
    }

    /**
     * Extracts the roles from the "roles" claim in the JWT.
     */
    private String[] extractRoles( OpenIdCredentials credentials ) {
        // A missing claim yields null and a non-array value a ClassCastException; both propagate
        // to the catch in login. For example, a claim holding ["admin","user"] becomes a
        // two-element String array.
        final Object[] rolesAsArrObj = (Object[]) credentials.getClaims().get("roles");

        final String[] result =  new  String[ rolesAsArrObj.length ];
        for ( int i = 0; i < rolesAsArrObj.length; i++ ) {
            result[i] = (String) rolesAsArrObj[i];
            LOG.info("extractRoles - Found role '{}' in JWT",  rolesAsArrObj[i] );
        }
        return result;
    }
}
