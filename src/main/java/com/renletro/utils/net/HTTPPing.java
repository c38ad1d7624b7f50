/*
 * Probes an HTTP URL by first running a TCP check against its host and port and then, only if that
 * passes, sending a GET request, timing it and sorting the outcome into a Status. call() writes
 * the status, HTTP code and stopwatch fields that the getters and toString read afterwards, so
 * those getters describe only the most recent call. The static factories build batches of probes,
 * either one per URL or one per host, port and resource combination. main repeats a single probe
 * at a fixed interval and prints each result.
 */
package com.renletro.utils.net;

import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.concurrent.Task;
import com.renletro.utils.http.Code;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple HTTP connection tester, submitting a HTTP 'GET' request to a nominated
 * URL and monitoring the connectivity and responsiveness of the remote host.
 * <p>
 * A response will consisting of a valid HTTP response code and time taken to 
 * communicate with the remote host. If the connection isn't alive, then the HTTP
 * response code will be <code>Code.NOT_SET</code> , whilst the response time 
 * will be -1 and the status either {@link Status#CON_ERROR} or {@link Status#CON_TIMEOUT}
 * depending on whether the host was unreachable (eg. doesn't exist) or the peer 
 * was too slow to respond requests.
 */
public class HTTPPing implements Task<Double>
{

    /**
     * Sorts a probe outcome: HTTP_OK and HTTP_ERROR mean the host answered a request, so isLive is
     * true only for those two. The negative values are set when the connection could not be made
     * or was refused.
     */
    public static enum Status
    {
        HTTP_OK(0) { @Override public boolean isLive() { return true; } },
        HTTP_ERROR(1) { @Override public boolean isLive() { return true; } },
        HTTP_TIMEOUT(2) { @Override public boolean isLive() { return false; } },
        CON_ERROR(-1) { @Override public boolean isLive() { return false; } },
        CON_TIMEOUT(-2) { @Override public boolean isLive() { return false; } };

        private final int value;

        private Status(int value) { this.value = value; }
        public int value() { return value; }
        public abstract boolean isLive();
        /**
         * Linear scan over the constants; returns null when no constant carries the value, e.g.
         * valueOf(3).
         */
        public static Status valueOf(int value)
        {
            Status[] values = values();
            for(int i=0; i<values.length; i++)
                if( values[i].value == value) return values[i];
            return null;
        }
        /**
         * Builds a new map on every call, sized values.length + values.length/3, which is 5 + 1 =
         * 6 for the five constants.
         */
        public static Map<Integer, String> toMap()
        {
            Status[] values = Status.values(); //static final arrays aren't immutable in java sadly
            Map<Integer, String> map =
            new HashMap<Integer, String>(values.length + values.length/3);
            for(int i=0; i<values.length; i++)
                map.put(values[i].value(), values[i].name());
            return map;
        }
    }

    /**
     * Timeout and interval are in milliseconds; the constructor falls back to DEFAULT_TIMEOUT when
     * given a timeout of zero or less, and main uses all three defaults when an option is absent.
     */
    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int DEFAULT_INTERVAL = 1000;
    private static final int DEFAULT_REPEATS = 100;

    private static final String OPTION_URL = "url";
    private static final String OPTION_TIMEOUT = "timeout";
    private static final String OPTION_INTERVAL = "interval";
    /**
     * Command-line key for the number of repeats.
     */
    private static final String OPTION_REPEATS = "c";

    public static List<HTTPPing> create(String... urls)
    {
        return create(DEFAULT_TIMEOUT, urls);
    }

    /**
     * One probe per URL, in argument order; no URLs gives an empty list.
     */
    public static List<HTTPPing> create(
       int timeout, String... urls)
    {
        List<HTTPPing> tasks = 
            new ArrayList<HTTPPing>();
        for(int i=0; i<urls.length; i++)
        {
            tasks.add(
                new HTTPPing(urls[i], timeout));
        }
        return tasks;
    }

    /**
     * One probe per combination, ordered host first, then port, then resource; 2 hosts, 2 ports
     * and 3 resources give 12 probes, and an empty array for any of them gives an empty list.
     */
    public static List<HTTPPing> create(
     int timeout, String[] hosts,
     int[] ports, String[] resources)
    {
        List<HTTPPing> tasks = 
            new ArrayList<HTTPPing>();
        for(int i=0; i<hosts.length; i++)
        {
            for(int j=0; j<ports.length; j++)
            {
                for(int k=0; k<resources.length; k++)
                {
                    tasks.add( new HTTPPing(
                       hosts[i], ports[j], 
                       resources[k], timeout));
                }
            }
        }
        return tasks;
    }



    private static final Logger logger =
    LogManager.getLogger(HTTPPing.class);

    /**
     * Upper bound on how many body bytes consumeResponse counts before it stops reading.
     */
    private static final long MAX_ALLOWED_SIZE = 1024 * 1024; //<1Mb
    private static final int READ_BUFFER_SIZE = 1024 * 8;

    /**
     * TCP check run at the start of every call(); its elapsed time is reported by
     * getConnectionTime.
     */
    private TCPPing tcp;

    /**
     * Started just before connect and stopped in call()'s finally block, so it covers connecting,
     * the status line and the body.
     */
    private StopWatch timer = new StopWatch();

    private Code httpStatus = Code.NOT_SET;

    private Status status = Status.CON_ERROR;

    private final String url;

    private final int timeout;

    private static String toURL(
    String host, int port, String resource)
    {
        if( 0 < port && 80 != port)
            return URIHelper.buildURI("http://" +host+":"+port, resource);
        else return URIHelper.buildURI("http://" +host, resource);
    }

    public HTTPPing(String host, int port,
    String resource, int timeout)
    {
        this(toURL(host, port, resource), timeout);
    }

    /**
     * Host and port for the TCP check are parsed from the URL. The HTTP timeout becomes
     * DEFAULT_TIMEOUT when the argument is zero or less.
     */
    public HTTPPing(String url, int timeout)
    {
        this.url = url;
        this.timeout = timeout>0?timeout:DEFAULT_TIMEOUT;
        this.tcp = new TCPPing(
            URIHelper.getHost(url),
            URIHelper.getPort(url), timeout);
    }

    public Double call() throws Exception
    {
        // When the TCP check fails, no HTTP request is made and the timer is left untouched. The
        // status is set to CON_TIMEOUT or CON_ERROR according to tcp.isTimedout(), and -1 is
        // returned.
        tcp.call();
        if(!tcp.status())
        {
            status = 
            tcp.isTimedout()?Status.CON_TIMEOUT:Status.CON_ERROR;
            httpStatus = Code.NOT_SET;
            return -1D;
        }
        HttpURLConnection conn = null;
        InputStream inStream = null;
        try
        {
            //we only do `GET`
            URL target = new URL(url);
            conn = (HttpURLConnection)
            target.openConnection();
            // The same limit applies to opening the connection and to each blocking read.
            conn.setConnectTimeout(this.timeout);
            conn.setReadTimeout(this.timeout);
            conn.setRequestMethod("GET");

            // Starting here means the elapsed time includes the HTTP connect as well as the
            // response.
            timer.start();
            conn.connect();

            //flush out the response
            httpStatus = Code.valueOf(conn.getResponseCode());
            // Codes that Code treats as success, plus 304, count as HTTP_OK and are read from the
            // input stream. Any other code is HTTP_ERROR and its body comes from the error stream,
            // which may be null; consumeResponse then returns at once.
            if( httpStatus.isSuccess() ||
                httpStatus == Code.SUCCESS_NOT_MODIFIED_SINCE )
            {
                status = Status.HTTP_OK;
                inStream = conn.getInputStream();
            }
            else
            {
                status = Status.HTTP_ERROR;
                inStream = conn.getErrorStream();
            }
            // Reads the body so the timing covers its transfer.
            consumeResponse(inStream);
        }
        catch(SocketTimeoutException timeout)
        {
            // The TCP check passed but the HTTP exchange did not complete within the timeout.
            status = Status.HTTP_TIMEOUT;
            if( logger.isDebugEnabled() )
            {
                logger.debug(
                    "TIMEOUT: "+url+
                    " timed out after: "+timer.elapsedTime()
                    +" msec");
            }
        }
        catch(ConnectException error)
        {
            status = Status.CON_ERROR;
            if( logger.isDebugEnabled() )
            {
                logger.debug(
                    "HTTP CONN ERROR: "+url+
                    " caused error: "+error+
                    " after: "+timer.elapsedTime()
                    +" msec");
            }
        }
        catch(IOException error)
        {
            status = Status.CON_ERROR;
            if( logger.isDebugEnabled() )
            {
                logger.debug(
                    "HTTP CONN ERROR: "+url+
                    " caused error: "+error+
                    " after: "+timer.elapsedTime()
                    +" msec");
            }
            // When no stream was opened, fetching the error stream here lets the finally block
            // drain and close it.
            if( null == inStream )
                inStream = null != conn?conn.getErrorStream():null;
        }
        catch(Exception all)
        {
            status = Status.CON_ERROR;
            if( logger.isDebugEnabled() )
            {
                logger.debug(
                    "UNEXPECTED ERROR: "+url+
                    " caused error: "+all+
                    " after: "+timer.elapsedTime()
                    +" msec");
            }
            inStream = null != conn?conn.getErrorStream():null;
            // Rethrown after logging; the finally block still drains the stream and stops the
            // timer, and the return below is skipped.
            throw all;
        }
        finally
        {
            // Drains whatever consumeResponse left unread, including bytes past MAX_ALLOWED_SIZE,
            // then closes the stream. Any exception here is dropped, so cleanup cannot replace the
            // outcome already recorded.
            if( null != inStream )
            {
                try
                {
                    byte[] buffer = new byte[READ_BUFFER_SIZE];
                    while((inStream.read(buffer))>0){}
                    inStream.close();
                }
                catch(Exception ignore){}
            }
            timer.stop();
        }
        // Returns the elapsed time even after a timeout or I/O error, whereas getResponseTime
        // reports -1 for those statuses.
        return timer.elapsedTime();
    }

    /**
     * Reads in 8 KB chunks until end of stream or until the running total reaches
     * MAX_ALLOWED_SIZE. The read happens before the size test, so the chunk read when the total
     * already exceeds the cap is discarded. The bytes are only counted, never kept.
     */
    private void consumeResponse(
     InputStream stream) throws IOException
    {
        if( null == stream ) return;
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int read = 0; int total = 0;
        while(-1 !=(read = stream.read(buffer)) &&
                  total < MAX_ALLOWED_SIZE)
        {
            total+=read;
        }
    }

    /**
     * Runnable entry point: exceptions from call() are logged and not rethrown, so callers read
     * results through the getters.
     */
    public void run()
    {
        try
        {
            call();
        }
        catch(Exception e)
        {
            logger.error(
                "Failed trying to create a socket connection to "
                +url+", error:"+e, e);
        }
    }

    public Status getStatus() { return status; }

    /**
     * NOT_SET whenever the status is CON_ERROR, even if an earlier call recorded an HTTP code.
     */
    public Code getResponseCode() 
    { return status == Status.CON_ERROR?Code.NOT_SET:httpStatus; }

    /**
     * Only HTTP_OK and HTTP_ERROR report a time; timeouts and connection errors give -1.
     */
    public double getResponseTime()
    {
        return status == Status.HTTP_OK ||
               status == Status.HTTP_ERROR?
               timer.elapsedTime():-1;
    }

    public double getConnectionTime()
    {
        return status == Status.CON_ERROR?-1:tcp.getElapsedTime();
    }

    /**
     * Prints the timer directly, so a timed-out request still shows its elapsed time here.
     */
    public String toString()
    {
        return "HTTPPing: {"+
            "status: "+getStatus()+", "+
            "HTTP response: "+getResponseCode().value()+
            " ("+getResponseCode()+"), "+
            "Response time: "+
            timer.toString()+
            " msec, Connection Time: "
            +getConnectionTime()+" msec, "+
            "URL: "+url+
            "}";
    }

    public String getUrl() { return url; }

    public Integer getTimeout() { return timeout; }

    public static void main(String[] args)
    {
        Parameters params =
        new Parameters(args);
        // The URL is required; an empty value is treated like a missing one and ends the program
        // with exit code 1.
        if( null == Strings.emptyToNull(
         params.getProperty(OPTION_URL)))
        {
            System.err.println(
                "Require valid HTTP URL, "+
                "e.g. "+OPTION_URL+"=" +
                "'http://bbc.co.uk' ");
            System.exit(1);
        }
        int interval = params.getIntProperty(
            OPTION_INTERVAL, DEFAULT_INTERVAL);
        // Intervals under 100 ms and timeouts under 50 ms are rejected with exit code 1.
        if( interval < 100 )
        {
            System.err.println(
                "Supplied repeat interval: '"+interval+"' "+
                "msec is too short, this is not a " +
                "benchmarking tool! ");
            System.exit(1);
        }
        int timeout = params.getIntProperty(
            OPTION_TIMEOUT, DEFAULT_TIMEOUT);
        if( timeout < 50 )
        {
            System.err.println(
                "Supplied timout: '"+timeout+"' "+
                "msec is unrealistic, this will "+
                "generate too many errors! ");
            System.exit(1);
        }
        int repeats = params.getIntProperty(
            OPTION_REPEATS, DEFAULT_REPEATS);

        HTTPPing ping =
                new HTTPPing(
                    params.getProperty(OPTION_URL),
                    timeout);

        try
        {
            for(int i=0; i<repeats; i++)
            {
                // run() swallows failures from call(), so reaching the catch below mostly means
                // the sleep was interrupted, which exits with code 2.
                ping.run();
                System.out.println(ping);
                Thread.sleep(interval);
            }
        }
        catch(Exception all)
        {
            System.err.println(
                "Unexpected error execting requested" +
                " HTTP ping: "+all);
            System.exit(2);
        }
    }

}
