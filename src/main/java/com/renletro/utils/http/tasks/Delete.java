/*
 * Sends an HTTP DELETE to a target URL and keeps any text response body as a string, whether the
 * server answered normally or with an error.
 */
package com.renletro.utils.http.tasks;

import com.renletro.utils.http.ErrorResponse;
import com.renletro.utils.http.Headers;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Delete extends SimpleHttpRequestTask {

    private static final Logger logger = LogManager.getLogger(Delete.class);

    /**
     * The body text, or null when there was no stream or the content was not text. On the error
     * path it may instead hold the XML of an ErrorResponse.
     */
    private String response;

    public Delete(URL target) {
        super(target);
        setMethod("DELETE");
    }

    @Override
    protected void processResponse(HttpURLConnection conn, InputStream inStream) throws XMLParserException, IOException {
        // Reset first so a non-text or missing body leaves null instead of a body from an earlier
        // run.
        response = null;
        if (null != inStream) {
            if (Headers.isText(conn)) {
                // UTF-8 is the default and is replaced by the charset from the headers when one is
                // given. An unsupported or malformed charset name is logged and UTF-8 is kept.
                Charset characterSet = Charset.forName("UTF-8");
                try {
                    if (null != Headers.getCharset(conn)) characterSet = Headers.getCharset(conn);
                }
                catch (UnsupportedCharsetException e) {
                    logger.warn("Cannot process response to: " + this + " using the suggested characterset, " + e, e);
                }
                catch (IllegalCharsetNameException e) {
                    logger.warn("Cannot process response to: " + this + " using the suggested characterset, " + e, e);
                }

                InputStreamReader reader = new InputStreamReader(inStream, characterSet);
                StringBuilder repsonseBuffer = new StringBuilder(1024);
                char[] buffer = new char[1024];
                // Starts at 1 so the loop runs at least once. read returns -1 at end of stream,
                // which ends the loop.
                int size = 1;
                while (0 < size) {
                    size = reader.read(buffer);
                    if (0 < size) {
                        repsonseBuffer.append(buffer, 0, size);
                    }
                }
                response = repsonseBuffer.toString();
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info("HTTP DELETE body: \n" + response);
        }
    }

    @Override
    protected void processIOError(HttpURLConnection conn, IOException error, InputStream errorStream) {
        // Error bodies are read by the same code as normal bodies. If that fails, the body becomes
        // the XML of an ErrorResponse built from the original IOException and the response code.
        try {
            processResponse(conn, errorStream);
        }
        catch (Exception all) {
            response = new ErrorResponse(error, getResponseCode()).toXML();
        }
    }

    public String getResponseBody() {
        return response;
    }

}
