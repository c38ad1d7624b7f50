package com.renletro.utils.http.tasks;

import com.renletro.utils.Property;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.MarshalerFactory;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.ErrorResponse;
import com.renletro.utils.http.Response;
import com.renletro.utils.http.xml.ResponseReader;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.CharBuffer;
import java.util.Collection;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A generic Task for accessing data in an HTTP server. The code will determine the XML Parser or Marshaler to
 * use from the processing instructions of the HTTP response, falling back to the MIME type of the response.
 * 
 * We do support setting a Date of last update to return only changed resources.
 * 
 * @see Response */
public class GetData extends SimpleHttpRequestTask {

    /** Logging imeplementation */
    private static final Logger logger = LogManager.getLogger( GetData.class );

    /** Parsed Response Payload */
    private Response retrieved;

    /** Reader for plain XML responses */
    private ResponseReader parser;

    /** Instantiate the standard HTTP Request Task for Simple GET
     *
     * @param target end-point for HTTP GET */
    public GetData( URL target ) {
        super( target );
        parser = new ResponseReader();
    }

    /** Instantiate the standard HTTP Request Task for Simple GET
     * <p>
     * @param target	end-point for HTTP GET
     * @param params Request parameters
     *
     * @exception MalformedURLException Invalid URI scheme or format */
    public GetData( String target, Collection<? extends Property<?>> params ) throws MalformedURLException {
        super( new URL( target ) );
        setParameters( params );
        parser = new ResponseReader();
    }

    /** Only update if Resource has changed i.e. last modified since specified date
     *
     * @param existing Response resource to be updated
     * @param lastModifiedTS Last Modified Timestamp */
    public void setExsiting( Response existing, Date lastModifiedTS ) {
        this.timestamp = lastModifiedTS;
        this.retrieved = existing;
    }

