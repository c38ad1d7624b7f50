package com.renletro.utils.data;

/**
 * A simple Cache storing cached entries by unique key value passed to the CacheEntry.<p> 
 * Note that a CacheEntry with a non-unique key can be added, which will over-write the 
 * existing entry stored at that key's value.
 * By default, cached entries will be marked active on both <code>get()</code>
 * and <code>put()</code> operations. Tracking of least recently and most/least
 * frequently used entries is turned off by default.
 */
public class CacheEntryMap extends CacheMap<String, CacheEntry>
{ 
  private static final long serialVersionUID = 1L;
  
  public CacheEntryMap( final boolean active ){ super( active ); }
  public CacheEntryMap( int initialCapacity, float loadFactor, boolean active ){ super( initialCapacity, loadFactor, active ); }
  public CacheEntryMap( int initialCapacity, boolean active ){ super( initialCapacity, active ); }
  
  public CacheEntryMap(){ super(); }
  public CacheEntryMap( int initialCapacity, float loadFactor ){ super( initialCapacity, loadFactor ); }
  public CacheEntryMap( int initialCapacity ){ super( initialCapacity ); }
  
  public CacheEntry put( final CacheEntry value )
  {
    // Stored under the entry's own key(), replacing any entry at that key; the previous entry is
    // returned.
    return super.put( value.key(), value );
  }
  
  /**
   * Attempts to cast the object as a CacheEntry, otherwise it wraps the value in one. 
   */
  public CacheEntry put( final String key, final Object value )
  { 
    // A CacheEntry value is stored under the given key even when its own key() differs. Any other
    // value is wrapped so that key() returns the given key.
    return (value instanceof CacheEntry) ? super.put( key, (CacheEntry)value ) : this.put( CacheEntry.create( value, key ) );
  } 
}
