package com.renletro.utils.data;

import java.util.HashMap;

/**
 * Stores cached entries by key.<br> 
 * Note that an entry with a non-unique key can be added, which will over-write the 
 * existing entry stored at that key's value.
 * <p>
 * By default, cached entries will be marked active on both <code>get()</code>
 * and <code>put()</code> operations. Tracking of least recently and most/least
 * frequently used entries is turned off by default.
 */
@SuppressWarnings ({ "unchecked" })
public class CacheMap<K, V extends Cacheable> extends HashMap<K,V>
{ 
  private static final long serialVersionUID = 1L;
  
  // When true, least-recently, most-frequently and least-frequently used entries are also tracked;
  // it is false by default. The most recently used entry is always tracked.
  private boolean active;
  
  // These are transient, so they are null after deserialization, and the getters then fall back to
  // scanning all values.
  private transient V mostRecentlyActive;
  private transient V leastRecentlyActive;
  private transient V mostFrequentlyActive;
  private transient V leastFrequentlyActive;
  
  public CacheMap( final boolean active ){ super(); this.active=active; }
  public CacheMap( int initialCapacity, float loadFactor, boolean active ){ super( initialCapacity, loadFactor ); this.active=active; }
  public CacheMap( int initialCapacity, boolean active ){ super( initialCapacity ); this.active=active; }
  
  public CacheMap(){ super(); }
  public CacheMap( int initialCapacity, float loadFactor ){ super( initialCapacity, loadFactor ); }
  public CacheMap( int initialCapacity ){ super( initialCapacity ); }
  
  @Override
  public V get( final Object key )
  {
  	// A successful get counts as activity and touches the entry; a missing key changes nothing.
  	final V found = super.get( key );
  	if( null != found )
  	{
  	  update( found );
  	}
    return found; 
  }
  
  public V put( final K key, final V value )
  { 
    if( null != value )
    { 
      // Only the new value is touched, and before it is stored; the value it replaces is not
      // touched.
      update( value ); // Update active statistics on new and replacement entries, which isn't the same as a gets()
    }
    // The over-written entry leaves the map, and the tracked entries, as in remove().
    final V replaced = super.put( key, value );
    if( null != replaced && replaced != value ) forget( replaced );
    return replaced;
  }
  
  @Override
  public V remove( final Object key )
  {
    final V removed = super.remove( key );
    if( null != removed ) forget( removed );
    return removed;
  }
  
  // A tracked entry that leaves the map is replaced by a scan of the entries left.
  private void forget( final V removed )
  {
    if( removed == mostRecentlyActive ) mostRecentlyActive = calculateMRU();
    if( removed == leastRecentlyActive ) leastRecentlyActive = caclulateLRU();
    if( removed == mostFrequentlyActive ) mostFrequentlyActive = caclulateMFU();
    if( removed == leastFrequentlyActive ) leastFrequentlyActive = caclulateLFU();
  }
  
  @Override
  public void clear()
  {
    super.clear();
    mostRecentlyActive = leastRecentlyActive = mostFrequentlyActive = leastFrequentlyActive = null;
  }
  
  /**
   * Update all tail and active references. This can be optimized to maintain less 
   * values at less overhead, but maintaining four pointers here gives the highest 
   * usability, since additional qualification of those results by application can be
   * safely deferred until needed (by entries that will change between calls).
   * 
   * @param entry
   */
  private void update( final V entry )
  {
    // Touching first means activeAt() and activityCount() already include this access when the
    // comparisons below run.
    entry.touch();
    mostRecentlyActive = entry;
    
    if( active )
    {
      activeUpdate( entry );
    }
  }
  
  /**
   * Don't even try to keep in sync with active or inactive entries. Simply track
   * most used and least used entries, providing cached shortcuts. 
   */
  private void activeUpdate( final V entry )
  {
    if( null == leastRecentlyActive )
    {
    	leastRecentlyActive = entry;
    }
    else if( entry == leastRecentlyActive )
    {
    	leastRecentlyActive = caclulateLRU();
    }
    else if( entry.activeAt() < leastRecentlyActive.activeAt() )
    {
    	leastRecentlyActive = entry;
    }
    
    if( null == mostFrequentlyActive )
    {
    	mostFrequentlyActive = entry;
    }
    else if( entry.activityCount() >= mostFrequentlyActive.activityCount() )
    { // if  >=, gets MRU's MFU elements as opposed to MRA's MFU elements, which tends to 
      // skew MRU results immediately. The desired result is an update of all elements in
      // the case of cycling through a collection of elements.
    	mostFrequentlyActive = entry;
    }
    
    if( null == leastFrequentlyActive )
    {
    	leastFrequentlyActive = entry;
    }
    else if( entry == leastFrequentlyActive )
    {
    	leastFrequentlyActive = caclulateLFU();
    }
    else if( entry.activityCount() < leastFrequentlyActive.activityCount() )
    {
    	leastFrequentlyActive = entry;
    }  
  }
  
  // Returns the tracked entry when there is one, otherwise scans the values; an empty map gives
  // null.
  public V getMFU()
  {
    if( null == mostFrequentlyActive )
    {
      return caclulateMFU();
    }
    else
    {
      return mostFrequentlyActive;
    }
  }
  
  /**
   * This is necessary when a higher activity count is reset, or an entire window of
   * activity counts is negated at once (for example, all entries are cleared), since
   * no mechanism exists to keep those activeCountIndexes in with a higher number of 
   * activeCountIndexes. 
   */
  private V caclulateMFU()
  {
    V mfu = null;
    // On ties the first entry in HashMap iteration order is kept.
    for( final V entry : this.values() )
    {
      if( null == mfu )
      {
        mfu = entry;
      }
      else if( mfu.activityCount() < entry.activityCount() )
      {
        mfu = entry;
      }
    }
    return mfu;
  }
  
  public V getMRU()
  {
    if( null == mostRecentlyActive )
    {
      return calculateMRU();
    }
    else
    {
      return mostRecentlyActive;
    }
  }
  
  // Picks the entry with the latest activeAt(); null for an empty map.
  private V calculateMRU()
  {
    V mru = null;
    for( final V entry : this.values() )
    {
      if( null == mru )
      {
        mru = entry;
      }
      else if( mru.activeAt() < entry.activeAt() )
      {
        mru = entry;
      }
    }
    return mru;
  }
  
  public V getLFU()
  {
    if( null == leastFrequentlyActive )
    {
      return caclulateLFU();
    }
    else
    {
      return leastFrequentlyActive;
    }
  }
  
  /**
   * This is necessary when a lower activity count is reset, or an entire window of
   * activity counts is negated at once (for example, all entries are cleared), since
   * no mechanism exists to keep those activity indexes in with a lower number of 
   * activity counts. 
   */
  private V caclulateLFU()
  {
    V lfu = null;
    for( final V entry : this.values() )
    {
      if( null == lfu )
      {
        lfu = entry;
      }
      else if( lfu.activityCount() > entry.activityCount() )
      {
        lfu = entry;
      }
    }
    return lfu;
  }
  
  public V getLRU()
  {
    if( null == leastRecentlyActive )
    {
      return caclulateLRU();
    }
    else
    {
      return leastRecentlyActive;
    }
  }
  
  // Picks the entry with the earliest activeAt(); null for an empty map.
  private V caclulateLRU()
  {
    V lru = null;
    for( final V entry : this.values() )
    {
      if( null == lru )
      {
        lru = entry;
      }
      else if( lru.activeAt() > entry.activeAt() )
      {
        lru = entry;
      }
    }
    return lru;
  }
}
