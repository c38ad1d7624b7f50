package com.renletro.utils.http.tasks;

import com.renletro.utils.Property;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.concurrent.Task;
import com.renletro.utils.concurrent.Throttle;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Credentials;
import com.renletro.utils.http.CredentialsConfiguration;
import com.renletro.utils.http.ErrorResponse;
import com.renletro.utils.http.Headers;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Representation of & Configuration for a basic request using the HTTP protocol against a given
 * URI
 */
public abstract class SimpleHttpRequestTask implements Task<Code> {

	private final static Logger logger = LogManager.getLogger(SimpleHttpRequestTask.class);
	
	static final long MAX_ALLOWED_SIZE = 10 * 1024 * 1024; // 10MB
	
	public static final String DEFAULT_ACCEPT = MIME.APPLICATION_XML.toContentType()
			+ ", " + MIME.APPLICATION_XHTML.toContentType()
			+ ", " + MIME.TEXT_PLAIN.toContentType()
			+ ", " + MIME.APPLICATION_JAVA.toContentType()
			+ ", " + MIME.ANY;

	public static final String OPTION_HTTP_REQUEST_TIMEOUT = "http.request.timeout";

	public static final String OPTION_HTTP_CONNECTION_TIMEOUT = "http.connection.timeout";
	
	static final int CHUNK_SIZE = 4096;

	static int READ_BUFFER_SIZE = 2048;
	
	/**
	 * Read timeout used by default if no configuration parameter is provided.
	 */
	static int DEFAULT_HTTP_REQUEST_TIMEOUT = 20000;
	
	static int DEFAULT_HTTP_CONNETION_TIMEOUT = 20000;

	static {

		DEFAULT_HTTP_REQUEST_TIMEOUT = SystemContext.get().getConfiguration().getIntProperty(OPTION_HTTP_REQUEST_TIMEOUT, 20000);
		DEFAULT_HTTP_CONNETION_TIMEOUT = SystemContext.get().getConfiguration().getIntProperty(OPTION_HTTP_CONNECTION_TIMEOUT, 20000);
	}

	/**
	 * Initial target URI requested
	 */
	protected URL target;

	/**
	 * Optional redirect URI requested
	 */
	protected URL redirect;

	/**
	 * HTTP Request Method used
	 */
	protected String method = "GET";

	/**
	 *  Timestamp from request or response
	 */
	protected Date timestamp;

	/**
	 * Read timeout applied to the connection (in milliseconds)
	 */
	protected int readTimeOut = DEFAULT_HTTP_REQUEST_TIMEOUT;

	protected int connectTimeOut = DEFAULT_HTTP_CONNETION_TIMEOUT;

	/**
	 * Remaining retries (if any) for this request
	 */
	private volatile int retries = 2;

	/**
	 * Remaining URI redirects - if any - for this request
	 */
	private volatile int redirects = 5;

	/**
	 * Response information returned to the client
	 */
	private volatile Code responseCode = Code.NOT_SET;

	/**
	 * Server credentials
	 */
	private CredentialsConfiguration credentials;
	private Credentials user;

	/**
	 * Limits requests to the target domain
	 */
	private Throttle throttle = Throttle.ALLOW_ALL;

	private Collection<Property<?>> cookies;

	private String referrer;



	/**
	 * Create a new Task to retrieve and represent a resource from a particular
	 * URL
	 *
	 * @param target the resource's URL
	 */
	public SimpleHttpRequestTask(URL target) {

		this.target = target;
	}//------------------------------------------------------------------------

	/**
	 * Configure the throttle to be used when requesting resources from the
	 * server.
	 *
	 * @param throttle The URI throttle to use
	 * @return This
	 */
	public SimpleHttpRequestTask setThrottle(final Throttle throttle) {
		this.throttle = throttle;
		return this;
	}//------------------------------------------------------------------------

	/**
	 * Set credentials for server authentication (optional)
	 * @param config the server credentials/user details (if any)
	 * @return This
	 */
	public SimpleHttpRequestTask setCredentials ( final CredentialsConfiguration config ) {

		this.credentials = config;

		return this;

	}//------------------------------------------------------------------------

