/*
 * Presents one value, fixed at construction, as a read-only java.util.List of size 1 that may hold
 * null. Every query, export and iterator reads the single final entry field, and the null-aware
 * match in contains backs indexOf, lastIndexOf, containsAll and equals. Each method that would
 * add, remove, set or clear throws UnsupportedOperationException, while removeAll and retainAll
 * return false and leave the list as it is. The iterators keep an index that starts at -1 and
 * moves to 0 after the one successful call to next.
 */
package com.renletro.utils.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * This List implementation holds exactly ONE entry. It is immutable.
 * 
 * 
 * @param <E> The entry type this List holds
 */
public class SingleEntryList<E> implements List<E> {

	/**
	 * May be null; contains and hashCode each handle that case on their own.
	 */
	private final E entry;

	public SingleEntryList(E entry) {
		this.entry = entry;
	}

	/*
	 * 
	 * 
	 * Querying
	 * 
	 * 
	 */

	public int size() {
		return 1;
	}

	public boolean isEmpty() {
		return false;
	}

	public boolean contains(Object o) {
		// A null entry matches only a null argument; a non-null entry decides with its own equals,
		// so contains(null) then rests on entry.equals(null).
		if (null != entry) {
			return entry.equals(o);
		} else {
			return null == o;
		}
	}

