package com.renletro.utils.data;

import java.util.Iterator;

/**
 * <p>
 * Decorates arrays which are only resolved at runtime with an
 * <code>Iterable</code>. Useful for iterating over arrays in a for loop without
 * the intermediary step of converting the array into a <code>List</code> or
 * other <code>Iterable</code>.
 * </p>
 * <p>
 * For example, instead of:
 * </p>
 * 
 * <pre>
 * // must convert the Object to a runtime Array
 * // and copy its elements into another collection
 * Object a = // ...
 * Object[] arr = (Object[]) a;
 * List&lt;Object&gt; list = new ArrayList&lt;Object&gt;();
 * for (Object e : arr)
 *     list.add(e);
 * </pre>
 * 
 * <p>
 * Write:
 * </p>
 * 
 * <pre>
 * // the Array can be iterated over directly
 * for (Object e : new IterableArray&lt;Object&gt;(a))
 *     // ... something
 * </pre>
 * 
 * @param <T>
 *            e.g. Object for Object[]
 */
public class IterableArray<T> implements Iterable<T>
{
	/**
	 * The value is kept as a plain Object, and nothing here checks that it is an array.
	 */
	private Object anArray;
	
	/**
	 * 
	 * @param anArray the runtime-typed array
	 */
	public IterableArray(Object anArray)
	{
		this.anArray = anArray;
	}
	
	/**
	 * Each call hands the stored array to a new ArrayIterator, so one instance can feed several
	 * loops.
	 */
	@Override
	public Iterator<T> iterator()
	{
		return new ArrayIterator<T>(anArray);
	}

}