	/**
	 * Set credentials for individual requests for server authentication (optional)
	 * @param user the user details
	 * @return This
	 */
	public SimpleHttpRequestTask setCredentials ( final Credentials user ) {

		this.user = user;

		return this;

	}//------------------------------------------------------------------------

	/**
	 * Set HTTP Request method for this task (defaults to GET)
	 * @param method method to use (GET/POST/PUT/DELETE etc.)
	 * @return This
	 */
	public SimpleHttpRequestTask setMethod ( final String method ) {
		this.method = method.toUpperCase();
		return this;
	}//------------------------------------------------------------------------

	/**
	 * Set (client) side cookies for this request
	 * @param cookie the properties/metadata to transmit to the server
	 */
	public void setCookies(final Property<?> ... cookie ) {

		if (null == cookies) cookies = new ArrayList<Property<?>>();

		for (int i=0; i<cookie.length; i++) cookies.add(cookie[i]);

	}//------------------------------------------------------------------------

	public String getReferrer () {

		return referrer;

	}//------------------------------------------------------------------------

	public void setReferrer ( final String url ) {

		this.referrer = url;

	}//------------------------------------------------------------------------

	/**
	 * Replaces the query string of the target URI with the given parameters, or removes it if none are given
	 * @param params The parameters and/or values to append to the URI (if any)
	 * @throws MalformedURLException If a merged URI cannot be created
	 */
	public <T extends Property<?>> void setParameters ( final T ... params ) throws MalformedURLException {

		setParameters( Arrays.asList(params) );

	}//------------------------------------------------------------------------

	/**
	 * Replaces the query string of the target URI with the given parameters, or removes it if none are given
	 * @param params The parameters and/or values to append to the URI (if any)
	 * @throws MalformedURLException If a merged URI cannot be created
	 */
	public <T extends Property<?>> void setParameters ( final Collection<T> params ) throws MalformedURLException {

		if ( params == null || params.isEmpty()) {

			//If no parameters passed then remove the query string from the url
			if ( null != target.getQuery() ) {

				target = new URL( target.getProtocol(), target.getHost(), target.getPort(), target.getPath() );
			}

			return;
		}

		//Build the new query component of the URI
		final String queryString = URIHelper.toQueryString( params );

		target = new URL(
				target.getProtocol(),
				target.getHost(),
				target.getPort(),
				URIHelper.buildURI(target.getPath(), queryString) );

	}//------------------------------------------------------------------------

	/**
	 * Set the last modified timestamp to be validated by the server
	 * @param lastModifiedTS our last modified timestamp in local time (or null)
	 */
	public void setLastModifiedSince(final Date lastModifiedTS) {

		this.timestamp = lastModifiedTS;
	}//------------------------------------------------------------------------

	public Date getLastModifiedSince () {

		return timestamp;
	}//------------------------------------------------------------------------

	/**
	 * Set number of retries for connecting on temporary server failure
	 * @param retry number of retries to attempt (if any)
	 */
	public void setRetries( final int retry) {
		this.retries = retry;
	}//-----------------------------------------------------------------------

	/**
	 * Execute the request in a managed threaded context
	 */
	@Override
	public void run() {

		if ( logger.isDebugEnabled() ) logger.debug("Executing task to call: " + target );

		Code code = Code.NOT_SET;

		try {

			code = call();

			if ( logger.isDebugEnabled() ) logger.debug("Call to: "+ target + " returned HTTP " + code);

		}
		catch (final Exception e) {

			logger.error("Unexpected Error occurred calling: " + target, e);

			// If there's a redirection URL code should be set
			// to ensure redirection is attempted.
			if (null != redirect) code = Code.REDIRECTION_FOUND_USE_OLD;

		}

		//If redirected target value is valid then retry
		if ( isRedirect(code) ) {

			if ( logger.isDebugEnabled() ) logger.debug("Redirecting call to: " + redirect);
			if ( null != user && ( !redirect.getHost().equalsIgnoreCase( target.getHost() )
					|| ( "https".equalsIgnoreCase( target.getProtocol() ) && !"https".equalsIgnoreCase( redirect.getProtocol() ) ) ) ) user = null;
			this.target = redirect;
			redirect = null;
			redirects--;
			run();

		}
		else if ( isRetry(code) ) {

			if ( logger.isDebugEnabled() ) logger.debug("Retrying call to: " + target);
			retries--;
			run();
		}
	}//-----------------------------------------------------------------------

