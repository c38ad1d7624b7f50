package com.renletro.utils.xml;

import com.renletro.utils.Property;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Generic support for writing XML representations of Property objects. Can be driven in two modes - compact (this is
 * where the name and description are written out as attributes and the value is written out as just an attribute) and
 * full (where all parameters are written out as separate tags and the value may have a xml.parser attribute which will
 * be used to driven a ProxyWriter)
 *
 */
public class PropertyWriter extends DefaultXMLWriter {

    public static final String NAME_ELEMENT = "name";
    public static final String VALUE_ELEMENT = "value";
    public static final String DESCRIPTION_ATTR = "description";

    private boolean compactFormat = false;

    /**
     * Property compact format means that the output represents a Property as:<br>
     * <code>
     * &lt;property name="name" value="value" description="description" /&gt;
     * </code> when set to true instead of:
     * <code>&lt;property description="description"&gt;<br>
     * &lt;name&gt;name&lt;/name&gt;<br>
     * &lt;value&gt;value&lt;/value&gt;<br>
     * &lt;/property&gt;</code> <li>default is false</li>
     *
     * @return boolean
     */
    public boolean isCompactFormat() {
        return this.compactFormat;
    }

    /**
     * Property compact format means that the output represents a Property as:<br>
     * <code>
     * &lt;property name="name" value="value" description="description" /&gt;
     * </code> when set to true instead of:
     * <code>&lt;property description="description"&gt;<br>
     * &lt;name&gt;name&lt;/name&gt;<br>
     * &lt;value&gt;value&lt;/value&gt;<br>
     * &lt;/property&gt;</code> <li>default is false</li>
     *
     * @param compactFormat boolean flag for representation<br>
     *            <code>true</code> will write out the XML as <code>
     * &lt;property name="name" value="value" description="description" /&gt;
     * </code><br>
     *            <code>false</code> will write out the XML as<br>
     *            <code>
     * &lt;property description="description"&gt;
     * &lt;name&gt;name&lt;/name&gt;
     * &lt;value&gt;value&lt;/value&gt;
     * &lt;/property&gt;
     * </code> <li>default is false</li>
     * @return this PropertyWriter
     */
    public PropertyWriter setCompactFormat(boolean compactFormat) {
        this.compactFormat = compactFormat;
        return this;
    }

    /*
     * Internal convenience method to write out the Property in the non-compact format
     */
    protected void writeAsBody(Property<?> property, XMLSerializer serializer) throws IOException, XMLStreamException {
        if (hasContent(property)) {
            // form: <name>property name</name>
            serializer.startTag(NAME_ELEMENT);
            serializer.text(property.getName());
            serializer.endTag();
            // form: <value>property value</value>
            if (null != property.getValue()) {
                serializer.startTag(VALUE_ELEMENT);
                writeDataObject(serializer, property.getValue());
                serializer.endTag();
            }
        }
    }

    /*
     * Test for content in mandatory fields
     */
    protected boolean hasContent(Property<?> property) {
        if (null != property && null != property.getName() && 0 != property.getName().length()) {
            return true;
        }
        return false;
    }

    @Override
    public void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException {
        Property<?> cast = (Property<?>) data;
        serializer.startTag(cast.xmlName());
        // each of these parts is optional
        if (null != cast.getValue()) {
            attributeOfDataObject(serializer, cast.getValue());
        }
        if (null != cast.getDescription() && 0 != cast.getDescription().length()) {
            attribute(serializer, DESCRIPTION_ATTR, cast.getDescription());
        }

        if (!outputCompactFormat(cast)) {
            /*
             * body and other methods do containment tests, when content is missing, the entire element should be omitted
             */
            writeAsBody(cast, serializer);
        } else {
            writeAsAttributes(cast, serializer);
        }

        serializer.endTag();

        if (autoFlush) {
            serializer.flush();
        }
    }

    /*
     * This method determines whether the output of this Property should use the compact format or not.
     */
    public boolean outputCompactFormat(Property<?> property) {
        /*
         * When compact is set to true output a Property in the form: <property name="Name" value="Value" description="Description"
         * /> Value is produced by the objectWriter, Name is retrieved from getName() and Description is retrieved from
         * getDescription()
         */
        if (this.compactFormat && null != property.getValue() && !(property.getValue() instanceof ToXML)) {
            return true;
        }
        return false;

    }

    /*
     * Internal convenience method to write out the Property in the compact format
     */
    private void writeAsAttributes(Property<?> property, XMLSerializer serializer) throws IOException, XMLStreamException {
        if (null != property.getName() && 0 != property.getName().length()) {
            attribute(serializer, "name", property.getName());
        }
        if (null != property.getValue()) {
            String value = objectWriter.toString(property.getValue());
            if (null != value) {
                attribute(serializer, "value", value);
            }
        }
    }
}
