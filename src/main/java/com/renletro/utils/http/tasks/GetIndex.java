package com.renletro.utils.http.tasks;

import com.renletro.utils.uri.URIHelper;

import java.net.MalformedURLException;

/** Fetch List of Links to Resources from the root of a HTTP Server, i.e. protocol and authority of the given URL. */
public class GetIndex extends GetLinks {

    /**
     * @param url Requested URL
     *
     * @throws MalformedURLException Invalid URI scheme or format */
    public GetIndex( String url ) throws MalformedURLException {
        super( URIHelper.getProtocol( url ) + "://" + URIHelper.getAuthority( url ) );
    }
}
