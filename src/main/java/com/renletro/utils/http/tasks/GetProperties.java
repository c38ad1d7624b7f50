package com.renletro.utils.http.tasks;

import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.json.SimpleJsonPropertyMarshaler;
import com.renletro.utils.data.mime.properties.PropertiesMarshaler;
import com.renletro.utils.http.ErrorResponse;
import com.renletro.utils.http.Headers;
import com.renletro.utils.http.Response;
import com.renletro.utils.xml.PropertyBagReader;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Retrieve a list of Properties from a remote HTTP Server as <code>Parameters</code>
 * <ul>
 * <li> application/json -- a single Property or a List of Property elements
 * <li> application/xml -- a PropertyBag
 * <li> Otherwise -- plain text [name]=[value] Properties
 * </ul>
 * </p>
 *
 * @see Parameters */
public class GetProperties extends SimpleHttpRequestTask {

    /** Logging implementation */
    private static final Logger logger = LogManager.getLogger( GetProperties.class );

    /** Parsed Response Payload */
    private Parameters parameters;

    /** Create HTTP Task for retrieving Properties from specified WebSite
     * <p>
     * @param target site base address */
    public GetProperties( URL target ) {
        super( target );
    }

    /** Read the Properties from the Response Payload according to its MIME type
     *
     * @param conn        HTTP Route connection
     * @param output      HTTP Response payload stream */
    @Override
    protected void processResponse( HttpURLConnection conn, InputStream output ) throws XMLParserException, IOException {
        MIME mime   = MIME.fromString( Headers.getMimeType( conn.getContentType() ) );
        String charset = Headers.getCharsetName( conn );
        if( null == charset ) charset = "UTF-8";

        // JSON Object is expressed as a simple Property
          if( MIME.APPLICATION_JSON == mime ) {
              SimpleJsonPropertyMarshaler jsonMarshaler = new SimpleJsonPropertyMarshaler();
              Object p = jsonMarshaler.unmarshal( output, charset );
              if( p instanceof Property<?> ) {
                parameters = new Parameters();
                parameters.setProperty( (Property<?>)p );
              } else {
                  List<Property<?>> properties = (List) p;
                  if( null != properties ) {
                    parameters = new Parameters();
                    parameters.loadProperties( properties );
                  }
              }
          }
          // XML Properties
          else if( MIME.APPLICATION_XML == mime ) {
            PropertyBagReader xmlReader = new PropertyBagReader();
            PropertyBag bag = xmlReader.parse( output, charset );
            if( null != bag ) parameters = new Parameters( bag );
        }


        // Default behaviour -- use simple Property format for [name]=[value] plain text
        else {
            PropertiesMarshaler marshaler = new PropertiesMarshaler();
            parameters = (Parameters) marshaler.unmarshal( output, charset );
        }
    }

    /** Parameters Property List -- Only available after call completed
     *
     * @return Parameter objects */
    public Parameters getProperties() {
        return parameters;
    }

    /** Read the Error Stream (if provided) and log the error details
     *
     * @param conn        HTTP Route connection
     * @param error       IO Error
     * @param errorStream HTTP Error Content */
    @Override
    protected void processIOError( HttpURLConnection conn, IOException error, InputStream errorStream ) {
        Response errorDetails = null;
        try {
            errorDetails = processTextResponse( conn, errorStream );
        }
        catch( Exception all ) { errorDetails = new ErrorResponse( error , getResponseCode() ); }

        if( null != errorDetails && logger.isDebugEnabled() ) {
            logger.debug( "Details of error response from " + target + ": \n" + errorDetails.toString() );
        }
    }
}
