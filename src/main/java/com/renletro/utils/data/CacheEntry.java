package com.renletro.utils.data;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements creation and expiry properties of a cached object relative to Unix timestamp
 * in milliseconds.<p>
 * There is no mechanism within this class to make either property reliant or reference
 * the other -- in their behavior they are completely separate.<p>
 * 
 * In the event that an expiry is unused, then neither will expired states be reported or
 * acted upon.
 */
public abstract class CacheEntry implements Cacheable
{
  /**
   * Removes expired entries first, then the oldest-created live entries until at most targetSize
   * remain; returns how many were removed. A targetSize at or above the map size removes only
   * expired entries.
   */
  public static int purgeCache( final Map<?, CacheEntry> cached, final int targetSize )
  {
    final CacheEntry[] copy = cached.values().toArray( new CacheEntry[ cached.size() ] );
    Arrays.sort( copy, new SortByAge() );
    int removed = 0;
    int index = copy.length - 1;
    // The sort puts expired entries at the tail, so walking backwards removes them before any live
    // entry.
    while( 0 <= index && copy[ index ].isExpired() )
    {
      cached.remove( copy[ index ].key() );
      index--;
      removed++;
    }
    // For example, 10 entries with 2 expired and a target of 6 gives 10 - 6 - 2 = 2 more removals,
    // 4 in total.
    int toRemove = (copy.length - targetSize) - removed;
    while( 0 < toRemove && 0 <= index )
    {
      cached.remove( copy[ index ].key() );
      index--;
      toRemove--;
      removed++;
    }
    return removed;
  }
  
  public static class SortByAge implements Comparator<CacheEntry> 
  {
    /**
     * One time is captured per comparator, so every comparison in a sort agrees on which entries
     * are expired.
     */
    private final long unix = System.currentTimeMillis();
    
    public int compare( final CacheEntry first, final CacheEntry second )
    {
      if( first.isExpired( unix ) )
      {
        // Expired entries sort after live ones, the latest expiry first. Live entries sort
        // newest-created first, so the oldest end up at the tail.
        return second.isExpired( unix ) ? Long.compare( second.expiresAt(), first.expiresAt() ) : 1;
      }
      else
      {
        return second.isExpired( unix ) ? -1 : Long.compare( second.createdAt(), first.createdAt() );
      }
    } 
  } 
  
  public static CacheEntry create( final Object data, final long lifespan, final TimeUnit unit )
  {
    return create( data, data.toString(), lifespan, unit );
  }
  
  public static CacheEntry create( final Object data )
  {
    return create( data, data.toString() );
  }
  
  public static CacheEntry create( final Object data, final String key, final long lifespan, final TimeUnit unit )
  {
    final CacheEntry newEntry = create( data, key );
    // Expiry is creation time plus the lifespan: created at 1000 with 5 seconds gives 6000. A zero
    // lifespan expires one millisecond after creation.
    newEntry.expiryTimestamp = newEntry.createTimestamp + unit.toMillis( lifespan );
    return newEntry;
  }
  
  public static CacheEntry create( final Object data, final String key )
  {
    return new CacheEntry()
    {
      @Override
      public Object data()
      {
        return data;
      }
      @Override
      public String key()
      {
        return key;
      }
    };
  }
  
  private final long createTimestamp = System.currentTimeMillis();
  private volatile long expiryTimestamp;
  private volatile long activityTimestamp = createTimestamp;
  private volatile int activityCount;

  public abstract String key();
  public abstract Object data();
  
  protected CacheEntry()
  { }
  
  /**
   * Check if this entry is expired, which by default means <code>isExpired(
   * System.currentTimeMillis() )</code>.
   */
  public boolean isExpired()
  {
    // A zero expiry disables expiration; otherwise the entry is expired only strictly after the
    // expiry millisecond.
    return (0L < expiryTimestamp) && (0L < System.currentTimeMillis() - expiryTimestamp);
  }
  
  /**
   * Check if this entry expired before the indicated Unix time; always false if
   * expiration is disabled. 
   */
  public boolean isExpired( final long unix )
  {
    return (0L < expiryTimestamp) && (0L < unix - expiryTimestamp);
  }
  
  public long createdAt()
  {
    return createTimestamp;
  }
  
  public long expiresAt()
  {
    return expiryTimestamp;
  }
  
  public void expiresAt( final long timestamp )
  {
    touch();
    // Setting the expiry counts as activity. Zero or a negative timestamp stores 0, which disables
    // expiry.
    expiryTimestamp = ( 0L < timestamp ) ? timestamp : 0L;
  }
  
  /**
   * The last active time.
   */
  public long activeAt()
  {
    return activityTimestamp;
  }
  
  /**
   * The number of times active.
   */
  public int activityCount()
  {
    return activityCount;
  }
  
  public void touch()
  {
    activityTimestamp = System.currentTimeMillis();
    activityCount++; 
  }
  
  public boolean isOlderThan( final long numberOf, final TimeUnit units )
  {
    final long now = System.currentTimeMillis();
    final long cutOff = now - units.toMillis( numberOf );
    // True only when the entry was created strictly before now minus the given span.
    return cutOff > createTimestamp;
  }
}
