package com.renletro.utils.net;

import com.renletro.utils.concurrent.Task;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.text.NumberFormatter;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple Host connectivity check.
 */
public class TCPPing implements Task<Double> {

	private static final Logger logger = LogManager.getLogger( TCPPing.class );

	/** 3 second default timeout if none is explicitly set */
	private static final int DEFAULT_TIMEOUT = 3000;	

	private static final int DEFAULT_PORT = 80;	

	/**
	 * <p>
	 * Command Line functionality for testing node connectivity outside a specialised 
	 * container.
	 * </p>
	 * 
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		// Between 1 and 50 hosts are accepted; anything else exits with status 1.
		if (null == args || args.length == 0 || args.length > 50) {
			System.out.println( "Invalid arguments, must suppliy at least 1 valid Host name/ip but no more than 50\nUsage: Ping <hostname[:port]|ip[:port]> [hostname[:port]|ip[:port]]" );
			System.exit( 1 );
		}

		NumberFormat format = NumberFormatter.getInstance( "0.00" );

		TCPPing[] pingRequests = new TCPPing[args.length];
		for (int i = 0; i < args.length; i++) {
			pingRequests[i] = new TCPPing( args[i] );
		}

		// There are 100 rounds, each followed by a 2 second pause.
		for (int j = 0; j < 100; j++) {

			StringBuilder buffer = new StringBuilder(256);
			for (int i = 0; i < pingRequests.length; i++) {
				if (i != 0) {
					buffer.append( ", " );
				}
				buffer.append( pingRequests[i].host ).append( '=' );
				double time;
				try {
					pingRequests[i].call();
					time = pingRequests[i].getElapsedTime();
					// A timed-out connect leaves status false, so it prints n/a. "timeout" here
					// only covers a connect that succeeded but took at least the timeout.
					if (!pingRequests[i].status()) {
						buffer.append( "n/a" );
					} else {
						if (time >= pingRequests[i].timeout) {
							buffer.append( "timeout" );
						} else if (time < 0.0001) {
							buffer.append( "error" );
						} else {
							buffer.append( format.format( time ) ).append( " ms" );
						}
					}
				} catch (Exception failed) {
					buffer.append( "error" );
				}
			}
			System.out.println( buffer );
			try {
				Thread.sleep( 2000 );
			} catch (InterruptedException ignore) {
			}
		}
	}

	protected AtomicBoolean status = new AtomicBoolean( false );
	protected int port;
	protected String host;
	private int timeout = DEFAULT_TIMEOUT;
	private StopWatch timer = new StopWatch();
	private InetSocketAddress tcpAddress = null;
	private boolean timedout;


	/**
	 * Create a new session to check connectivity to the given Host name
	 * 
	 * @param host Name of host to check Ping status
	 * @param port TCP port number to connect to
	 * @param timeout to wait before assuming no connectivity
	 */
	public TCPPing( String host, int port, int timeout ) {
		this.port = port;
		// The port is set first because setHost only reads the port from host:port text when the
		// given port is 0.
		this.setHost( host );
		this.timeout = timeout;
	}

	/**
	 * Create a new session to check connectivity to the given Host name
	 * 
	 * @param host Name of host to check Ping status
	 * @param port TCP port number to connect to
	 */
	public TCPPing(String host, int port) {
		this.port = port;
		this.setHost( host );
	}

	/**
	 * Create a new session to check connectivity to the given Host name
	 * <p>
	 * The TCP port is taken from the host name argument, in this format <code>host_name:port</code>
	 * else the default 80 will be used
	 * </p>
	 * 
	 * @param host
	 */
	public TCPPing(String host) {
		this.setHost( host );
	}

	private void setHost( String host ) {

		String[] split = Strings.split( host, ':' );
		// An explicit non-zero port takes priority over one in the text. Missing or non-numeric
		// port text leads to the default 80.
		if (0 == this.port) {
			if (split.length > 1 && Strings.isNumber( split[1] )) {
				this.port = Integer.valueOf( split[1] );
			}
			if (0 == this.port) {
				this.port = DEFAULT_PORT;
			}
		}
		this.host = split[0];
	}

	/**
	 * Set the TCP connection timeout
	 */
	public TCPPing setTimeout( int milliseconds ) {
		this.timeout = milliseconds;
		return this;
	}

	/** Get the current TCP connection timeout */
	public int getTimeout() {
		return this.timeout;
	}

	/**
	 * Get the current elapsed time for the current PING request
	 * 
	 * @return time in milliseconds that the current or last PING request took
	 */
	public double getElapsedTime() {
		return timer.elapsedTime();
	}	

	/**
	 * Execute a TCP Ping request and return the connection time
	 * 
	 * @see java.util.concurrent.Callable#call()
	 * @return Number in milliseconds that the Ping request took.
	 */
	@Override
	public Double call() throws Exception {
		
		// This is reset on each call. The status is set again on every path below.
		timedout = false;
		Socket s = null;
		try {
			// The address is built on every call, so the host name is resolved afresh each time.
			tcpAddress = new InetSocketAddress( host, port ); 
			s = new Socket();
			s.bind( null );
			// The timer starts after name lookup and bind, so only the connect itself is timed.
			timer.reset().start();
			// A timeout of zero or less falls back to 3000 ms, so the connect never gets the 0
			// that Socket treats as no limit.
			s.connect( tcpAddress, 0 < timeout ? timeout : DEFAULT_TIMEOUT );
			timer.stop();
			if (s.isConnected()) {
				if (logger.isDebugEnabled()) {
					logger.debug( "ping: " + host + ":" + port + ", time:" + timer.toString( 2 ) + " msec" );
				}
				status.set( true );
			} else {
				status.set( false );
			}
		} catch (SocketTimeoutException timeout) {
			timer.stop();	
			timedout = true;
			status.set( false );
			logger.debug( "Connection timed out: " + host + ":" + port + ", time:" + timer.toString( 2 ) + " msec" + ", error:" + timeout );
		} catch (Exception e) {
			timer.stop();
			status.set( false );
			logger.error( "Error connecting to: " + host + ":" + port + ", time:" + timer.toString( 2 ) + " msec" + ", error:" + e );
		} finally {
			if (null != s) {
				try {
					s.close();
				} catch (IOException ignore) {}
			}
		}
		// Elapsed time is returned on failure as well; check status() to tell success from
		// failure.
		return timer.elapsedTime();
	}

	/**
	 * Execute a Ping request and store the connection time
	 *
	 * @see java.lang.Runnable#run()
	 */	
	@Override
	public void run() {
		
		try {
			// Runnable cannot throw checked exceptions, so failures here are only logged.
			call();
		}
		catch(Exception e) {
			logger.error( "Failed trying to create a socket connection to " + host + ":" + port + ", error:" + e, e );
		}
	}

	/**
	 * A request status check
	 * <p>
	 * This should only be called once the {@link #run()} or {@link #call()} methods 
	 * have completed 
	 *	</p>
	 * @return True if the last request succeeded, false if it failed or hasn't been run.
	 */
	public Boolean status() {
		return status.get();
	}

	public boolean isTimedout() {
		return this.timedout;
	}

}
