package com.renletro.utils.http.tasks;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.ErrorResponse;
import com.renletro.utils.http.Headers;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.ToString;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A general purpose Posting or Putting of data to a HTTP server. The code automatically serializes the data as XML
 * when <code>ToXML</code> is implemented. All other objects are sent as UTF-8 plain text.
 * <p>
 *
 * <b>NB</b> as this can be the call prior to disconnection -- at call completion the HTTP POST stream created as
 * HTTP Response is not closed.
 *
 * @see Response
 * @see ToXML*/
public class PostData extends SimpleHttpRequestTask {

    /** LogWriter */
    static final Logger logger = LogManager.getLogger( PostData.class );

    /** Parsed Response Payload */
    Response retrieved;

    /** Data to be sent to server */
    private Object payload;

    /** Create HTTP Task for updating or creating a Resource at a HTTP Server location
     *
     * @param target site base address
     * @param data used as the HTTP POST/PUT Payload
     * @see Response
     * @see ToXML*/
    public PostData( URL target, Object data  ) {
        super( target );
        setMethod( "POST" );
        this.payload = data;
    }

    public PostData( String target, Object data ) throws MalformedURLException {
        this( new URL( target ), data );
    }

    /** Only update if Resource has changed i.e. last modified since specified date
     *
     * @param existing Response resource to be updated
     * @param lastModifiedTS
     *            Last Modified Timestamp */
    public void setExsiting( Response existing, Date lastModifiedTS ) {
        this.timestamp = lastModifiedTS;
        this.retrieved = existing;
    }

