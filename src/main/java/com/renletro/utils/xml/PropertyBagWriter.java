package com.renletro.utils.xml;

import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

/**
 * Support for writing XML representations of PropertyBag, can also write arrays of Property and {@link HasProperties}
 * objects.
 */
public class PropertyBagWriter extends DefaultXMLWriter {

    public static final String PROPERTIES_ELEMENT = "properties";
    private String enclosingTag = PROPERTIES_ELEMENT;
    private XMLWriter delegate;

    /**
     * Creates a new instance of PropertyBagWriter.
     */
    public PropertyBagWriter() {
    }

    /**
     * Creates a new instance of PropertyBagWriter, allowing the programmer to set the element to enclose the properties in the
     * generated XML.
     *
     * @param eclosingTag Tag to enclose set of properties.
     */
    public PropertyBagWriter(String eclosingTag) {
        this.enclosingTag = eclosingTag;
    }

    @Override
    public void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException {
        if (data instanceof PropertyBag) {
            write((PropertyBag) data, serializer);
        } else if (data instanceof HasProperties) {
            write((HasProperties) data, serializer);
        } else if (data instanceof Collection<?>) {
            write((Collection<Property<?>>) data, serializer);
        } else if (null != data && data.getClass().isArray() && isPropertyArray(data)) {
            // start the parent tag!
            serializer.startTag(enclosingTag);
            for (int i = 0; i < Array.getLength(data); i++) {
                Object p = Array.get(data, i);
                // extra safety rule - there are some pretty dumb arrays out there!
                if (null != p) {
                    delegate.write(p, serializer);
                }
            }
            serializer.endTag();

            if (autoFlush) {
                serializer.flush();
            }
        }
    }

    /*
     * Determines if the data object is an array containing Property. Also determines which PropertyWriter we should use.
     */
    private boolean isPropertyArray(Object data) {
        if (0 != Array.getLength(data) && Array.get(data, 0) instanceof Property) {
            Property<?> first = (Property<?>) Array.get(data, 0);
            delegate = first.createXMLWriter();
            return (null != delegate);
        }
        return false;
    }

    public void write(PropertyBag data, XMLSerializer serializer) throws IOException, XMLStreamException {
        // attempt to lookup the writer
        if (!data.isEmpty()) {
            delegate = data.iterator().next().createXMLWriter();
        }
        // start the parent tag!
        serializer.startTag(enclosingTag);
        for (Property<?> property : data) {
            if (null == property) {
                continue;
            }
            delegate.write(property, serializer);
        }
        serializer.endTag();

        if (autoFlush) {
            serializer.flush();
        }
    }

    public void write(HasProperties data, XMLSerializer serializer) throws IOException, XMLStreamException {
        // attempt to lookup the writer
        if (!data.getProperties().isEmpty()) {
            delegate = data.getProperties().iterator().next().createXMLWriter();
        }
        // start the parent tag!
        serializer.startTag(enclosingTag);
        for (Property<?> property : data.getProperties()) {
            if (null == property) {
                continue;
            }
            delegate.write(property, serializer);
        }
        serializer.endTag();

        if (autoFlush) {
            serializer.flush();
        }
    }

    public void write(Collection<Property<?>> data, XMLSerializer serializer) throws IOException, XMLStreamException {
        // attempt to lookup the writer
        for (Property<?> first : data) {
            if (null != first) {
                delegate = first.createXMLWriter();
                break;
            }
        }
        // start the parent tag!
        serializer.startTag(enclosingTag);
        for (Property<?> property : data) {
            if (null == property) {
                continue;
            }
            delegate.write(property, serializer);
        }
        serializer.endTag();

        if (autoFlush) {
            serializer.flush();
        }
    }
}
