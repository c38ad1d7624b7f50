/*
 * Extends ArrayList so each overridden mutator first tells every registered listener what is about
 * to change, then makes the change through the superclass. Events therefore arrive while the list
 * still holds its old contents, and arrive even when the call then changes nothing. Listeners live
 * in a lazily created transient list, so a new or deserialized instance reports nothing until
 * register is called.
 */
package com.renletro.utils.data;

import com.renletro.error.RenletroRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChangeEventList<E> extends ArrayList<E>
{
  private static final long serialVersionUID = 1L;
  
  public static interface EventListener<E>
  {
    public void changeEvent( final Event event, final Object item );
  }
  
  public static enum Event
  {
    ADD, ADD_ALL, REMOVE, REMOVE_ALL, RETAIN, CLEAR;
  }
  
  /**
   * Stays null until the first register; every notify method checks for null and then does
   * nothing.
   */
  private transient List<EventListener<E>> listeners;
  
  public ChangeEventList() 
  {
    super();
  }

  public ChangeEventList( final Collection<? extends E> collection ) 
  {
    super( collection );
  }

  public ChangeEventList( int size )
  {
    super( size );
  }
  
  public boolean add( E element )
  {
    addNotify( element );
    return super.add( element );
  }
  
  public void add( int index, E element )
  {
    addNotify( index, element );
    super.add( index, element );
  }
  
  public boolean addAll( Collection<? extends E> collection )
  {
    addAllNotifiy( collection );
    return super.addAll( collection );
  }
  
  public boolean addAll( int index, Collection<? extends E> collection )
  {
    addAllNotifiy( index, collection );
    return super.addAll( index, collection );
  }
  
  public void clear()
  {
    clearNotifiy();
    super.clear();
  }
  
  public E remove( int index )
  {
    removeNotifiy( index );
    return super.remove( index );
  }
  
  public boolean retainAll( Collection<?> c )
  {
    retainAllNotify( c );
    return super.retainAll( c );
  }
  
  public boolean remove( Object obj )
  {
    removeNotifiy( obj );
    return super.remove( obj );
  }
  
  public E set( int index, E element )
  {
    setNotifiy( index, element );
    return super.set( index, element );
  }

  public boolean removeAll( Collection<?> collection )
  {
    removeAllNotifiy( collection );
    return super.removeAll( collection );
  }
  
  private void addNotify( E element )
  {
    if( null != listeners )
    {
      for( final EventListener<E> listener : listeners )
      {
        listener.changeEvent( Event.ADD, element );
      }
    }
  }
  
  /**
   * Same event as the single-argument form; the index is dropped, so listeners cannot tell an
   * insert from an append.
   */
  private void addNotify( int index, E element )
  {
    if( null != listeners )
    {
      for( final EventListener<E> listener : listeners )
      {
        listener.changeEvent( Event.ADD, element );
      }
    }
  }
  
  private void addAllNotifiy( Collection<? extends E> collection )
  {
    if( null != listeners )
    {
      for( final EventListener<E> listener : listeners )
      {
        listener.changeEvent( Event.ADD_ALL, collection );
      }
    }
  }
  
  /**
   * Passes the whole collection as one ADD_ALL item, again without the index.
   */
  private void addAllNotifiy( int index, Collection<? extends E> collection )
  {
    if( null != listeners )
    {
      for( final EventListener<E> listener : listeners )
      {
        listener.changeEvent( Event.ADD_ALL, collection );
      }
    }
  }
  
  /**
   * CLEAR carries a null item; a listener wanting the removed elements can read them from the list
   * during the callback, since it is not yet cleared.
   */
  private void clearNotifiy()
  {
    if( null != listeners )
    {
      for( final EventListener<E> listener : listeners )
      {
        listener.changeEvent( Event.CLEAR, null );
      }
    }
  }
  
  private void removeNotifiy( int index )
  {
    if( null != listeners )
    {
      for( final EventListener<E> listener : listeners )
      {
        // Looks the element up once per listener before super.remove runs; with listeners present,
        // a bad index throws IndexOutOfBoundsException here, before any listener is called.
        listener.changeEvent( Event.REMOVE, get( index ) );
      }
    }
  }
  
  private void removeNotifiy( Object obj )
  {
    if( null != listeners )
    {
      for( final EventListener<E> listener : listeners )
      {
        // Reported even when obj is not in the list, since super.remove has not yet looked for it.
        listener.changeEvent( Event.REMOVE, obj );
      }
    }
  }
  
  private void setNotifiy( int index, E element )
  {
    if( null != listeners )
    {
      // Each listener gets REMOVE of the current element then ADD of the new one before the next
      // listener is called; a set is not reported as a single event.
      for( final EventListener<E> listener : listeners )
      {
        listener.changeEvent( Event.REMOVE, get( index ) );
        listener.changeEvent( Event.ADD, element );
      }
    }
  }
  
  private void removeAllNotifiy( Collection<?> collection )
  {
    if( null != listeners )
    {
      for( final EventListener<E> listener : listeners )
      {
        // The argument collection is reported, not the elements actually removed.
        listener.changeEvent( Event.REMOVE_ALL, collection );
      }
    }
  }
  
  public void retainAllNotify( Collection<?> c )
  {
    if( null != listeners )
    {
      for( final EventListener<E> listener : listeners )
      {
        listener.changeEvent( Event.RETAIN, c );
      }
    }
  }
  
  /**
   * A null listener throws NullPointerException, and the same instance registered twice throws
   * RenletroRuntimeException; distinct but equal instances are allowed.
   */
  public void register( final EventListener<E> listener )
  {
    if( null == listener )
    {
      throw new NullPointerException( "Attempted to register null listener for Change Events" );
    }
    else if( null == listeners )
    {
      // The first registration only creates the list; there is nothing yet to compare against.
      listeners = new ArrayList<EventListener<E>>();
    }
    else
    { // Check for pre-existing registration BEFORE !!
      for( final EventListener<E> exists : listeners )
      {
        if( exists == listener ) // ONLY check for actual object being registered, not a matching class or meaning
        {
          throw new RenletroRuntimeException( "Attempted to register for Change Events more than once: " + listener.getClass().getName() + "::" + listener );
        }
      }
    }
    
    listeners.add( listener );
  }
  
  public void unregister( final EventListener<E> listener )
  {
    if( null != listeners )
    {
      // List.remove matches by equals and drops only the first match, whereas register rejects
      // only the identical instance, so of two equal listeners the earlier-registered one is
      // removed.
      listeners.remove( listener ); // No special case for missing or other book-keeping
    }
  }
}