	/**
	 * Run the task on the current thread (blocking for the duration) and return the response from the given endpoint
	 * @return the response returned by the server
	 */
	@Override
	public Code call() {

		if (!throttle.allow()) return getResponseCode();

		final byte[] buffer = new byte[READ_BUFFER_SIZE];

		responseCode = Code.NOT_SET;

		HttpURLConnection conn = null;

		InputStream inStream = null;
		OutputStream outStream = null;

		try {

			if ( logger.isDebugEnabled() )	logger.debug("Requesting resource: " + target );

			// Resolve the URL
			conn = (HttpURLConnection) target.openConnection();

			conn.setConnectTimeout( getConnectTimeOut() );
			conn.setReadTimeout( getReadTimeOut() );

			conn.setRequestMethod(method);

			// Build the request headers values
			setHeaders ( conn );

			if ( method.equals("POST")
				|| method.equals("PUT")) {

				conn.setDoOutput( true );

				if ( chunk() ) conn.setChunkedStreamingMode(CHUNK_SIZE);

				conn.connect();

				outStream = conn.getOutputStream();

				send(conn, outStream);
			}
			else {

				conn.connect();
			}

			responseCode = Code.valueOf( conn.getResponseCode() );

			if ( logger.isInfoEnabled() ) {

				logger.info( "HTTP Response from "
						+ target + " :: "
						+ responseCode );
			}

			if (isSuccess( responseCode )) {
				inStream = conn.getInputStream();

				//Store the Last-Modified header value returned by the server (if any)
				checkLastModifiedTS( conn );

				processResponse(conn, inStream);
			}
			else if (isRedirect( responseCode )) {
				extractRedirect( conn );
				try { inStream = conn.getInputStream(); } catch (final IOException ignore) { }
			}
			else {

				inStream = conn.getErrorStream();
			}

		}
		catch ( final ConnectException e) {

			if ( logger.isDebugEnabled()) logger.debug("Cannot connect to resource " + target + ": " + e + " check that the Service at this address is available!");
		}
		catch (final IOException e) {

			if ( logger.isDebugEnabled() ) logger.debug("Failed to fetch resource: " + target + " " + e, e);

			responseCode = Code.SERVER_ERROR_INTERNAL;

			if ( null != inStream ) try { inStream.close(); } catch (final IOException ignore) { }
			if ( null != conn ) inStream = conn.getErrorStream();

			processIOError(conn, e, inStream);
		}
		catch (final XMLParserException e ) {

			//Resource was invalid
			logger.error("Failed to parse: " + target + " expected XML/XHTML " + e, e );

		}
		catch (final MarshalerException e) {

			//Resource was invalid
			logger.error("Failed to marshal: " + target + " " + e, e );

		}
		finally {

			//Just to be sure
			if ( null != inStream) {

				//Ensure stream has been read to completion prior to closing
				try  {

					while( inStream.read(buffer) > 0);

					inStream.close();

				} catch (final Exception ignore) { }
			}

			if (null != outStream) {

				try { outStream.close(); } catch (final Exception ignore) { }
			}

		}

		return responseCode;
	}//-----------------------------------------------------------------------

	/**
	 * Should this request be sent using HTTP chunked encoding (default false)
	 * @return true if chunking should be performed
	 */
	protected boolean chunk() { return false; }

	/**
	 * @return The connection read timeout currently in use
	 */
	public int getReadTimeOut () { return readTimeOut; }

	/**
	 * Set the value to be used when reading from the server (time in milliseconds before a read must complete)
	 * @param timeInMillis the time to be applied before indicating a timeout problem (in milliseconds)
	 * @return This
	 */
	public SimpleHttpRequestTask setReadTimeOut (final int timeInMillis) {

		this.readTimeOut = timeInMillis;

		return this;

	}//------------------------------------------------------------------------

