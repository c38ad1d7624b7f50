package com.renletro.utils.http.tasks;

import com.renletro.utils.http.Code;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.microformats.xml.LinkReader;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Extract the Links from the content of a Target Resource @ a provided URL using a <code>LinkReader</code>.
 *
 * @see Link */
public class GetLinks extends SimpleHttpRequestTask {

    /** Logging implemention */
    private static final Logger logger = LogManager.getLogger( GetLinks.class );

    /** Populated set of Links from target site */
    private Set<Link> links;

    /** @param url Requested URL
     *
     * @throws MalformedURLException Invalid URI scheme or format */
    public GetLinks( String url ) throws MalformedURLException {
        super( new URL( url ) );
    }

    /** Only update if Resource has changed i.e. last modified since specified date
     *
     * @param existing Response resource to be updated
     * @param lastModifiedTS
     *            Last Modified Timestamp */
    public void setExsiting( Set<Link> existing, Date lastModifiedTS ) {
        this.timestamp = lastModifiedTS;
        this.links = existing;
    }

    /** Interpret received data as a Set of <code>Link</code> elements, unless the resource is unchanged
     * <p>
     * @param   conn          HTTP Connection Infomation
     * @param output HTTP response payload stream
     * @throws XMLParserException XML Reader Failed to process input
     * @throws IOException Low level communication error
     *
     * @see Link */
    @Override
    @SuppressWarnings( "unchecked" )
    protected void processResponse( HttpURLConnection conn, InputStream output ) throws XMLParserException, IOException {
        if( getResponseCode() == Code.SUCCESS_NOT_MODIFIED_SINCE ) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Resource @ " + target + " unchanged since: " + DateFormatter.DEFAULT_DATETIME.format( timestamp ) );
            }
        }

        else {
            LinkReader linkRDF = new LinkReader();
            links = (Set) linkRDF.parse( output );

            if( links == null ) {
                logger.error( "Resource missing @ " + target );
            } else if( links.isEmpty() ) {
                logger.warn( "Resource @ " + target + " contains no Links, cannot process." );
            }
        }
    }

    /** Technical Errors are ignored
     * <p>
     * @param conn HTTP Connection Control Block
     * @param error Technical Error Tracable
     * @param erroStream Optional HTTP Technical Error Stream */
    @Override
    protected void processIOError( HttpURLConnection conn, IOException error, InputStream erroStream ) {
        // Do nothing -- particulary as data object expects the Set<Link> of aggregated content
    }

    /** Get Links -- Once succesful completed */
    public Set<Link> getLinks() {
        if( links == null )
            return Collections.emptySet();
        else
            return links;
    }

    /** Is If-Modified-Since Request Header to be sent ?
     *
     * @return true -- if a date-time was sent and response resource loaded */
    @Override
    protected boolean isIfModifiedSinceRequest() {
        return ( null != links ) && super.isIfModifiedSinceRequest();
    }
}
