package app.utils.security.client;

import app.utils.config.AppConfig;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.cxf.jaxrs.AbstractJAXRSFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to set the 'Authorization' header to any HTTP request
 * to the microservice. Two ways are supported:
 * <p/>
 * - a JWT obtained using the OAuth2 client credentials grant
 * - a 'Bearer' token obtained directly from the legacy OIDC service
 * <p/>
 * Methods prefixed by 'get' read the needed parameters from the properties
 * configuration, acquire an access token and return the header value.
 * Methods prefixed by 'set' install an interceptor on a Jax-rs client factory
 * that adds the header produced by the corresponding 'get' method.
 */
public class AppClientAuth {

    private static final Logger LOG = LoggerFactory.getLogger(AppClientAuth.class);
    /**
     * Used only when public.client.id is absent. A present but empty value is rejected instead.
     */
    private static final String DEFAULT_LEGACY_PUBLIC_CLIENT_ID = "YOUR_PUBLIC_CLIENT_ID";
    private static final String DEFAULT_LEGACY_OIDC_SCOPE = "openid";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Each top-level JSON field is read into a String value. A nested object in the reply makes
     * parsing fail.
     */
    private static final TypeReference<HashMap<String,String>>  HASH_MAP_TYPE_REF = new TypeReference<>() {} ;
    /**
     * One client is shared by every token request.
     */
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * Properties source used to read the authentication settings.
     */
    public static CompositeConfiguration cfg() {
        // Read through the singleton on every call, so a reload affects the next token request.
        return AppConfig.getInstance().getConfigs();
    }

    /**
     * Obtains a 'Bearer' Authorization header value from a legacy OIDC token endpoint,
     * sending a password grant request in a POST.
     *
     * Reads the token endpoint from 'token.endpoint', the client ID from 'public.client.id'
     * and the scope from 'scope'; client ID and scope have default values.
     *
     * @throws IllegalArgumentException if the username or the password is missing.
     * @throws Exception if a setting is invalid, any HTTP communication error occurs or the OIDC http response
     *                   is not parsable to get a valid access token.
     */
    public static String getLegacyOIDCAuthHeader(final String oidcUsername, final String oidcPassword) throws Exception {

        // An empty username is rejected, but an empty password is accepted; only a null password
        // fails.
        if ( oidcUsername == null || oidcUsername.isEmpty() )
            throw new IllegalArgumentException( "OIDC username is a required parameter" );
        if ( oidcPassword == null )
            throw new IllegalArgumentException( "OIDC password is a required parameter" );

        final String tokenEndpoint = cfg().getString( "token.endpoint" );
        if ( tokenEndpoint == null || tokenEndpoint.isEmpty() ) {
            throw new Exception( "Token endpoint setting is null or empty" );
        }

        String _clientId = cfg().getString( "public.client.id" );
        if ( _clientId == null ) {
            _clientId = DEFAULT_LEGACY_PUBLIC_CLIENT_ID;
        } else {
            if ( _clientId.isEmpty() )
                throw new Exception( "OIDC client ID setting is empty" );
        }

        // An empty scope is sent as given; only an absent one falls back to "openid".
        String _scope = cfg().getString( "scope" );
        if ( _scope == null ) {
            _scope = DEFAULT_LEGACY_OIDC_SCOPE;
        }

        // Every value is form-encoded, so a scope "openid profile" is sent as "openid+profile".
        final String requestBody = "grant_type=password" +
                "&scope=" + URLEncoder.encode( _scope, StandardCharsets.UTF_8 ) +
                "&username=" + URLEncoder.encode( oidcUsername, StandardCharsets.UTF_8 ) +
                "&password=" + URLEncoder.encode( oidcPassword, StandardCharsets.UTF_8 ) +
                "&client_id=" + URLEncoder.encode( _clientId, StandardCharsets.UTF_8 );

        final var request =
                HttpRequest.newBuilder()
                        .uri(URI.create( tokenEndpoint ) )
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                        .build();

        HttpResponse<InputStream> httpResponse = httpClient.send(request,
                HttpResponse.BodyHandlers.ofInputStream());

        // The body is parsed before the status is checked, so an error reply can report its
        // "error" field. A non-JSON body fails here, whatever the status.
        final Map<String, String> responseMap;
        try {
            responseMap = OBJECT_MAPPER.readValue( httpResponse.body(), HASH_MAP_TYPE_REF );
        } catch ( Exception ex ) {
            throw new Exception( "Can not parse response from  OIDC Access Token service: ", ex);
        }

        if ( httpResponse.statusCode() != HTTPResponse.SC_OK ) {  // HTTP response codes other than 200 must raise exception
            if ( responseMap.get("error") != null ) {
                throw new Exception("OIDC Access Token request failed: " + responseMap.get("error"));
            } else {
                throw new Exception("OIDC token endpoint replied with HTTTP " + httpResponse.statusCode() + " on token request");
            }
        }

        // The comparison is case-sensitive, so a token_type of "bearer" is rejected.
        if (!"Bearer".equals( responseMap.get("token_type"))) {
            throw new Exception("Token returned from OIDC Access Token service is not of Bearer type");
        }

        return "Bearer " + responseMap.get("access_token");
    }