	/**
	 * Set the value to be used when connecting to the server (time in milliseconds before connection must complete)
	 * @param timeInMillis the time to be applied before indicating a timeout problem to the server (in milliseconds)
	 * @return This
	 */
	public SimpleHttpRequestTask setConnectTimeOut (final int timeInMillis) {

		this.connectTimeOut = timeInMillis;

		return this;

	}//------------------------------------------------------------------------

	/**
	 * @return The connection timeout value currently in use (in milliseconds)
	 */
	public int getConnectTimeOut () { return connectTimeOut; }

	/**
	 * Send the request to the server using the HTTP output stream from the connection
	 * @param conn the current HTTP connection
	 * @param outputStream the data stream to write
	 * @throws IOException if an I/O error occurred whilst writing data
	 */
	protected void send(final HttpURLConnection conn, final OutputStream outputStream) throws IOException {}

	/**
	 * Check the response for a HTTP Last-Modified header - if found then retrieve value
	 * and store for caching and/or future requests
	 *
	 * @param conn the current HTTP connection
	 */
	private void checkLastModifiedTS( final HttpURLConnection conn ) {

		final String lastMod = conn.getHeaderField("Last-Modified");

		if ( null != lastMod && 0 != lastMod.length()) {

			try {

				timestamp = DateFormatter.HTTP_TIMESTAMP.parse(lastMod);

				if ( logger.isDebugEnabled() ) {
					logger.debug("Cached Last-Modified Header returned in response from "
							+ target + " :" + lastMod );
				}

			}
			catch ( final ParseException e) {

				logger.warn("Received invalid Last-Modified Header from "
						+ target + " :" + lastMod );
			}//Continue
		}
	}//------------------------------------------------------------------------

	/**
	 * @return The response code for this request
	 */
	public Code getResponseCode() { return responseCode; }

	/**
	 * Determine if the given HTTP code represents a successful response for this type of a request
	 * @return true if any success code returned (a not-modified code only if an if-modified-since request)
	 */
	private boolean isSuccess( final Code code) {

		if ( code.isSuccess() ) {

			//If not an IMS request any 200 code indicates success or
			//are we requesting a resource that has changed since we last cached a copy?
			if (code == Code.SUCCESS_NOT_MODIFIED_SINCE ) return isIfModifiedSinceRequest();

			return true;
		}

		return false;

	}//------------------------------------------------------------------------

	/**
	 * @see #isSuccess(Code)
	 * @return true if the current response code represents a successful response
	 */
	public boolean isSuccess () { return isSuccess(getResponseCode()); }

	/**
	 * Does this request include an If-Modified-Since header?
	 *
	 * @return true if a cached version exists that we don't want to overwrite
	 */
	protected boolean isIfModifiedSinceRequest() {

		return null != timestamp;
	}//------------------------------------------------------------------------

	/**
	 * Set header information on the request.  Can include instructions for parsing the data returned
	 * as well as authentication details and an If-Modified-Since header if configured.
	 * @param conn the current HTTP connection
	 */
	protected void setHeaders ( final HttpURLConnection conn  ) {

		if ( isIfModifiedSinceRequest() ) {

			final String timeStampHeader = DateFormatter.HTTP_TIMESTAMP.format( getLastModifiedSince() );

			if ( null != timeStampHeader && 0 != timeStampHeader.length() ) {

				conn.setRequestProperty("If-Modified-Since", timeStampHeader);
			}
		}

		//Set authorisation details if required
		if ( requiresAuthorisation() ) {

			final Credentials auth = getCredentials();

			if ( logger.isDebugEnabled() ) {
				logger.debug(target + " requires authorisation, using: " + auth);
			}

			if ( null != auth ) conn.setRequestProperty("Authorization", auth.toHttpBasicString());

		}

		if ( null != referrer ) conn.setRequestProperty("Referer", referrer);

		// Set acceptable headers !!!
		conn.setRequestProperty("Accept", getAcceptHeader());

		setCookies ( conn );

	}//------------------------------------------------------------------------

