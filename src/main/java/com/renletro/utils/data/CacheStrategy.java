package com.renletro.utils.data;

import java.util.Map;

/**
 * Controls actual removal. A strategy may be used based on a maximum number of 
 * cached entries, interval, or timestamp. A call by a Cache to this interface
 * should not be considered a command to remove an object.
 */
public interface CacheStrategy<V extends Cacheable> extends Runnable 
{ 
	/**
	 * Sets the cache used by this cache strategy, such that it can be orchestrated. 
	 * @param cache
	 */
	public void setCache( final Map<?, V> cache );
	
	/**
	 * This must update the expiry time on the cached objects, per its strategy, when called.
	 * 
	 * @param cache
	 */
	public void scheduleExpiry( final Map<?, V> cache );
	
	/**
	 * When this is called a strategy _may_ check if the objects are expired (and then apply
	 * its own rules) and may also unset an entry if desired. However, the result of unsetting
	 * shall be completely arbitrary and should be considered the same as not unsetting at all.
	 * 
	 * @param cache
	 */
	public void revive( final Map<?, V> cache  );
	
	/**
	 * This method of the strategy is responsible for processing expired objects, or
	 * those with a zero (0) expiry time (expired). 
	 * 
	 * @param cache
	 */
	public void expire( final Map<?, V> cache  );
	
  /**
   * Tells a Listener which strategy operation is about to run on a value: scheduling expiry,
   * reviving, or expiring.
   */
  public enum Event { SCHEDULED, REVIVED, EXPIRED }
  
  /**
   * A listener registers it's intended event, such that the default has no 
   * implicit registration, as the event occurs too often and is best
   * ignored. This also forces the caller to consider in-line how their call
   * will be blocked before it is even made, without indirect side effects
   * which aren't know until the call.
   * 
   * @param <V>
   */
  public static interface Listener<V>
  {
    /**
     * Decides whether the strategy may perform the given operation on this value; this is how a
     * registered listener influences which calls are made.
     */
    public boolean allow( final V value, final Event event );
  }
  
	/**
	 * Register with the cache for events, such that it is able to determine if a 
	 * call can be made. 
	 */
	public void register( final Listener<V> listener );
	
	/**
	 * Unregisters with the cache for events, such that it may no longer influence 
	 * if calls are possible. 
	 */
	public void unregister( final Listener<V> listener );  
  
}
