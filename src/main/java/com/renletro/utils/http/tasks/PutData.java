package com.renletro.utils.http.tasks;

import java.net.MalformedURLException;
import java.net.URL;

/** A general purpose Putting of data to a HTTP server. Works as <code>PostData</code> but with the HTTP PUT method.
 * <p>
 *
 * <b>NB</b> as this can be the call prior to disconnection -- at call completion the HTTP PUT stream created as
 * HTTP Response is not closed.
 *
 * @see PostData*/
public class PutData extends PostData {

    /** Create HTTP Task for updating or creating a Resource at a HTTP Server location
     *
     * @param target site base address
     * @param data used as the HTTP PUT Payload */
    public PutData( URL target, Object data  ) {
        super( target, data );
        setMethod( "PUT" );
    }

    public PutData( String target, Object data ) throws MalformedURLException {
        super( target, data  );
        setMethod( "PUT" );
    }
}
