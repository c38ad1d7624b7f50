package com.renletro.utils.data;

/**
 * Note that scope of the cache is not necessarily the same scope as the JVM, and 
 * that apparent simultaneous removal from one cache does not indicate that sibling
 * Caches, or even the source instance, have any knowledge of this state.<br>
 * Instead, each instance applies its own caching using whatever implementation it
 * chooses. Therefore, it is also responsible for making those determinations. 
 */
public class CacheRequest extends CacheEvent
{
  private static final long serialVersionUID = 1L;

  /**
   * A request to refresh a cached object. Converts to a
   * <code>CacheEvent.Refreshed</code>, using the data as source when only the
   * data implements HasCache.
   */
  public static class Refresh extends Expire
  {
    private static final long serialVersionUID = 1L; 
    /**
     * Refresh extends Expire, so code that checks for Expire requests also accepts refreshes.
     */
    public Refresh( final Object source, final Object eventData )
    {
      super( source, eventData );
    } 
    
    public Refresh( final Object eventData )
    {
      super( eventData );
    }
    
    @Override
    public CacheEvent toEvent()
    {
      CacheEvent event = null;   
      // Prefers a HasCache source, then HasCache data used as the source, and otherwise falls back
      // to the anonymous source.
      if( source instanceof HasCache )
      {
        event = new CacheEvent.Refreshed( (HasCache)source, eventData );
      } 
      else if( eventData instanceof HasCache )
      {
        event = new CacheEvent.Refreshed( (HasCache)eventData, eventData );
      }
      else
      {
        event = new CacheEvent.Refreshed( eventData );
      }
      // Only the code is carried over. The name is not copied, so the new event's name defaults to
      // its own class name.
      event.setEventCode( this.getEventCode() );
      return event;
    } 
  } 
  
  /**
   * A request to expire a cached object. Converts to a <code>CacheEvent.Expired</code>.
   */
  public static class Expire extends CacheRequest
  {
    private static final long serialVersionUID = 1L; 
    public Expire( final Object source, final Object eventData )
    {
      super( source, eventData );
    } 
    
    public Expire( final Object eventData )
    {
      super( eventData );
    }
    
    @Override
    public CacheEvent toEvent()
    {
      CacheEvent event = null;   
      // Unlike Refresh, data that implements HasCache is never used as the source here.
      if( source instanceof HasCache )
      {
        event = new CacheEvent.Expired( (HasCache)source, eventData );
      }
      else
      {
        event = new CacheEvent.Expired( eventData );
      }
      event.setEventCode( this.getEventCode() );
      return event;
    } 
  } 
  
  /**
   * A request to add an object to the cache. Converts to a <code>CacheEvent.Added</code>.
   */
  public static class Add extends CacheRequest
  {
    private static final long serialVersionUID = 1L; 
    public Add( final Object source, final Object eventData )
    {
      super( source, eventData );
    } 
    
    public Add( final Object eventData )
    {
      super( eventData );
    }
    
    @Override
    public CacheEvent toEvent()
    {
      CacheEvent event = null;   
      if( source instanceof HasCache )
      {
        event = new CacheEvent.Added( (HasCache)source, eventData );
      }
      else
      {
        event = new CacheEvent.Added( eventData );
      }
      event.setEventCode( getEventCode() );
      return event;
    } 
  }
  
  public CacheRequest( final Object source, final Object eventData )
  {
    super( source, eventData );
  }
  
  public CacheRequest( final Object source, final Object eventData, final String eventName )
  { 
    super( source, eventData, eventName );
  }  
  
  public CacheRequest( final Object source, final Object eventData, final String eventName, final int eventCode )
  { 
    super( source, eventData, eventName, eventCode );
  }
  
  public CacheRequest( final Object eventData )
  { 
    super( eventData );
  }
  
  public CacheRequest( final Object eventData, final String eventName )
  { 
    super( eventData, eventName );
  }
  
  public CacheRequest( final Object eventData, final String eventName, final int eventCode )
  { 
    super( eventData, eventName, eventCode );
  }
  
  public CacheEvent toEvent()
  {
    // The source may be ANONYMOUS_SOURCE, and it is passed through unchanged.
    final CacheEvent event = new CacheEvent( source, eventData );
    // Copies the field rather than getEventName(), so an unset name stays null and the new event
    // later defaults to "CacheEvent".
    event.eventName = eventName;
    event.eventCode = eventCode;
    return event;
  }
}
