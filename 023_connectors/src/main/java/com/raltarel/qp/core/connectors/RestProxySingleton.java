/*
 * Handles commands by turning each one into an HTTP request to this server's own REST API on the
 * loopback address, then turning the reply into a result. The container creates one instance at
 * startup, and its init builds the shared Jersey client that handleCommand uses. Each command
 * supplies PATH, METHOD, ENCODING and PAYLOAD parameters, which are checked first. The URL is then
 * built from system properties or defaults, the call is sent, and the status code becomes a result
 * or an exception.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.restproxy.BaseRestProxy;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import javax.annotation.PostConstruct;
import javax.annotation.security.PermitAll;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Singleton
@Startup
@PermitAll
@Local(value = CommandHandler.class)
public class RestProxySingleton extends BaseRestProxy implements CommandHandler {

    private static final String            DEFAULT_PROTOCOL    = "http";
    private static final String            DEFAULT_LOCALHOST_IP     = "127.0.0.1";
    private static final String            DEFAULT_PORT  = "8080";
    private static final String            BASE_REST_PATH      = "qsystem/rest";

    private Client client;

    /**
     * Runs once after construction, and handleCommand relies on the client created here. Redirects
     * returned by the local API are followed automatically.
     */
    @PostConstruct
    public void init(){        
        client = Client.create();
        client.setFollowRedirects(true);
    }

    @Override
    public Result handleCommand( Command command, Object caller ) throws QException{

        String path = ( String ) command.getParameter( "PATH" );
        String method = ( String ) command.getParameter( "METHOD" );
        String encoding = ( String ) command.getParameter( "ENCODING" );
        String payload = ( String ) command.getParameter( "PAYLOAD" );

        validateRequiredParameters( path, method );
        validateHttpMethod( method );
        
        String protocol = getProtocol();
        // Only protocol and port can be changed through system properties; the host is fixed to
        // the loopback address.
        String host = DEFAULT_LOCALHOST_IP; // Force the use of local host when we are contacting ourselves
        String port = getPort();

        WebResource resource = client.resource(protocol +"://"
                                              +host+":"
                                              +port +"/"
                                              + BASE_REST_PATH
                                              +  path);

        // Method names are compared case-sensitively, and every request asks for a JSON reply. GET
        // and DELETE send no body, so PAYLOAD and ENCODING are ignored for them.
        if ( "GET".equals( method ) ) {
            ClientResponse response = resource
                .accept( MediaType.APPLICATION_JSON_TYPE )
                .get( ClientResponse.class );
            return handleResponse( response );
        }else if( "POST".equals( method ) ){
            ClientResponse response = resource
                .accept( MediaType.APPLICATION_JSON_TYPE )
                .entity( payload, encoding )
                .post( ClientResponse.class );
            return handleResponse( response );
        }else if( "PUT".equals( method ) ){
            ClientResponse response = resource
                .accept( MediaType.APPLICATION_JSON_TYPE )
                .entity( payload, encoding )
                .put( ClientResponse.class );
            return handleResponse( response );
        }else if( "DELETE".equals( method ) ){
            ClientResponse response = resource
                .accept( MediaType.APPLICATION_JSON_TYPE )
                .delete( ClientResponse.class );
            return handleResponse( response );
        }

        // Reached only when METHOD matched none of the four branches above.
        throw new QException( QExceptionCode.E3420, new String[]{ method } );
    }

    /**
     * Reads the central.runtime.port property. A null, empty or whitespace-only value falls back
     * to 8080; any other value is returned untrimmed.
     */
    private String getPort(){
        String localPort = System.getProperty( "central.runtime.port" );
        if ( localPort == null || localPort.trim().length() == 0 ) {
            localPort = DEFAULT_PORT;
        }
        return localPort;
    }

    /**
     * Same fallback rule as getPort: a blank or missing central.http.protocol gives http.
     */
    private String getProtocol(){
        String protocol = System.getProperty( "central.http.protocol" );
        if ( protocol == null || protocol.trim().length() == 0 ) {
            protocol = DEFAULT_PROTOCOL;
        }
        return  protocol;
    }


    /**
     * Only 200 and 204 produce results. A 200 wraps the body read as text, a 204 gives an empty
     * string, and any other status, such as 404, raises a QException carrying the status number as
     * text.
     */
    private Result handleResponse( ClientResponse response ) throws QException{
        if ( response.getStatus() == Response.Status.OK.getStatusCode() ) {
            String value = response.getEntity( String.class );
            if ( value instanceof String ) {
                return new QPResult( value );
            }
            throw new QException( QExceptionCode.E3402, new String[]{ value.getClass().getSimpleName() } );
        }else if ( response.getStatus() == Response.Status.NO_CONTENT.getStatusCode() ) {
            return new QPResult( "" );
        }
        throw new QException( QExceptionCode.E3431, new String[]{ "" + response.getStatus() } );
    }

}
