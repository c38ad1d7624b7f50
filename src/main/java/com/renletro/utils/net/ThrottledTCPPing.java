package com.renletro.utils.net;

import com.renletro.utils.concurrent.Throttle;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThrottledTCPPing extends TCPPing {

	private static final Logger logger = LogManager.getLogger( ThrottledTCPPing.class );

	private static Throttle createDefaultThrottle() {
		return new Throttle( 5L, TimeUnit.SECONDS );
	}

	/**
	 * Each constructor without a throttle argument gives the instance its own default throttle,
	 * built with 5 seconds.
	 */
	Throttle throttle; 

	/*
	 * Constructors
	 */
	public ThrottledTCPPing(String host, int port, int timeout, Throttle throttle) {
		// A port of 0 makes TCPPing take the port from host:port text, or use 80 otherwise.
		super( host, port, timeout );
		this.setThrottle( throttle );
	}

	public ThrottledTCPPing(String host, int port, Throttle throttle) {
		super( host, port );
		this.setThrottle( throttle );
	}

	public ThrottledTCPPing(String host, int port, int timeout) {
		super( host, port, timeout );
		this.setThrottle( createDefaultThrottle() );
	}

	public ThrottledTCPPing(String host, int port) {
		super( host, port );
		this.setThrottle( createDefaultThrottle() );
	}

	/**
	 * Throttle to calculate how often a connection request is allowed.
	 * Throttled connectivity requests to a node are considered 'stale'; i.e. last known outcome
	 * of connectivity.
	 * @return the current throttle
	 */
	public Throttle getThrottle() {
		return throttle;
	}

	/**
	 * Set the Throttle to calculate how often a connection request is allowed.
	 * @param throttle throttle to use
	 * @return this instance
	 */
	public ThrottledTCPPing setThrottle(Throttle throttle) {
		this.throttle = throttle;
		return this;
	}

	@Override
	public Double call() throws Exception {
		// The throttle must not be null. When it refuses, no connection is made, and status(),
		// isTimedout() and the returned time all still describe the last connection that ran.
		if (throttle.allow()) {
			return super.call();
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug( "Throttled connection to host: " + host + ":" + port + " ...returning last known status" );
			}
			return super.getElapsedTime();
		}
	}


}