    /** Test to see if a response should be generated from the response Stream: either a different Reader
     * is to be used (per the returned Header) or Text is to be processed. If neither - null Response is left as the
     * returned item.
     * <p>
     * @param conn  HTTP Connection
     * @param output Response Input Stream
     * @throws XMLParserException
     * @throws IOException        Low-Level IO Error */
    @Override
    protected void processResponse( HttpURLConnection conn, InputStream output ) throws XMLParserException, IOException {
        if( getResponseCode() == Code.SUCCESS_NOT_MODIFIED_SINCE ) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Resource @ " + target + " unchanged since: " + DateFormatter.DEFAULT_DATETIME.format( timestamp ) );
            }
        }

        else {
            // Test for Processing instruction
            String instruction = Headers.getXmlParserFromHeader( conn );
            boolean hasInstruction = null != instruction && 0 != instruction.length();
            Response previous = retrieved;

            // If found we have a instruction on what to do -- if not or if it fails, let it slip through to default check for text or XML
            if( hasInstruction ) {
                processResponseInstruction( conn, output, instruction );
            }
            if( ( !hasInstruction || retrieved == previous ) && isText( conn ) ) {
                retrieved = processTextResponse( conn, output );
            }
            if( retrieved == null ) {
                logger.warn( "No viable data returned by HTTP POST to " + target );
            }
        }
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
        } catch( Exception all ) {
            retrieved = new ErrorResponse( error, getResponseCode() );
        }
    }

    /** Parse the provided stream using the XMLReader class named in the HTTP header, wrapping the result
     * as the HTTP Response Object
     *
     * @param conn HTTP Connection
     * @param output Response Input Stream
     * @param clazzName Class name of the XMLReader to use
     * @throws IOException */
    private void processResponseInstruction( HttpURLConnection conn, InputStream output, String clazzName ) throws IOException {

        if( null != clazzName && 0 != clazzName.length() ) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Found XML Parser instruction: " + clazzName );
            }
            try {
                Class<?> parserClazz = Class.forName( clazzName, false, PostData.class.getClassLoader() ).asSubclass( XMLReader.class );
                @SuppressWarnings( "unchecked")
                Constructor<?> constructor = parserClazz.getConstructor( (Class[]) null );
                XMLReader<?> parser = (XMLReader<?>) constructor.newInstance( (Object[]) null );
                Object parsed = parser.parse( output );
                if( parsed instanceof Response ) {
                    retrieved = (Response) parsed;
                }
                else if( parsed != null ) {
                    retrieved = new Response( this.getResponseCode(), parsed );
                }
            }
            catch( Exception e ) {
                logger.error( "XML Parser found in HTTP header is invalid!: " + clazzName, e );
            }
        }
        else if( logger.isDebugEnabled() ) { logger.debug(  "Content-Type: " + conn.getContentType() + " does not appear to contain parsing instructions" ); }
    }

    /** This could be a plain text response -- or one for an XMLReader
     *
     * @return true -- Text data to be read back */
    private boolean isText( HttpURLConnection conn ) {
        MIME mime = MIME.fromString( conn.getContentType() );
        String instruction = Headers.getXmlParserFromHeader( conn );

        if( null == mime ) return false;
        switch( mime ) {
            case TEXT_PLAIN:
                return true;

                // Invalid XML Parser or none equates to text
            case APPLICATION_XML:
                if( null != instruction && 0 != instruction.length() ) {
                    try {
                        Class.forName( instruction, false, PostData.class.getClassLoader() ).asSubclass( XMLReader.class );
                        return false;
                    } catch( Exception e ) {
                        logger.warn( "XML Parser instruction in HTTP header cannot be processed: "
                                + instruction + " processing as plain text" );
                        return true;
                    }
                } else return true;

            case TEXT_XML:
                if( null != instruction && 0 != instruction.length() ) {
                    try {
                        Class.forName( instruction, false, PostData.class.getClassLoader() ).asSubclass( XMLReader.class );
                        return false;
                    } catch( Exception e ) {
                        logger.warn( "XML Parser instruction in HTTP header cannot be processed: "
                                + instruction + " processing as plain text" );
                        return true;
                    }
                } else return true;

            case TEXT_CSV:
                return true;

            default:
                return false;
        }
    }

    /** Send payload object to remote site. As detailed in the class description the routine will
     * serialize the data as XML, or as simple UTF-8 text
     *
     * @param conn HTTP Connection
     * @param    outputStream  HTTP POST Stream
     * @throws IOException */
    @Override
    protected void send( HttpURLConnection conn, OutputStream outputStream ) throws IOException {
        if( payload != null ) {
            if( payload instanceof ToXML ) {
                ToXML xml = (ToXML) payload;
                XMLWriter writer = xml.createXMLWriter();
                try {
                    writer.setAutoFlush( false );
                    writer.write( xml, outputStream, "UTF-8" );
                    writer.flush();
                }
                catch( XMLStreamException e )  {
                    logger.warn( "Invalid XML Stream: " + e + " " + this );
                    throw new RenletroRuntimeException( e );
                }
            }
            else {
                OutputStreamWriter writer = new OutputStreamWriter( new BufferedOutputStream( outputStream ), "UTF-8" );
                writer.write( new ToString().toString( payload ) );
                writer.flush();
            }
        }
    }

    /** Should connection use chunking - i.e. large payloads
     *
     * @return true -- if a Response with a large payload, or a Table above 1000 cells */
    @Override
    protected boolean chunk() {
        if( payload instanceof Response ) {
            Response r = (Response) payload;
            return r.hasLargePayload();
        }
        else if( payload instanceof Table ) {
            Table t = (Table) payload;
            return 1000 < t.getCellCount();
        }
        else return false;
    }

    /** Sets generic HTTP Headers based on send Payload type */
    @Override
    protected void setHeaders( HttpURLConnection conn ) {
        super.setHeaders( conn );
        if( payload instanceof ToXML ) {
            ToXML xml = (ToXML) payload;
            conn.setRequestProperty( "Content-Type", Headers.createXmlParserContentType( xml.xmlReaderClass() ) );
        }
        else {
            conn.setRequestProperty( "Content-Type", MIME.TEXT_PLAIN.toUTF8ContentType() );
        }
    }


    /** Get Response -- Once succesful so completed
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