	/**
	 * Set (client side) cookies on the request (if any defined)
	 * @param conn the current HTTP connection
	 */
	private void setCookies( final HttpURLConnection conn ) {

		if ( null == cookies ) return;

		final StringBuilder header = new StringBuilder();

		for ( final Property<?> cookie : cookies ) {

			if ( 0 != header.length() ) header.append("; ");
			header.append( cookie.toString() );

		}

		conn.setRequestProperty("Cookie", header.toString() );

	}//------------------------------------------------------------------------

	public String getAcceptHeader () { return DEFAULT_ACCEPT; }

	/**
	 * Resolve the credentials to be used for this request
	 * @return the specific user, or the configured credentials for the target (if any)
	 */
	private Credentials getCredentials () {

		//Do we have a specific user and password for this request?
		if ( null != user) return user;
		if ( null != credentials ) {

			return credentials.getAuthorisation( target.toExternalForm() );
		}
		else {

			//Ensure that we have some default auth set for this request
			return CredentialsConfiguration.getDefault()
					.getAuthorisation( target.toExternalForm() );
		}

	}//------------------------------------------------------------------------

	/**
	 * Determine whether credentials are available for the target of this request
	 * @return true if an Authorization header should be set
	 */
	private boolean requiresAuthorisation () {

		//Do we have a specific user and password for this request?
		if (null != user) return true;

		if ( null != credentials ) {

			return credentials.authorityHasCredentials( target.getAuthority () );
		}
		else {

			return CredentialsConfiguration.getDefault().authorityHasCredentials( target.getAuthority() );
		}

	}//------------------------------------------------------------------------

	/**
	 * Process the data returned by the server given the content-type and length of the data
	 *
	 * @param conn the current HTTP connection
	 * @param inStream the data stream from the response
	 *
	 * @throws IOException if an I/O error occurs processing the response
	 * @throws MarshalerException if any error occurs whilst converting the response to a particular implementation type
	 * @throws XMLParserException if any error occurs parsing XML documents
	 */
	protected abstract void processResponse( final HttpURLConnection conn, final InputStream inStream )
		throws MarshalerException, XMLParserException, IOException;

	/**
	 * Callback method facilitating specific handlers for IO errors during the processing stage
	 *
	 * @param conn the current HTTP connection
	 * @param e the I/O error processed
	 * @param inStream an errorstream (as returned by the server if one is returned)
	 */
	protected abstract void processIOError( final HttpURLConnection conn, final IOException e, final InputStream inStream );

	/**
	 * Extract any valid redirected URL from the Location header of the response
	 *
	 * @param connection the current HTTP connection
	 */
	protected void extractRedirect( final HttpURLConnection connection ) {

		final String uri = connection.getHeaderField("Location");

		if ( null != uri && uri.startsWith("http") ) {

			try { redirect = new URL( uri ); } catch (MalformedURLException ignore) { }
		}

	}//------------------------------------------------------------------------

	/**
	 * Is another attempt allowed to retrieve the resource for this type of response returned (if any retries remain)?
	 * @return true if another attempt should be made
	 */
	protected boolean isRetry( final Code code ) {

		if ( code.isRetry() ) return retries > 0;

		return false;

	}//------------------------------------------------------------------------

	/**
	 * Is this resource redirected elsewhere and should the redirect destination be requested instead?
	 * @return true if there is a redirect URL available, redirects remain and the code represents a redirection code
	 */
	public boolean isRedirect( final Code code ) {

		if ( code.isRedirect() && null != redirect ) return redirects > 0;

		return false;

	}//------------------------------------------------------------------------

	/**
	 * Represent this request as its method, target and response code
	 */
	@Override
	public String toString () {

		final StringBuilder buffer = new StringBuilder(128);

		buffer.append(method)
		.append(" ");

		if ( null != target ) {

			buffer.append( target );
			if ( null != getResponseCode() ) {
				buffer.append(" -> ").append( getResponseCode() );
			}
		}
		else {

			buffer.append("[target uri not set]");

		}

		return buffer.toString();

	}//-----------------------------------------------------------------------

