package com.renletro.utils.data;

import com.renletro.utils.text.Strings;

import java.util.EventObject;

/**
 * Sub-classes typically don't define their own creation methods beyond their constructor
 * methods as the event's are usually accessed and processed, not created.
 */
public class CacheEvent extends EventObject
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Shared source for events built without one. EventObject rejects a null source, and toString
   * omits the source type for this object.
   */
  public static final Object ANONYMOUS_SOURCE = new Object()
  {
    @Override
    public String toString()
    {
      return "unkown";
    } 
  };  
  /**
   * Content of this event may be arbitrary, although when used as it 
   * was intended this will be the cached object.
   */
  protected Object eventData;
  
  /**
   * Name of the type of event. Useful if the same listener is registered for
   * multiple events yet can handle them generically.
   */
  protected String eventName;
  
  /**
   * Value of event from a set of standardized or user defined values. 
   */
  protected int eventCode;
  
  /**
   * Built lazily by toString() and reused. Only setEventCode clears it, so other field changes
   * after the first toString() are not shown.
   */
  private transient String cachedStringValue;
  
  public CacheEvent( final Object source, final Object eventData )
  { 
    super( source );
    this.eventData = eventData;
  }
  
  public CacheEvent( final Object source, final Object eventData, final String eventName )
  { 
    this( source, eventData );
    this.eventName = eventName;
  }  
  
  public CacheEvent( final Object source, final Object eventData, final String eventName, final int eventCode )
  { 
    // Delegates to the two-argument constructor, then sets the name and code itself.
    this( source, eventData );
    this.eventName = eventName;
    this.eventCode = eventCode;
  }
  
  /**
   * Since there is no source, there is no implicit scope to the cached object, such that
   * any generic listener will process this event. 
   */
  public CacheEvent( final Object eventData )
  { 
    super( ANONYMOUS_SOURCE );
    this.eventData = eventData;
  }
  
  /**
   * Since there is no source, there is no implicit scope to the cached object, such that
   * any generic listener will process this event. 
   */
  public CacheEvent( final Object eventData, final String eventName )
  { 
    this( ANONYMOUS_SOURCE, eventData );
    this.eventName = eventName;
  }
  
  /**
   * Since there is no source, there is no implicit scope to the cached object, such that
   * any generic listener will process this event. 
   */
  public CacheEvent( final Object eventData, final String eventName, final int eventCode )
  { 
    this( ANONYMOUS_SOURCE, eventData );
    this.eventName = eventName;
    this.eventCode = eventCode;
  }

  public String toString()
  {
    if( null == cachedStringValue )
    {
      final StringBuilder buffer = new StringBuilder( 64 );
      buffer.append( this.getClass().getSimpleName() ).append( "={" ).append( Strings.NEW_LINE ).append( "  source:" ).append( source );
      if( source != ANONYMOUS_SOURCE )
      {
        buffer.append( "," ).append( Strings.NEW_LINE ).append( "  source type:" ).append( source.getClass().getName() );
      }
      buffer.append( "," ).append( Strings.NEW_LINE ).append( "  name:" ).append( getEventName() );
      if( null != eventData )
      { 
        buffer.append( "," ).append( Strings.NEW_LINE ).append( "  data:" ).append( eventData );
        buffer.append( "," ).append( Strings.NEW_LINE ).append( "  data type:" ).append( eventData.getClass().getName() );
      }
      buffer.append( "," ).append( Strings.NEW_LINE ).append( "  code:" ).append( eventCode );
      buffer.append( Strings.NEW_LINE ).append( '}' );
      cachedStringValue = buffer.toString();
    }
    return cachedStringValue;
  }

  public Object getEventData()
  {
    return eventData;
  }
  
  public String getEventName()
  {
    // Stores the default in the field, e.g. "Added" for CacheEvent.Added. equals and hashCode read
    // the field, so they see the name only after this has run.
    if( null == eventName )
    { // Default event naming policy when otherwise unset. 
      eventName = this.getClass().getSimpleName();
    }
    return eventName;
  }
  
  public int getEventCode()
  {
    return eventCode;
  }
  
  public CacheEvent setEventCode( final int code )
  {
    cachedStringValue = null; // Force recalculation of string value by future use.
    this.eventCode = code; 
    return this;
  }
  
  @Override
  /**
   * If the event objects don't have matching sources, they are <i>never</i> equal.<br> 
   * Name and data are equal when both are null or both are equal objects; the codes
   * must match as well.
   */
  public boolean equals( final Object obj )
  {
    if( null == obj )
    {
      return false;
    }
    if( obj == this )
    {
      return true;
    }
    if( obj instanceof CacheEvent )
    {
      final CacheEvent tmp = (CacheEvent)obj;
      // Sources are compared with equals. The source is never null, because EventObject refuses a
      // null source.
      if( tmp.source.equals( source ) )
      {
        if( null == eventName )
        {
          if( null != tmp.eventName )
          {
            return false;
          }
        }
        else if( !eventName.equals( tmp.eventName ) )
        {
          return false;
        }
        
        if( tmp.eventCode != eventCode )
        {
          return false;
        }
        
        if( null == eventData )
        {
          if( null != tmp.eventData )
          {
            return false;
          }
        }
        else if( !eventData.equals( tmp.eventData ) )
        {
          return false;
        }

        return true;
      }
    }

    return false;
  }
  
  @Override
  public int hashCode()
  {
    int hash = 37;

    // XOR of source, code, name and data hashes. A null name or null data adds nothing, so equal
    // events hash alike.
    hash ^= source.hashCode();
    hash ^= eventCode;

    if( null != eventName )
    {
      hash ^= eventName.hashCode();
    }

    if( null != eventData )
    {
      hash ^= eventData.hashCode();
    }

    return hash;
  }  
  
  public static class Added extends CacheEvent
  { 
    private static final long serialVersionUID = 1L; 
    
    public Added( final HasCache source, final Object eventData )
    { 
      super( source, eventData );
    } 
    
    public Added( final Object eventData )
    { 
      super( eventData ); 
    } 
  }
  
  public static class Expired extends CacheEvent
  { 
    private static final long serialVersionUID = 1L; 
    
    public Expired( final HasCache source, final Object eventData )
    { 
      super( source, eventData );
    } 
    
    public Expired( final Object eventData )
    { 
      super( eventData ); 
    } 
  }
  
  /**
   * Extends Expired, so code that checks for Expired also receives refresh events.
   */
  public static class Refreshed extends Expired
  { 
    private static final long serialVersionUID = 1L; 
    
    public Refreshed( final HasCache source, final Object eventData )
    { 
      super( source, eventData );
    } 
    
    /**
     * The HasCache object serves as both the source and the data.
     */
    public Refreshed( final HasCache eventData )
    { 
      super( eventData, eventData ); 
    } 
    
    public Refreshed( final Object eventData )
    { 
      super( eventData ); 
    } 
  }
  
  public static class Shutdown extends CacheEvent
  { 
    private static final long serialVersionUID = 1L; 
    /**
     * The source is also the event data.
     */
    public Shutdown( final HasCache source )
    {
      super( source, source );
    } 
  }
}
