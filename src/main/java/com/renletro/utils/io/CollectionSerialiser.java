package com.renletro.utils.io;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An escape based toStringWriter implementation intended to handle either generic parameterised Collections with a single
 * known value (e.g. List&lt;String&gt;) or Untyped Collections of heterogeneous types. The writer uses comma (,) as a
 * default separator between elements, but this can be replaced (or pre-supplied in the Configuration Reader).
 */
public class CollectionSerialiser extends Serialiser {

    private static final long serialVersionUID = 1L;

    private static String OPEN = null;
    private static String CLOSE = null;
    private static String DEFAULT_DELIMITER = ",";

    static {
        Configuration config = SystemContext.get().getConfiguration(Serialiser.class);
        String[] chars = readEscapeCharacters(config.getProperty(ENCLOSE_COLLECTIONS), config.getProperty(OPEN_COLLECTIONS),
                config.getProperty(CLOSE_COLLECTIONS));
        OPEN = chars[0];
        CLOSE = chars[1];
        if (null != config.getProperty(COLLECTION_SEPARATOR)) {
            DEFAULT_DELIMITER = config.getProperty(COLLECTION_SEPARATOR);
        }
    }

    // instance data
    // -------------------------------------------------------------------------------------------

    protected Serialiser elementWriter;

    protected String delimiter;

    /**
     * This default map cannot be modified; setHandler replaces it before adding. setHandlers
     * installs the caller's map by reference.
     */
    protected Map<Class<?>, Serialiser> handlers = Collections.emptyMap();

