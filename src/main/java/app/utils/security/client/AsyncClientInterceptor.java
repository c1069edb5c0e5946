package app.utils.security.client;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Outbound interceptor of a Jax-rs client that sets the 'Authorization' header
 * of every request, sync or async, to the value produced by a GetAuthHeaderFun.
 * <p/>
 * The function is called on each request, so every request asks for a fresh token.
 * A failure of the function fails the request, with the original exception as cause.
 */
public class AsyncClientInterceptor extends AbstractPhaseInterceptor<Message> {

    private final AppClientAuth.GetAuthHeaderFun authHeaderFun;

    public AsyncClientInterceptor( final AppClientAuth.GetAuthHeaderFun authHeaderFun ) {
        // SETUP runs before the Jax-rs ClientRequestFilters and before the headers are sent.
        super( Phase.SETUP );
        this.authHeaderFun = authHeaderFun;
    }

    @Override
    public void handleMessage( final Message message ) throws Fault {
        final String authHeader;
        try {
            authHeader = authHeaderFun.generate();
        } catch ( Exception e ) {
            throw new Fault( e );
        }

        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = (Map<String, List<String>>) message.get( Message.PROTOCOL_HEADERS );
        if ( headers == null ) {
            headers = new TreeMap<String, List<String>>( String.CASE_INSENSITIVE_ORDER );
            message.put( Message.PROTOCOL_HEADERS, headers );
        }
        headers.put( "Authorization", List.of( authHeader ) );
    }
}