	public Iterator<E> iterator() {
		return new Iterator<E>() {

			// -1 means next has not been called yet; hasNext is true only in that state, so a
			// for-each loop yields the entry exactly once.
			private int idx = -1;

			@Override
			public boolean hasNext() {
				return (idx == -1);
			}

			@Override
			public E next() {
				if (idx == -1) {
					idx++;
					return entry;
				} else {
					// A second call to next ends here, as the Iterator contract asks for
					// NoSuchElementException once the elements run out.
					throw new NoSuchElementException("Iterated past end of list! "
							+ "This is an immutable list with a single entry");
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Cannot remove an entry from " + "an immutable List");

			}

		};
	}

	/*
	 * 
	 * 
	 * <END> Querying
	 * 
	 * 
	 */

	/*
	 * 
	 * 
	 * Exports
	 * 
	 * 
	 */

	public Object[] toArray() {
		return new Object[] { entry };
	}

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] a) {
		// An empty array can't hold the entry, so a one-slot array of the same runtime type is
		// made by copying; e.g. passing new String[0] gives a String[1] holding the entry.
		if (0 == a.length) {
			return Arrays.copyOf(new Object[] { entry }, 1, (Class<T[]>) a.getClass());
		} else {
			// Any array of length 1 or more is reused: only slot 0 is written, the other slots
			// keep what they held, and the same array is returned.
			a[0] = (T) entry;
			return a;
		}
	}

	/*
	 * 
	 * 
	 * <END> Exports
	 * 
	 * 
	 */

	/*
	 * 
	 * 
	 * Writes
	 * 
	 * 
	 */

	public boolean add(E e) {
		throw new UnsupportedOperationException("Cannot add an entry to an immutable List");
	}

	public boolean remove(Object o) {
		throw new UnsupportedOperationException("Cannot remove an entry from an immutable List");
	}

	public boolean containsAll(Collection<?> c) {
		// True when every element of the collection equals the entry, including an empty
		// collection.
		for (Object o : c) {
			if (!contains(o)) {
				return false;
			}
		}
		return true;
	}

	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException("Cannot add an entry to an immutable List");
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException("Cannot add an entry to an immutable List");
	}

	/**
	 * Unlike the other writes, removeAll and retainAll don't throw; they report no change and the
	 * entry stays.
	 */
	public boolean removeAll(Collection<?> c) {
		return false;
	}

	public boolean retainAll(Collection<?> c) {
		return false;
	}

	public void clear() {
		throw new UnsupportedOperationException("Cannot clear an immutable List");
	}

	/*
	 * 
	 * 
	 * <END> Writes
	 * 
	 * 
	 */

	public E get(int index) {
		// Only index 0 exists; every other value, negative ones included, throws.
		if (index != 0) {
			throw new IndexOutOfBoundsException();
		}
		return entry;
	}

	public E set(int index, E element) {
		throw new UnsupportedOperationException("Cannot add to or change an entry in an immutable List");
	}

	public void add(int index, E element) {
		throw new UnsupportedOperationException("Cannot add an entry to an immutable List");
	}

	public E remove(int index) {
		throw new UnsupportedOperationException("Cannot remove an entry from an immutable List");
	}

	public int indexOf(Object o) {
		// With one element the first and last positions coincide, so indexOf and lastIndexOf both
		// answer 0 or -1.
		if (contains(o)) {
			return 0;
		}

		return -1;
	}

	public int lastIndexOf(Object o) {
		if (contains(o)) {
			return 0;
		}
		return -1;
	}

	public ListIterator<E> listIterator() {
		return new ListIterator<E>() {

			// nextIndex is idx + 1 and previousIndex is idx: before next they are 0 and -1, after
			// it 1 and 0.
			private int idx = -1;

			@Override
			public boolean hasNext() {
				return (idx == -1);
			}

			@Override
			public E next() {
				if (idx == -1) {
					idx++;
					return entry;
				} else {
					// Running past the end here raises IndexOutOfBoundsException, not the
					// NoSuchElementException used by iterator().
					throw new IndexOutOfBoundsException("Iterated past end of list! "
							+ "This is an immutable list with a single entry");
				}
			}

			@Override
			public boolean hasPrevious() {
				// Stays false even after next has returned the entry, and previous always throws.
				return false;
			}

			@Override
			public E previous() {
				throw new IndexOutOfBoundsException("Iterated past beginning of list! "
						+ "This is an immutable list with a single entry");
			}

			@Override
			public int nextIndex() {
				return idx + 1;
			}

			@Override
			public int previousIndex() {
				return idx;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Cannot remove an entry from " + "an immutable List");
			}

			@Override
			public void set(E e) {
				throw new UnsupportedOperationException("Cannot change an entry in an " + "immutable List");
			}

			@Override
			public void add(E e) {
				throw new UnsupportedOperationException("Cannot add an entry to an " + "immutable List");
			}
		};
	}

	public ListIterator<E> listIterator(int index) {

		// Only a start of 0 is accepted; the iterator returned then behaves like the one from
		// listIterator().
		if (index != 0) {
			throw new IndexOutOfBoundsException("Cannot iterate past the first entry " + "in an immutable Single Entry List");
		}

		return new ListIterator<E>() {

			private int idx = -1;

			@Override
			public boolean hasNext() {
				return (idx == -1);
			}

			@Override
			public E next() {
				if (idx == -1) {
					idx++;
					return entry;
				} else {
					throw new IndexOutOfBoundsException("Iterated past end of list! "
							+ "This is an immutable list with a single entry");
				}
			}

			@Override
			public boolean hasPrevious() {
				return false;
			}

			@Override
			public E previous() {
				throw new IndexOutOfBoundsException("Iterated past beginning of list! "
						+ "This is an immutable list with a single entry");
			}

			@Override
			public int nextIndex() {
				return idx + 1;
			}

			@Override
			public int previousIndex() {
				return idx;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Cannot remove an entry from " + "an immutable List");
			}

			@Override
			public void set(E e) {
				throw new UnsupportedOperationException("Cannot change an entry in an " + "immutable List");
			}

			@Override
			public void add(E e) {
				throw new UnsupportedOperationException("Cannot add an entry to an " + "immutable List");
			}
		};
	}

	public List<E> subList(int fromIndex, int toIndex) {
		// A nonzero start or an end of 0 gives an empty list. Otherwise this list itself is
		// returned rather than a copy.
		if (fromIndex != 0 || toIndex == 0) {
			return Collections.emptyList();
		} else {
			return this;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof List)) {
			return false;
		}
		List<?> other = (List<?>) o;
		// Any List of size 1 whose element matches under contains is equal, whatever its class;
		// e.g. an ArrayList holding just "x" equals new SingleEntryList<>("x").
		return other.size() == 1 && contains(other.iterator().next());
	}

	@Override
	public int hashCode() {
		// This is the List contract formula 31 * 1 + hash for one element, so it agrees with other
		// lists holding one equal element; a null entry gives 31.
		return 31 + (entry == null ? 0 : entry.hashCode());
	}

}