	/**
	 * Parse the HTTP header for the name of a 3rd party class used for content parsing
	 *
	 * @param conn the current HTTP connection
	 * @return the parser instance or null if none could be created
	 */
	protected XMLReader<?> readProcessingInstructions ( final HttpURLConnection conn ) {

		XMLReader<?> parser = null;

		final String instruction = Headers.getXmlParserFromHeader( conn );

		if ( null != instruction && 0 != instruction.length() ) {

			if ( logger.isDebugEnabled() ) logger.debug("Found XML Parser instruction: " + instruction);

			try {

				//Load without initialising and only instantiate actual parser types
				final Class<?> parserClazz = Class.forName ( instruction, false, SimpleHttpRequestTask.class.getClassLoader() );

				if ( !XMLReader.class.isAssignableFrom(parserClazz) ) throw new ClassCastException(instruction);

				final Constructor<?> constructor = parserClazz.getConstructor((Class[]) null);

				parser = (XMLReader<?> ) constructor.newInstance((Object[]) null);

			}
			catch ( final Exception e ) {

				logger.error("XML Parser found in HTTP header is invalid!: " + instruction, e);
			}
		}
		else {

			if ( logger.isDebugEnabled() ) {

				logger.debug("Content-Type: " + conn.getContentType()
						+ " does not appear to contain parsing instructions");
			}
		}

		return parser;
	}//------------------------------------------------------------------------

	/**
	 * Derive a implementation to be used to convert the bytes/chars returned from the server into a compatible object
	 * @param conn the current HTTP connection
	 * @return the marshaling instance to be used or null if not possible
	 */
	protected Marshaler readMarshalingInstructions ( final HttpURLConnection conn ) {

		Marshaler marshaler = null;

		final String instruction = Headers.getMarshalerFromHeader( conn );

		if ( null != Strings.emptyToNull(instruction) ) {

			if ( logger.isDebugEnabled() ) logger.debug("Found Marshaler instruction: " + instruction);

			try {

				//Load without initialising and only instantiate actual marshaler types
				final Class<?> marshalerClazz = Class.forName ( instruction, false, SimpleHttpRequestTask.class.getClassLoader() );

				if ( !Marshaler.class.isAssignableFrom(marshalerClazz) ) throw new ClassCastException(instruction);

				final Constructor<?> constructor = marshalerClazz.getConstructor((Class[]) null);

				marshaler = (Marshaler ) constructor.newInstance((Object[]) null);

			}
			catch ( final Exception e ) {

				logger.error("Marshaler found in HTTP header is invalid!: " + instruction, e);
			}
		}
		else {

			if ( logger.isDebugEnabled() ) {

				logger.debug("Content-Type: " + conn.getContentType()
						+ " does not appear to contain marshaler instructions");
			}
		}

		return marshaler;
	}//-----------------------------------------------------------------------

	/**
	 * Process a text response using the charset declared by the server (UTF-8 if none)
	 * @param conn the current HTTP connection
	 * @param inStream the data stream from the response
	 * @return the text response (an error response if the response code is a failure)
	 * @throws IOException if an I/O error occurs reading the response
	 */
	protected Response processTextResponse( final HttpURLConnection conn, final InputStream inStream ) throws IOException {

		String encoding = null != conn ? Headers.getCharsetName(conn) : null;

		InputStreamReader reader = null;

		if ( null == encoding || 0 == encoding.length() ) encoding = "UTF-8";

		try {

			reader = new InputStreamReader( new BufferedInputStream(inStream), encoding );

		} catch (final UnsupportedEncodingException ex) {

			logger.error("Invalid/unsupported text encoding in HTTP response: " + encoding );

			//Force UTF-8 as a final default
			if ( !"UTF-8".equals(encoding) ) reader = new InputStreamReader( new BufferedInputStream(inStream), "UTF-8" );
		}

		final char[] buffer = new char[1024];
		final StringBuilder builder = new StringBuilder(1024);

		int read = 0;

		if ( null != reader ) {

			while( -1 != (read = reader.read(buffer) )
					&&  builder.length() < MAX_ALLOWED_SIZE ) builder.append(buffer, 0, read);

		}

		return getResponseCode().isFailure()
				? new ErrorResponse( builder.toString(), getResponseCode() )
				: new Response( getResponseCode(), builder.toString() );
	}//-----------------------------------------------------------------------

}//--- END OF CLASS ---//
