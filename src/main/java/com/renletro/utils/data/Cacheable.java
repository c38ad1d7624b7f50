package com.renletro.utils.data;

/**
 * <p>A cacheable object should be communicated through it's abstract type, such that 
 * implementing a particular Cache does not depend on Cache type or the specifics of the 
 * specific implementation that it employs.</p>
 * <p>Typically, a cached data object is <i>simple</i>, such that it has a <code>Key</code>
 * and a <code>Data</code> object, whereas a Collection as a cached object consists of 
 * one or more sub-objects that are themselves cacheable. That is, a collection should 
 * itself have both <code>Key</code> and <code>Data</code>, but each element of that 
 * collection may or may not have it's own <code>Key</code> or <code>Data</code>.
 */
public interface Cacheable
{  
  /**
   * Timestamp this object was created, in milliseconds. 
   */
  public long createdAt();
  
  /**
   * Timestamp this object expires, in milliseconds, or zero when expiry is disabled.
   */
  public long expiresAt();
  
  /**
   * Check if this entry is expired at the current time; false if expiration is
   * disabled. 
   */
  public boolean isExpired();
  
  /**
   * Check if this entry expired before the indicated Unix time; false if expiration is 
   * disabled. 
   */
  public boolean isExpired( final long timeInMillis );
  
  /**
   * Sets the expiry time of this object.
   * 
   * @param newExpiry -- A time in millis. 
   */
  public void expiresAt( final long newExpiry );
  
  /**
   * The last active time (ie. <code>touch()</code>), which is either the last
   * call to <code>touch()</code>, or the creation time.
   * 
   * @return The active time in millis of this object. 
   */
  public long activeAt();
  
  /**
   * Indicates that this object was used by an external object. 
   */
  public void touch();
  
  /**
   * Returns the number of times this object was <i>touched</i>, ie implicitly <i>used</i>.
   */
  public int activityCount();

}
