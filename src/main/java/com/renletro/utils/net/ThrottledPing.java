package com.renletro.utils.net;

import com.renletro.utils.concurrent.Throttle;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThrottledPing extends Ping {

	private static final Logger logger = LogManager.getLogger( ThrottledPing.class );

	private static Throttle createDefaultThrottle() {
		return new Throttle( 5L, TimeUnit.SECONDS );
	}

	/**
	 * The value is -1 until the first allowed call, and it is returned while throttled before any
	 * result exists.
	 */
	private AtomicLong last = new AtomicLong(-1L);
	Throttle throttle; 

	/*
	 * Constructors
	 */
	public ThrottledPing(String host, int timeout) {
		super( host, timeout );
		this.setThrottle( createDefaultThrottle() );
	}

	public ThrottledPing(String host) {
		super( host );
		this.setThrottle( createDefaultThrottle() );
	}

	public ThrottledPing(String host, int timeout, Throttle throttle) {
		super( host, timeout );
		this.setThrottle( throttle );
	}

	public ThrottledPing(String host, Throttle throttle) {
		super( host );
		this.setThrottle( throttle );
	}

	/**
	 * Throttle to calculate how often a PING request is allowed.
	 * @return the current throttle
	 */
	public Throttle getThrottle() {
		return throttle;
	}

	/**
	 * Set the Throttle to calculate how often a PING request is allowed.
	 * @param throttle throttle to use
	 * @return this instance
	 */
	public ThrottledPing setThrottle(Throttle throttle) {
		this.throttle = throttle;
		return this;
	}

	@Override
	public Long call() throws Exception {
		// The throttle must not be null. When it refuses, no ping is sent and the last stored
		// result is returned.
		if (throttle.allow()) {
			last.set( super.call() );
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug( "Throttled ICMP Ping to host: " + host + " ...returning last known ping time/status" );
			}
		}
		return last.get();		
	}

}