    /** Read the HTTP Response using a custom XML Parser or Marshaler if instructed, otherwise interpretting the
     * Content-Type Header of the HTTP Response.
     * The result is always wrapped as a <code>Response</code>.
     *
     * @param conn       HTTP Connection
     * @param output     HTTP Response payload stream
     * @throws XMLParserException Reader failed to process the Content stream
     * @throws IOException        Low-level error associated with the Connection */
    @Override
    protected void processResponse( HttpURLConnection conn, InputStream output ) throws XMLParserException, IOException {
        // If debug logging enabled -- buffer and log the response stream
        if( logger.isDebugEnabled() ) {
            logger.debug( "Buffering Incoming HTTP Response of type: " + conn.getContentType() + " encoding: " + conn.getContentEncoding() );
            output = traceResponse( output );
        }

        if( getResponseCode() == Code.SUCCESS_NOT_MODIFIED_SINCE ) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Resource @ " + target + " unchanged since: " + DateFormatter.DEFAULT_DATETIME.format( timestamp ) );
            }
        }

        else {
            // Attempt to locate a custom XML parser or custom Marshaler implementation
            XMLReader<?> xmlParser = readProcessingInstructions( conn );
            Marshaler customMarshaler = ( null == xmlParser ) ? readMarshalingInstructions( conn ) : null;

            // Without custom parser/marshalers -- if MIME Type is XML do so, and attempt to generically process everything else
            readResponseStream( conn, output, xmlParser, customMarshaler );

            if( retrieved == null ) {
                logger.error( "Resource missing @ " + target );
            }
        }
    }

    /** Attempt to process the results of a succesful call to the HTTP Server. This may be of various types, reflected by the
     * content-type HTTP Header
     *
     * @param conn            HTTP Connection
     * @param output          Response Input Stream
     * @param xmlParser       Custom XML Parser
     * @param customMarshaler Custom Object Marshaler
     * @throws XMLParserException
     * @throws IOException
     * @throws MarshalerException */
    private void readResponseStream( HttpURLConnection conn, InputStream output, XMLReader<?> xmlParser, Marshaler customMarshaler ) throws XMLParserException, IOException, MarshalerException {

        // We have a custom XML parser
        if( null != xmlParser )
            this.retrieved = readXMLStream( output, xmlParser );

            // We have a custom Object data marshaler
        else if( null != customMarshaler )
            this.retrieved = unmarshal( output, customMarshaler );

            // Probably a simple XML stream -- but check the mime-type to make sure
        else if( MIME.APPLICATION_XML.isContentType( conn.getContentType() ) || MIME.TEXT_XML.isContentType( conn.getContentType() ) ) {
            this.retrieved = parser.parse( output );
        }

        // Everything else -- in other words just try to return the data
        // We do special processing for TEXT & binary data
        else {
            this.retrieved = unmarshal( conn.getContentType(), output );
        }
    }

    /** Read entire response stream as a String.
     * <p>
     * @param output Non-null HTTP Response Input Stream
     *
     * @return String representation of payload
     *
     * @throws IOException Low level network or server error */
    private String readStreamAsString( InputStream output ) throws IOException {
        InputStreamReader reader = new InputStreamReader( output );
        StringBuilder output2 = new StringBuilder( 4096 );
        CharBuffer buffer = CharBuffer.allocate( 4096 ); // 4K block sizes

        for( int read = reader.read( buffer ); read > 0; read = reader.read( buffer ) ) {
            buffer.flip();
            output2.append( buffer.toString() );
        }
        return output2.toString();
    }

    /** Read entire response stream as binary.
     * <p>
     * @param output Non-null HTTP Response Input Stream
     *
     * @return Binary representation of payload
     *
     * @throws IOException Low level network or server error */
    private byte[] readStreamAsBinary( InputStream output ) throws IOException {
        ByteArrayOutputStream output2 = new ByteArrayOutputStream( 4096 ); // 4K block size
        byte[] buffer = new byte[4096];
        for( int read = 0; 0 < ( read = output.read( buffer ) ); ) {
            output2.write( buffer, 0, read );
        }
        return output2.toByteArray();
    }

    /** Unmarshal the response stream with the given Marshaler, or read it as text if the Marshaler
     * does not support unmarshaling
     *
     * @param output          Response Input Stream
     * @param customMarshaler Custom Object Marshaler
     * @throws IOException */
    private Response unmarshal( InputStream output, Marshaler customMarshaler ) throws IOException {
        Response output2 = null;

        if( customMarshaler.isUnmarshalingSupported() ) {
            Object marshaled = customMarshaler.unmarshal( output );
            if( marshaled instanceof Response )
                return (Response) marshaled;
            else
                return new Response( this.getResponseCode(), marshaled );
        }

        // Everything else -- in other words just try to return the data
        else {
            String data = readStreamAsString( output );
            output2 = new Response( this.getResponseCode(), data );
        }

        // All Done
        return output2;
    }

    /** Parse the response stream with the given XML Parser and wrap the result as a Response
     *
     * @param output Response Input Stream
     * @param xmlParser XML Parse to use
     * @throws IOException
     * @throws XMLParserException */
    private Response readXMLStream( InputStream output, XMLReader<?> xmlParser ) throws XMLParserException, IOException {
        Response output2 = null;
        Object opt = xmlParser.parse( output );
        if( null == opt ) {
            // Can happen correct for 200 or 204
            if( Code.SUCCESS_OK == this.getResponseCode() )
                output2 = new Response( Code.SUCCESS_NO_CONTENT );
            else
                output2 = new Response( this.getResponseCode() );
        } else if( opt instanceof Response )
            output2 = (Response) opt;
        else {
            // A Response-like class of another package -- extract its data
            if( Response.class.getSimpleName().equals( opt.getClass().getSimpleName() ) ) {
                try {
                    Method m = opt.getClass().getMethod( "data", (Class[]) null );
                    Object data = m.invoke( opt, (Object[]) null );
                    output2 = new Response( this.getResponseCode(), data );
                } catch( Exception e ) { output2 = new Response( this.getResponseCode(), opt ); }
            } else
                output2 = new Response( this.getResponseCode(), opt );
        }

        return output2;
    }

    /** Process the response stream according to its MIME type, using a registered Marshaler if one exists,
     * otherwise reading it as binary or text
     *
     * @param mime            Content-Type of the response
     * @param output          Response Input Stream
     * @throws IOException */
    private Response unmarshal( String mime, InputStream output ) throws MarshalerException, IOException {
        MIME type = MIME.fromString( mime );
        // Might have one of our generic marshalers associated with the MIME type?
        if( null != type && type.isMarshaled() ) {
            Marshaler responseMarshaler = MarshalerFactory.getDefault().getMarshaler( mime, Response.class );
            if( null != responseMarshaler )
                return unmarshal( output, responseMarshaler );
        }

        Object output2 = null;

        // Everything else -- in other words just try to return the data
        // We do special processing for TEXT & binary data
        if( null != type && type.isBinary() ) {
            output2 = readStreamAsBinary( output );
        } else
            output2 = readStreamAsString( output );

        return new Response( this.getResponseCode(), output2 );
    }

    /** Read the Error Stream as a text Response -- failing that, return an ErrorResponse with the code
     *
     * @param conn        HTTP Route connection
     * @param error       IO Error
     * @param errorStream HTTP Error Content */
    @Override
    protected void processIOError( HttpURLConnection conn, IOException error, InputStream errorStream ) {
        try {
            retrieved = processTextResponse( conn, errorStream );
        } catch( Exception all ) { retrieved = new ErrorResponse( error, getResponseCode() ); }

    }

    /** Buffers HTTP Response Contents and logs them at debug level
     * <p>
     * @param inStream HTTP Response Input Stream
     *
     * @return replicated Input Stream */
    private InputStream traceResponse( InputStream inStream ) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int size = 0;
        byte[] part = new byte[1024];
        IOException failure = null;

        try {
            while(-1 != ( size = inStream.read( part ) ) )
                buffer.write( part, 0, size );
        } catch( IOException suppress ) { failure = suppress; }

        byte[] total = buffer.toByteArray();
        if( 0 != total.length )
            logger.debug( "Buffered Incoming HTTP Response: \n\n" + new String( total ) );
        else
            logger.debug( "Buffered Incoming HTTP Response stream was EMPTY!" );

        if( null == failure )
            return new ByteArrayInputStream( total );
        final IOException cause = failure;
        return new SequenceInputStream( new ByteArrayInputStream( total ), new InputStream() {
            @Override
            public int read() throws IOException { throw cause; }
        } );
    }

    /** Get Response -- Once succesful fetching completed
     *
     * @return Response */
    public Response getResponse() {
        return this.retrieved;
    }

    /** Is If-Modified-Since Request Header to be sent ?
     *
     * @return true -- if a date-time was sent and response resource loaded */
    @Override
    protected boolean isIfModifiedSinceRequest() {
        return ( null != retrieved ) && super.isIfModifiedSinceRequest();
    }
}
