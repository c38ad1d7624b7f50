package com.renletro.utils.http.tasks;

import com.renletro.utils.http.Headers;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/** This class implements the fetching of HTTP Headers from a target site using an HTTP HEAD request. */
public class Head extends SimpleHttpRequestTask {

    /** Quick timeouts for ping, should probably be passed as a Construcor param */
    private static final int PING_TIMEOUT = 2000;

    /** Content-Length of the resource */
    private long bytes = -1;

    /** Target Response Content-Type */
    private String contentType;

    /** Parsed MIME Type w.o. charset info */
    private String mimeType;

    /** Parsed charset info */
    private String charset;

    /** XML Parser instruction */
    private String instruction;

    /** Quick read timeout for ping */
    private static final int PING_RESPONSE_TIMEOUT = 2000;

    /** Create HTTP Task for retrieving Headers from HTTP Server
     *
     * @param target site base address */
    public Head( URL target ) {
        super( target );
        setMethod( "HEAD" );
    }

    /** Create HTTP Task for retrieving Headers from HTTP Server
     *
     * @param target site base address */
    public Head( String target ) throws MalformedURLException, URISyntaxException {
        this( new URI( target ).toURL() );
    }

    @Override
    protected void processResponse( HttpURLConnection conn, InputStream output ) throws XMLParserException, IOException {
        String size = conn.getHeaderField( "Content-Length" );
        if( null != size && 0 != size.length() ) {
            try {
                bytes = Long.parseLong( size );
            } catch( NumberFormatException ignore ) {}
        }
        contentType = conn.getContentType();
        mimeType = Headers.getMimeType( contentType );
        charset = Headers.getCharsetName( contentType );
        instruction = Headers.getXmlParserFromHeader( contentType );
    }

    @Override
    protected void processIOError( HttpURLConnection conn, IOException error, InputStream errorStream ) {}

    /** Get Content-Type of response (if present) */
    public String getContentType() {
        return contentType;
    }

    /** Get MIME Component of any Content-Type Header provided
     * <p>
     * @return Response MIME Type (without charset) or NULL if not provided in Response */
    public String getMimeType() {
        return mimeType;
    }

    /** Get Character encoding of response (if present) eg UTF=8 */
    public String getCharset() {
        return charset;
    }

    /** Get XML Parser instruction if present */
    public String getProcessingInstruction() {
        return instruction;
    }

    /** Get the provided Byte Size of resource -- defaults to -1 if not provided by HTTP Server */
    public long getByteSize() {
        return bytes;
    }

    /** Overide super call with overwise situation specific values
     *
     * @see SimpleHttpRequestTask#getConnectTimeOut() */
    @Override
    public int getConnectTimeOut() {
        if( DEFAULT_HTTP_CONNETION_TIMEOUT == super.getConnectTimeOut() )
            return PING_TIMEOUT;

        else
            return super.getConnectTimeOut();
    }

    /** Overide super call with overwise situation specific values
     *
     * @see SimpleHttpRequestTask#getReadTimeOut() */
    @Override
    public int getReadTimeOut() {
        if( DEFAULT_HTTP_REQUEST_TIMEOUT == super.getReadTimeOut() )
            return PING_RESPONSE_TIMEOUT;

        else
            return super.getReadTimeOut();
    }
}
