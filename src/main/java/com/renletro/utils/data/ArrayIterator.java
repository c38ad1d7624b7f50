/*
 * Iterates any array by reflection, boxing primitive elements; a non-array argument is wrapped in
 * a one-element Object array and returned once.
 */
package com.renletro.utils.data;

import java.lang.reflect.Array;
import java.util.Iterator;

@SuppressWarnings({"unchecked"})
public class ArrayIterator<T> implements Iterator<T>
{
  private Object array;
  private int index = 0;
  private int size = 0;

  public ArrayIterator( final Object unknown )
    throws ClassCastException, IndexOutOfBoundsException, NullPointerException
  {
    // A null argument throws NullPointerException here.
    if( !unknown.getClass().isArray() )
    { 
      final Object[] tmp = new Object[1];
      tmp[0] = unknown;
      this.array = tmp;
    }
    else
    {
      this.array = unknown;
    }
    size = Array.getLength( array );
    if( hasNext() )
    { 
      Array.get( array, 0 ); 
    }
  }

  public boolean hasNext()
  {
    return index < size;
  }

  public T next()
  {
    return (T) Array.get( array, index++ ); 
  }

  public void remove()
  {
    // Nulls the last returned slot; size and later positions are unchanged.
    Array.set( array, index - 1, null ); 
  }
}