    /**
     * This method sets the 'Authorization' header in the Jax-rs clientFactory.
     * It builds an AsyncClientInterceptor injecting a lambda function that obtains the
     * header from the legacy OIDC service, then adds the interceptor to the outbound
     * interceptors of the clientFactory.
     */
    public static void setLegacyOIDCAuthHeader(final AbstractJAXRSFactoryBean clientFactory,
                                               final String username,
                                               final String password ) {

        // Each generate() call performs a full token request with the captured username and
        // password.
        GetAuthHeaderFun authHeaderFun = () -> AppClientAuth.getLegacyOIDCAuthHeader(username, password);

        // Adds an interceptor on the outgoing requests to add the Authorization header
        AsyncClientInterceptor outInterceptor = new AsyncClientInterceptor( authHeaderFun );
        // Appends to the existing interceptors; calling this twice on one factory adds two
        // interceptors.
        clientFactory.getOutInterceptors().add( outInterceptor );
    }

    /**
     * Generates an OAuth 2.0 JWT from the configured auth server token endpoint
     * using the client credentials grant type.
     * <p/>
     * Takes the required parameters for the OAuth2 access token request from the
     * following properties in the configuration:
     * <p/>
     * oauth.client.id
     * oauth.client.secret
     * oauth.provider.token.endpoint
     *
     * @throws Exception if any HTTP communication error occurs or the server http response is not 200 (OK).
     */
    public static String getJWTAuthHeader() throws Exception {

        // Client credentials and token endpoint from the configuration
        final ClientID clientID =
                new ClientID(cfg().getString("oauth.client.id"));

        final Secret clientSecret =
                new Secret(cfg().getString("oauth.client.secret"));

        final URI tokenEndpoint =
                new URI(cfg().getString("oauth.provider.token.endpoint"));

        // Client ID and secret are sent in an HTTP Basic Authorization header.
        final ClientAuthentication clientAuth =
                new ClientSecretBasic(clientID, clientSecret);

        final TokenRequest request = new TokenRequest(
                tokenEndpoint, clientAuth, new ClientCredentialsGrant());

        // Blocks until the token endpoint replies.
        final HTTPResponse httpResponse = request.toHTTPRequest().send();
        if ( httpResponse.getStatusCode() != HTTPResponse.SC_OK ) {
            throw new Exception(String.format("JWT Access Token request failed with HTTP status code %d: %s ",
                    httpResponse.getStatusCode(), httpResponse.getContent() ));
        }

        final TokenResponse tokenResponse = TokenResponse.parse(httpResponse);
        // The status is already 200 here, so the cast expects the parsed success response.
        final AccessToken accessToken =  ((AccessTokenResponse) tokenResponse).getTokens().getAccessToken();

        // Uses the token type returned by the server, for example "Bearer abc".
        return String.format("%s %s", accessToken.getType().getValue(), accessToken.getValue() );
    }

    /**
     * This method sets the 'Authorization' header in the Jax-rs clientFactory, adding it
     * in an AsyncClientInterceptor. The header value is produced by a lambda function
     * passed to the interceptor.
     */
    public static void setJWTAuthHeader(final AbstractJAXRSFactoryBean clientFactory ) {
        GetAuthHeaderFun authHeaderFun = () -> AppClientAuth.getJWTAuthHeader();

        // Adds an interceptor on the outgoing requests to add the Authorization header
        AsyncClientInterceptor outInterceptor = new AsyncClientInterceptor( authHeaderFun );
        clientFactory.getOutInterceptors().add( outInterceptor );
    }

    /**
     * A function to generate the Authorization header string like "Bearer ...."
     */
    @FunctionalInterface
    public interface GetAuthHeaderFun {
        /**
         * May throw; the caller of generate() decides how a failed token request is handled.
         */
        String generate() throws Exception;
    }

}