    // initialisation
    // -------------------------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public CollectionSerialiser() {
        this.setEscape(OPEN, CLOSE);
        this.delimiter = DEFAULT_DELIMITER;
    }

    /**
     * Constructor, specifying a particular ToStringWriter to use to read/write elements in the collection.
     *
     * @param elementWriter The object to delegate to when reading and writing elements
     */
    public CollectionSerialiser(final Serialiser elementWriter) {
        this(elementWriter, DEFAULT_DELIMITER);
    }

    /**
     * Constructor, specifying a particular ToStringWriter to use to read/write elements in the collection.
     *
     * @param elementWriter The object to delegate to when reading and writing elements
     * @param delimiter     The delimiter to use between list elements when reading and writing.
     */
    public CollectionSerialiser(final Serialiser elementWriter, final String delimiter) {
        this.setEscape(OPEN, CLOSE);
        this.delimiter = delimiter;
        this.elementWriter = elementWriter;
    }

    /**
     * Set the handlers to use when attempting to read or write elements.
     * <p>
     * This method creates a link between the supplied map and this object, for any subsequent changes.
     *
     * @param handlers A map of escape implementations to use. This can be an empty map.
     */
    public CollectionSerialiser setHandlers(final Map<Class<?>, Serialiser> handlers) {
        this.handlers = handlers;
        return this;
    }

    /**
     * Override or replace an existing escape implementation to handle the given class.
     *
     * @param target  The class to perform translations for.
     * @param handler The ToStringWriter to perform serialisation and deserialisation for the target class.
     */
    public CollectionSerialiser setHandler(final Class<?> target, final Serialiser handler) {
        // An empty map is replaced instead of written to, because the default empty map is
        // immutable. This also drops the link to an empty map given to setHandlers.
        if ((null != this.handlers) && !this.handlers.isEmpty()) {
            this.handlers.remove(target);
        }
        else { // first time, reset the default implementation
            this.handlers = new HashMap<Class<?>, Serialiser>();
        }
        this.handlers.put(target, handler);
        return this;
    }

    /**
     * Get the serialiser used for the given class, from the configured handlers if there are any.
     *
     * @param target The class to locate a serialiser for.
     */
    public Serialiser getHandler(final Class<?> target) {
        if ((null != this.handlers) && !this.handlers.isEmpty()) {
            return ToString.getWriter(target, this.handlers);
        }
        return ToString.getDefaultWriter(target);
    }

    /**
     * Get the delimiter configured for this writer.
     */
    public String getDelimiter() {
        return this.delimiter;
    }

    /**
     * Set the delimiter to use in this writer
     */
    public void setDelimiter(final String delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    protected boolean isSerializable(final Object data) {
        return (data instanceof Iterable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final Object data, final Writer writer) throws IOException {

        // Writes open, each element, then close, and flushes the writer. Without an elementWriter,
        // a writer is chosen per element. With one, every element, null included, goes through it.
        Serialiser customWriter = null;
        final Iterable<?> elements = (Iterable<?>) data;
        final Iterator<?> forEach = elements.iterator();
        boolean delimit = false;

        Object next = null;
        Object previous = null;

        if (null != this.open) {
            writer.write(this.open);
        }
        while (forEach.hasNext()) {

            next = forEach.next();
            if (null == this.elementWriter) {
                // we do the class checking on a per object basis
                if (null != next) {
                    // Null elements are skipped in this mode: they write nothing and add no
                    // delimiter.
                    customWriter = this.getWriter(next, previous, customWriter);
                    // A delimiter precedes an element only when the previous written element's
                    // writer accepted it, so none trails the last element.
                    if (delimit) {
                        writer.write(this.delimiter);
                    }
                    delimit = customWriter.isSerializable(next);
                    customWriter.write(next, writer);
                }
            }
            else {
                delimit = forEach.hasNext();
                this.elementWriter.write(next, writer);
            }

            if (delimit && (null != this.elementWriter)) {
                writer.write(this.delimiter);
                delimit = false;
            }
            // After a null element, previous is null, which forces a fresh writer lookup for the
            // next element.
            previous = next;
        }

        if (null != this.close) {
            writer.write(this.close);
        }
        writer.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder write(final Object data, final StringBuilder out) {

        // Same rules as the Writer version, appending to out and returning it.
        Serialiser customWriter = null;
        final Iterable<?> elements = (Iterable<?>) data;
        final Iterator<?> forEach = elements.iterator();
        boolean delimit = false;

        Object next = null;
        Object previous = null;

        if (null != this.open) {
            out.append(this.open);
        }
        while (forEach.hasNext()) {

            next = forEach.next();
            if (null == this.elementWriter) {
                // we do the class checking on a per object basis
                if (null != next) {
                    customWriter = this.getWriter(next, previous, customWriter);
                    if (delimit) {
                        out.append(this.delimiter);
                    }
                    delimit = customWriter.isSerializable(next);
                    customWriter.write(next, out);
                }
            }
            else {
                delimit = forEach.hasNext();
                this.elementWriter.write(next, out);
            }

            if (delimit && (null != this.elementWriter)) {
                out.append(this.delimiter);
                delimit = false;
            }
            previous = next;
        }

        if (null != this.close) {
            out.append(this.close);
        }
        return out;
    }

    /**
     * Locate, or return the appropriate ToStringWriter. Favours the supplied existing object.
     *
     * @param next     The current object to locate an appropriate ToStringWriter for.
     * @param previous The previous object, if any.
     * @param existing The existing ToStringWriter, previously located.
     *                 <p>
     * @return The ToStringWriter to use when writing the current object.
     */
    protected Serialiser getWriter(final Object next, final Object previous, final Serialiser existing) {

        Serialiser handler = null;
        // The existing writer is reused while each element is of the previous element's class or a
        // subclass of it. For a list of Integers, the lookup happens once; any other class
        // triggers a new lookup.
        if ((null != existing) && (previous != null) && (previous.getClass().isAssignableFrom(next.getClass()))) {
            handler = existing;
        }
        else {
            // Handlers might be empty if we're using serialisation
            if (!this.handlers.isEmpty()) {
                // handlers is dereferenced here, so it must be non-null whenever no elementWriter
                // is set.
                handler = ToString.getWriter(next.getClass(), this.handlers);
            }
            if (null == handler) {
                handler = ToString.getDefaultWriter(next.getClass());
            }
        }
        return handler;
    }

    @Override
    protected Object read(final String string) {
        final ArrayList<Object> output = new ArrayList<Object>();
        // Every element is read with the String reader. Reading therefore yields a list of
        // whatever that reader returns, not the original element types.
        final String[] elements = Strings.split(string, this.delimiter);
        final Serialiser reader = this.getReader();

        for (final String value : elements) {
            output.add(reader.fromString(value));
        }
        return output;
    }

    /**
     * Locate the ToStringWriter we would use to read/write Strings.
     *
     * @return The ToStringWriter for the classes configured.
     */
    private Serialiser getReader() {
        // Precedence is the element writer first, then a configured handler for String, then the
        // default String writer.
        Serialiser reader = this.elementWriter;
        if (null == reader) {
            // Handlers might be empty if we're using serialisation
            if (!this.handlers.isEmpty()) {
                reader = ToString.getWriter(String.class, this.handlers);
            }
            if (null == reader) {
                reader = ToString.getDefaultWriter(String.class);
            }
        }
        return reader;
    }

    @Override
    public void setFormat(final String format) {
        super.setFormat(format);
        // Keeps the element writer's format in step with this one.
        if (null != this.elementWriter) {
            this.elementWriter.setFormat(format);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        final CollectionSerialiser copy = new CollectionSerialiser();
        copy.close = this.close;
        copy.format = this.format;
        copy.open = this.open;
        copy.delimiter = this.delimiter;

        if (null != this.elementWriter) {
            // The element writer and handlers are cloned, so changes to the copy's serialisers do
            // not reach this instance.
            copy.elementWriter = (Serialiser) this.elementWriter.clone();
        }
        if (null != this.handlers) {
            copy.handlers = new HashMap<Class<?>, Serialiser>(this.handlers.size() / 3);
            for (Map.Entry<Class<?>, Serialiser> entry : this.handlers.entrySet()) {
                copy.handlers.put(entry.getKey(), (Serialiser) entry.getValue().clone());
            }
        }
        // nullSynonyms is shared by reference, not copied.
        copy.nullSynonyms = this.nullSynonyms;
        return copy;
    }
}
