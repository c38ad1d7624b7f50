package com.renletro.utils;

import com.renletro.utils.data.mime.json.SimpleJsonPropertyMarshaler;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.xml.PropertyBagWriter;
import com.renletro.utils.xml.PropertySetReader;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class PropertySet implements Set<Property<?>>, Serializable, ToXML, ToJSON {

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** Name to use when serializing this object to XML. */
    public static String XML_NAME = "properties";

    /**
     * Transient data - transient members start with a hash.
     */
    public static final char TRANSIENT='#';

    /** Helper to make a name of a property transient 
     * @param name property name
     * @return the name prefixed with the transient marker
     */
    public static String makeTransient(String name) {
        // For example, "foo" becomes "#foo".
        return TRANSIENT + name;
    }
    
    /** An iterator when the underlying collection is empty. */
    private static Iterator<Property<?>> EMPTY_ITERATOR = new EmptyIterator();

	// Storage for the PropertySet, which is currently a map
    // Using a map means key will be unique.
    private Map<String, Property<?>> storage;

    /**
     * Get some property from a collection.
     *
     * @param source    properties to search
     * @param propertyName property name
     *
     * @return matching property, or null if there isn't one.
     */
    public static Property<?> get(Iterable<Property<?>> source, final String propertyName) {
        if (source == null) {
            return null;
        }

        Property<?> found = null;
        for (Property<?> property : source) {
            // The first property with a matching name wins. A null propertyName throws
            // NullPointerException here when the source is not empty.
            if (propertyName.equals(property.getName())) {
                found = property;
                break;
            }
        }
        return found;
    }

    /**
     * Get some property from a collection.
     *
     * @param source    properties to search
     * @param propertyName property name
     *
     * @return matching property, or null if there isn't one.
     */
    public static Property<?> get(PropertySet source, final String propertyName) {
        if (source == null) {
            return null;
        }
        return source.get(propertyName);
    }

    /**
     * Get some property from a collection.
     *
     * @param source    properties to search
     * @param propertyName property name
     *
     * @return matching property, or null if there isn't one.
     */
    public static Property<?> get(Collection<Property<?>> source, final String propertyName) {
        if (source == null) {
            return null;
        }

        Property<?> found = null;
        // A PropertySet is searched by map lookup instead of a linear scan. Callers holding a
        // PropertySet-typed reference reach get(PropertySet) instead.
        if (! PropertySet.class.isInstance(source)) {
            for (Iterator iter = source.iterator(); iter.hasNext();) {
                Property<?> property = (Property<?>)iter.next();
                if (propertyName.equals(property.getName())) {
                    found = property;
                    break;
                }
            }
        } else {
            found = ((PropertySet)source).get(propertyName);
        }
        return found;
    }

    /**
     * Default constructor, no properties initialized.
     */
    public PropertySet() {
    }

    /**
     * Construct a PropertySet backed directly by the given map.
     *
     * @param source map of names to properties, used as the storage map
     */
    public PropertySet(final Map<String, Property<?>> source) {
        // The caller's map becomes the storage itself, so later changes made through either side
        // are shared.
        this.storage = source;
    }

    /**
     * Construct a PropertySet adding the values to the storage map.
     *
     * @param toCopy iterable collection of properties
     */
    public PropertySet(final Iterable<Property<?>> toCopy) {
        // Goes through add(Property) for each element, so transient names are kept and a null
        // element throws NullPointerException.
        this.addAll(toCopy);
    }

    /**
     * Construct a PropertySet adding the values to the storage map.
     *
     * @param toAdd properties to add
     */
    public PropertySet(final Property<?>... toAdd) {
        this.addAll(toAdd);
    }

    /** Constructor for use with the PropertySet itself. */
    public PropertySet (final PropertySet toAdd) {
        // The Map overload is chosen here, so each stored Property is re-added by its name. A
        // source with no storage leaves this set empty.
        this.addAll(toAdd.storage);
    }
    
    /* (non-Javadoc)
     * @see com.renletro.utils.json.ToJSON#createMarshaller()
     */
    @Override
    public JsonMarshaler createMarshaller() {
        return new SimpleJsonPropertyMarshaler();
    }

    /**
     * Gets the value for a given property, if the name is a key in this container.
     *
     * @param name from which to get the value
     * @param type of the property value
     *
     * @return null if no name exists for the given Property name, or the value if entry exists.
     */
    public <T> T getValue(final Enum<?> name, final Class<T> type) {
    	if (null != name) {
    		return getValue(name.name(), type);
    	}
    	return null;
    }
    /**
     * Gets the value for a given property, if the name is a key in this container.
     *
     * @param name from which to get the value
     * @param type of the property value
     *
     * @return null if no name exists for the given Property name, or the value if entry exists.
     */
    public <T> T getValue(final String name, final Class<T> type) {
        if (null != storage) {
            Property<?> found = storage.get(name);
            if (null != found && null != found.getValue()) {
                // Cast directly only when the value is an instance of the requested type.
                // Any other type is handed to Property.constructFromValue.
                if (type.isInstance(found.getValue())) {
                    return type.cast(found.getValue());
                } else {
                    return Property.constructFromValue(type, found);
                }
            }
        }
        return null;
    }

    /**
     * Gets the property by name, if it exists, from this container.
     *
     * @param name from which to get the value
     *
     * @return null if no name exists for the given Property name, or the Property if entry exists.
     */
    public Property<?> get(final Enum<?> name) {
    	if (null != name) {
    		return get(name.name());
    	}
    	return null;
    }
    
    /**
     * Gets the property by name, if it exists, from this container.
     *
     * @param name from which to get the value
     *
     * @return null if no name exists for the given Property name, or the Property if entry exists.
     */
    public Property<?> get(final String name) {
        if (null == storage)
            return null;
        return storage.get(name);
    }

    /**
     * Adds a property to the container to the storage map, with the value and Format.
     *
     * @param name of the property
     * @param value of the property
     * @param formatter formats the property value
     * @return true if added
     */
    public <T> boolean add(final String name, final T value, final Format formatter) {
        // Empty names are rejected along with null, both as NullPointerException.
        if (null == name || name.length() == 0) {
            throw new NullPointerException("PropertySet does not support nulls");
        }
        // Any change must reset the cached hash, so each mutator writes the Integer.MIN_VALUE
        // sentinel before touching storage.
        hash = Integer.MIN_VALUE;
        final Property<T> newEntry = new Property<T>(name, value, formatter);
        return add(newEntry);
    }

    /**
     * Adds a property to the container to the storage map.
     *
     * @param name of the property
     * @param value of the property
     * @return true if added
     */
    public <T> boolean add(final Enum<?> name, final T value) {
    	if (null == name) {
    		throw new NullPointerException("PropertySet does not support nulls");
    	}
    	return add(name.name(), value);
    }
    
    /**
     * Adds a property to the container to the storage map.
     *
     * @param name of the property
     * @param value of the property
     * @return true if added
     */
    public <T> boolean add(final String name, final T value) {
        if (null == name || name.length() == 0) {
            throw new NullPointerException("PropertySet does not support nulls");
        }
        hash = Integer.MIN_VALUE;
        final Property<T> newEntry = new Property<T>(name, value);
        return add(newEntry);
    }

    /**
     * Adds a property, replacing any existing property with the same name.
     *
     * @param e property to add
     *
     * @return true if the number of properties grew.
     */
    public boolean add(final Property<?> e) {
        if (null == e) {
            throw new NullPointerException("PropertySet does not support nulls");
        }

        hash = Integer.MIN_VALUE;
        // Storage is created lazily, and null storage is treated as empty by every reader.
        if (null == storage) {
            storage = new HashMap<String, Property<?>>();
        }
        int start = storage.size();
        storage.put(e.getName(), e);
        // Replacing an existing name keeps the size unchanged, so this returns false even though
        // the stored property was swapped.
        return 0 < (storage.size() - start);
    }

    /**
     * Add all properties to our property set. Will ignore transient properties.
     *
     * @param c properties to add
     *
     * @return true if all supplied properties were added.
     */
    public boolean addAll(final Collection<? extends Property<?>> c) {
        if (null == c || c.isEmpty()) {
            return false;
        }

        hash = Integer.MIN_VALUE;
        if (null == storage) {
            // Sized about a third above the element count to limit rehashing while filling. For
            // example, 30 properties ask for a capacity of 40.
            storage = new HashMap<String, Property<?>>(c.size() + (c.size() / 3));
        }
        int start = storage.size();
        for (Property<?> property : c) {
            // Names starting with the transient marker are dropped here only. The array, map and
            // Iterable overloads store them. An empty name throws StringIndexOutOfBoundsException
            // at charAt(0).
            if (TRANSIENT == property.getName().charAt(0) ) {
                // do not include transient objects
            } else {
                storage.put(property.getName(), property);
            }
        }
        // True only when every supplied property created a new name. A replaced name or a skipped
        // transient property makes the result false even though the set changed.
        return c.size() == (storage.size() - start);
    }

    /**
     * Add an array of properties to our property set.
     *
     * @param c properties to add
     *
     * @return true if all supplied properties were added.
     */
    public boolean addAll(final Property<?>[] c) {
        if (null == c || c.length == 0) {
            return false;
        }
        hash = Integer.MIN_VALUE;
        if (null == storage) {
            storage = new HashMap<String, Property<?>>(c.length + (c.length / 3));
        }
        int start = storage.size();
        for (Property<?> property : c) {
            storage.put(property.getName(), property);
        }
        return c.length == (storage.size() - start);
    }

    /**
     * Add all entries in the given map to our property set.
     * The entries in the map will be converted to properties. If a name maps to a Property,
     * that Property is added as it is.
     *
     * @param map entries to add
     *
     * @return true if any property was added.
     */
    public boolean addAll(final Map<String, ?> map) {
        if (null == map || map.isEmpty())
            return false;

        boolean changed = false;

        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Null keys are skipped, not rejected.
            if (null != entry.getKey()) {
                // A Property value is stored under its own name, not under the map key.
                if (entry.getValue() instanceof Property) {
                    changed |= add((Property)entry.getValue());
                } else {
                    changed |= add(entry.getKey(), entry.getValue());
                }
            }
        }
        return changed;
    }

    /**
     * Add all properties to our property set.
     *
     * @param c properties to add
     *
     * @return true if any property was added.
     */
    public boolean addAll(final Iterable<? extends Property<?>> c) {
        if (null == c)
            return false;

        // Each add also resets the hash. This reset covers an Iterable with no elements.
        hash = Integer.MIN_VALUE;
        boolean changed = false;
        for (Property<?> p : c) {
            changed |= add(p);
        }
        return changed;
    }

    /**
     * Reset this container state. Clear storage.
     */
    public void clear() {
        hash = Integer.MIN_VALUE;
        if (null != storage) {
            storage.clear();
        }
    }

    /**
     * Container checks to see if we have an entry by the given name.
     *
     * @param o Property or string name to test container for.
     *
     * @return true if we have a link for the given name, false otherwise. If a single string
     * is given, this is equivalent to as if contains(get(o));
     */
    public boolean contains(final Object o) {
        if ( null == storage)
            return false;
        // Properties match by name only, so a property with the same name but a different value
        // still counts as contained.
        if (o instanceof Property)
            return storage.containsKey(((Property)o).getName());
        // Any other object is matched by its toString(), and a null argument throws
        // NullPointerException.
        return storage.containsKey(o.toString());
    }

    /**
     * Tests whether every given property or name is present.
     * {@inheritDoc}
     */
    public boolean containsAll(final Collection<?> c) {
        // With no storage this returns false even for an empty collection.
        if (null == storage)
            return false;
        boolean result = true;
        for (Object object : c) {
            result &= contains(object);
            if ( ! result )
                break;
        }
        return result;
    }

    /**
     * Tests whether every given property is present.
     */
    public boolean containsAll(final Property<?>[] c) {
        if (null == storage)
            return false;
        boolean result = true;
        for (Object object : c) {
            result &= contains(object);
            if ( ! result )
                break;
        }
        return result;
    }

    /**
     * Tests whether every given name is present.
     */
    public boolean containsAll(final String[] c) {
        if (null == storage)
            return false;
        boolean result = true;
        for (Object object : c) {
            result &= contains(object);
            if ( ! result )
                break;
        }
        return result;
    }

    /**
     * Test for empty.
     *
     * @return true if no properties in set.
     */
    public boolean isEmpty() {
        if (null == storage)
            return true;
        return storage.isEmpty();
    }
    
    /**
     * Return a defined iterator - never returns null.
     */
    @SuppressWarnings("unchecked")
    public Iterator<Property<?>> iterator() {
        if (null == storage) {
            // One shared stateless iterator serves all empty sets. It never yields an element.
            return EMPTY_ITERATOR;
        }
        // Removal through this iterator goes straight to the backing map values.
        final Iterator<Property<?>> iter = storage.values().iterator();
        return new Iterator<Property<?>>() {
            public boolean hasNext() {
                return iter.hasNext();
            }
            public Property<?> next() {
                return iter.next();
            }
            public void remove() {
                hash = Integer.MIN_VALUE;
                iter.remove();
            }
        };
    }

    /**
     * Remove an object from the list.
     *
     * @param o property
     * {@inheritDoc}
     */
    public boolean remove(final Object o) {
        hash = Integer.MIN_VALUE;
        if ( null == storage)
            return false;
        if (o instanceof Property) 
            return null != storage.remove(((Property)o).getName());
        else if (o instanceof Enum)
        	return null != storage.remove(((Enum)o).name());
        return null != storage.remove(o.toString());
    }

    /**
     * Remove multiple objects from the list.
     * {@inheritDoc}
     */
    public boolean removeAll(final Collection<?> c) {
        hash = Integer.MIN_VALUE;
        if (null == storage)
            return false;
        int start = storage.size();
        if ( ! c.isEmpty() ) {
            for (Object object : c) {
                if (object instanceof Property) {
                    storage.remove(((Property)object).getName());
                } else {
                    // Non-Property objects, enums included, are matched by toString() here.
                    storage.remove(object.toString());
                }
            }
        }
        return start != storage.size();
    }

    /**
     * Removes the given properties by name.
     */
    public boolean removeAll(final Property<?>[] c) {
        hash = Integer.MIN_VALUE;
        if (null == storage)
            return false;
        int start = storage.size();
        if ( 0 != c.length ) {
            for (Property<?> p : c) {
                storage.remove(p.getName());
            }
        }
        return start != storage.size();
    }

    /**
     * Removes the properties with the given names.
     */
    public boolean removeAll(final String[] c) {
        hash = Integer.MIN_VALUE;
        if ( null == storage)
            return false;
        int start = storage.size();
        if ( 0 != c.length ) {
            for (String name : c) {
                storage.remove(name);
            }
        }
        return start != storage.size();
    }

    /**
     * Ensure the property set contains only the properties named in the given collection.
     * An empty collection clears this set.
     *
     * @param c properties or names to retain
     * @return true if this set was changed
     */
    @SuppressWarnings("unchecked")
    public boolean retainAll(final Collection<?> c) {
        hash = Integer.MIN_VALUE;
        if ( null == storage)
            return false;
        int start = storage.size();
        // An empty collection retains nothing, so every property is removed.
        if ( c.isEmpty() ) {
            storage.clear();
        } else {
            Collection<String> keys = new HashSet<String>();
            for (Object object : c) {
                if (object instanceof Property) {
                    keys.add(((Property)object).getName());
                } else {
                    keys.add(object.toString());
                }
            }
            // The keys are copied to an array first, so removing entries does not disturb
            // iteration over the live key set.
            Object[] existingKeys = storage.keySet().toArray();
            for (Object exsiting : existingKeys) {
                // Elements of c that are not Property are compared by toString(), so names and
                // properties can be mixed.
                if ( ! keys.contains(exsiting) ) {
                    storage.remove(exsiting);
                }
            }
        }
        return start != storage.size();
    }
    
    /**
     * Return the number of properties defined.
     * {@inheritDoc}
     */
    public int size() {
        if (null == storage) {
            return 0;
        }
        return storage.size(); 
    }

    /**
     * Return the array of objects.
     */
    public Object[] toArray() {
        if (null == storage) {
            return new Object[0];
        }
        return storage.values().toArray();
    }

    /**
     * Give the container the array to populate.
     */
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
        // With no storage the given array is returned unchanged, so its contents are not cleared.
        if (null == storage) {
            return a;
        }
        return storage.values().toArray(a);
    }

    /**
     * Derive a new map object from this set - with String keys
     * and undetermined values. The map will not be linked in any
     * way to this set.
     * 
     * @return map of property names to values
     */
    public Map<String, ?> toMap() {
        if ( null == storage) {
            // This empty map is immutable, unlike the HashMap copy returned when properties exist.
            return Collections.emptyMap();
        }
        Map<String, Object> copy = new HashMap<String, Object>(size() + (size() / 3));
        for (Iterator<Property<?>> iter = storage.values().iterator(); iter.hasNext();) {
            Property<?> entry = iter.next();
            // Properties without a name are left out of the map.
            if (null == entry.getName()) {
                continue;
            }
            copy.put(entry.getName(), entry.getValue());
        }
        return copy;
    }

    /**
     * Equals interface if every property equals every other we're good.
     */
    @Override
    public boolean equals(final Object obj) {
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        if (obj instanceof PropertySet) {
            PropertySet test = (PropertySet)obj;
            // Sizes are compared first. Since names are unique, matching each of the other set's
            // properties by name and equality then covers every entry.
            if (test.size() == this.size()) {
                for (Property<?> property : test) {
                    if (! property.equals(get(property.getName())) ) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Cached hash code, the exclusive OR of each element's hash.
     * Integer.MIN_VALUE means it has not been computed yet.
     */
    private int hash = Integer.MIN_VALUE;

    public int hashCode() {
        // Integer.MIN_VALUE marks "not computed". The XOR fold starts from that sentinel, so the
        // result is the XOR of the element hashes with the sign bit flipped. If the fold itself
        // lands on Integer.MIN_VALUE, it is simply recomputed on each call.
        if (hash == Integer.MIN_VALUE) {
            if ((null != storage) && ! storage.isEmpty() ) {
                // XOR does not depend on order, so HashMap iteration order does not affect the
                // result.
                for (Property<?> p : storage.values()) {
                    hash ^= p.hashCode();
                }
            } else {
                // An empty set always hashes to zero.
                hash = 0;
            }
        }
        return hash;
    }

    /**
     * Return a not-quite-a-map string.
     * {@inheritDoc}
     */
    public String toString() {
        if (null == storage)
            return "property-set{}";
        // Reserves about 16 characters per property, plus one slot for the surrounding text.
        StringBuilder builder = new StringBuilder(16 * (storage.size() + 1));
        builder.append("property-set{");
        for (Iterator<Property<?>> iter = storage.values().iterator(); iter.hasNext();) {
            builder.append(iter.next());
            if (iter.hasNext()) {
                builder.append(',');
            }
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Returns a new list holding the properties of this set.
     */
    public List<Property<?>> toList () {
        if (null == storage)
            return new ArrayList<Property<?>>();
        return new ArrayList<Property<?>>(storage.values());
    }

    /**
     * @return an unmodifiable view of the property names
     */
    public Set<String> listNames() {
        if (null == storage) {
            return Collections.emptySet();
        }
        // The view is read-only but live, so later adds and removes show through it.
        return Collections.unmodifiableSet(storage.keySet());
    }

    /**
     * An iterator over no elements.
     */
    static final class EmptyIterator implements Iterator<Property<?>> {
        public boolean hasNext() {
            return false;
        }
        public Property<?> next() {
            throw new NoSuchElementException("Collection is empty!");
        }
        public void remove() {
            throw new IllegalStateException("Collection is empty!");
        }
    }

	/* (non-Javadoc)
	 * @see com.renletro.utils.xml.ToXML#createXMLWriter()
	 */
	@Override
	public XMLWriter createXMLWriter() {
		return new PropertyBagWriter();
	}

	/* (non-Javadoc)
	 * @see com.renletro.utils.xml.ToXML#toXML()
	 */
	@Override
	public String toXML() {
		// The 512-character buffer is only a starting size and grows as the writer appends.
		return createXMLWriter().write(this, new StringBuilder(512)).toString();
	}

	/* (non-Javadoc)
	 * @see com.renletro.utils.xml.ToXML#toXML(com.renletro.utils.xml.XMLSerializer)
	 */
	@Override
	public void toXML(XMLSerializer serializerToUse)
			throws IOException, XMLStreamException {
		createXMLWriter().write(this, serializerToUse);		
	}

	/* (non-Javadoc)
	 * @see com.renletro.utils.xml.ToXML#xmlName()
	 */
	@Override
	public String xmlName() {
		return XML_NAME;
	}

	/* (non-Javadoc)
	 * @see com.renletro.utils.xml.ToXML#xmlReaderClass()
	 */
	@Override
	public Class<? extends XMLReader<?>> xmlReaderClass() {
		return PropertySetReader.class;
	}

	/* (non-Javadoc)
	 * @see com.renletro.utils.xml.ToXML#xmlWriterClass()
	 */
	@Override
	public Class<? extends XMLWriter> xmlWriterClass() {
		return PropertyBagWriter.class;
	}


}
