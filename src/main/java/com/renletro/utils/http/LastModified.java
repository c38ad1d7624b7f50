package com.renletro.utils.http;

import org.joda.time.DateTime;

/**
 * Interface for cacheable resources.
 */
public interface LastModified {

	/**
	 * Default cache lifetime in seconds: 3600 is one hour.
	 */
	final static int DEFAULT_MAX_AGE = 3600;
	
	/**
	 * Indicates the last time the resource has been updated / modified.
	 * @return A date and time, or null if the resource cannot be cached.
	 * @see Headers#LastModified
 */
	public DateTime getLastModified();
	
	/**
	 * Returns the interval of time in second a resource can be considered valid.
	 * @return The number of seconds representing the Max Age.
	 * @see Headers#MAX_AGE
	 */
	public int getMaxAge();
	
	/**
	 * Indicates whether the resource has been modified since the specified time.
	 * @param current The specified time 
	 * @return true if the resource has been modified.
	 */
	public boolean isModifiedSince(DateTime current);
}
