package com.renletro.utils.xml;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.css.Style;
import com.renletro.utils.data.XMLBlock;
import com.renletro.utils.io.ToString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * The default implementation of an XMLWriter used to
 * serialise data structures to XML.
 * </p>
 *
 * @see XMLWriter
 * @see ToXML
 * @see XMLReader
 * @see com.renletro.utils.data.XMLBlock
 */
public abstract class DefaultXMLWriter implements XMLWriter {

    /**
     * The log family for this Class.
     */
    private static Logger logger = LogManager.getLogger(DefaultXMLWriter.class);

    private static boolean defaultPrettyPrint;

    static {
        Configuration config = SystemContext.get().loadConfiguration(XMLWriter.class);
        defaultPrettyPrint = config.getBooleanProperty(OPTION_PRETTY_PRINT, true);
    }

    /**
     * The serializer used for outputting the XML to an OutputStream.
     */
    protected XMLSerializer pullSerializer;

    /**
     * A data to String writer for handling conversions from objects to Strings.
     */
    protected ToString objectWriter;

    /**
     * Perform a auto flush on writing. If disabled then this is
     * the responsibility of the caller.
     */
    protected boolean autoFlush = true;

    /**
     * If set to true then all write requests will be performed
     * with the data "pretty printed".
     */
    protected boolean prettyPrint = defaultPrettyPrint;

    /**
     * If not null then any attributes matching any Strings in this array will be excluded.
     */
    protected String[] skipAttributes;

    /**
     * Default constructor will allocate a new objectWriter.
     */
    protected DefaultXMLWriter() {
        objectWriter = new ToString();
    }

    /**
     * <p>
     * Individual attributes that are to be skipped.
     * </p>
     *
     * @param skipAttributes Skip all attributes listed in this.
     */
    @Override
    public void setSkipAttributes(String... skipAttributes) {
        this.skipAttributes = skipAttributes;
    }

    /**
     * @return boolean true to auto flush the stream.
     */
    @Override
    public boolean isAutoFlush() {
        return autoFlush;
    }

    @Override
    public void setAutoFlush(boolean flag) {
        this.autoFlush = flag;
    }

    /**
     * @param flag true if the serializer is to be pretty printed
     */
    @Override
    public void setPrettyPrint(boolean flag) {
        this.prettyPrint = flag;
    }

    /**
     * Write out an object and all of its members as an XML Stream to System.out
     *
     *
     * @param data The data to write as an XML Stream.
     */
    @Override
    public void write(Object data) {
        try {
            write(data, System.out);
        }
        catch (IOException ignore) {
            logger.error("Error writing to System.out", ignore);
        }
    }

    /**
     * Write out an object and all of its members as an XML Stream to a
     * byte[] array and then append this to the StringBuilder.
     * @param data The data to write as an XML Stream.
     * @param out The output buffer of XML.
     */
    @Override
    public StringBuilder write(Object data, StringBuilder out) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            write(data, stream);
            stream.flush();
            out.append(stream.toString(StandardCharsets.UTF_8));
        }
        catch (IOException ignore) {
            logger.error("Error writing to OutputStream because...", ignore);
        }
        return out;
    }

    /**
     * Write out an object and all of its members as an XML Stream.
     * @param data The data to write as an XML Stream.
     * @param out The output buffer of XML.
     */
    @Override
    public void write(Object data, OutputStream out) throws IOException {
        try {
            this.pullSerializer = new XMLSerializer(out);

            if (this.prettyPrint) {
                pullSerializer.setPrettyPrint(true);
            }

            pullSerializer.setSkipAttributes(skipAttributes);
            write(data, pullSerializer);
        }
        catch (IllegalArgumentException fatal) {
            logger.fatal("IllegalArgumentException occurred during serialization [" + getClass().getName() + "] is not using the XMLPull Serializer correctly", fatal);
            throw new RenletroRuntimeException(fatal);
        }
        catch (IllegalStateException fatal) {
            logger.fatal("IllegalStateException occurred during serialization [" + getClass().getName() + "] is not using the XMLPull Serializer correctly", fatal);
            throw new RenletroRuntimeException(fatal);
        }
        catch (XMLStreamException fatal) {
            logger.fatal("IllegalStateException occurred during serialization [" + getClass().getName() + "] is not using the XMLPull Serializer correctly", fatal);
            throw new RenletroRuntimeException(fatal);
        }
    }

    /**
     * Write out an object and all of its members as an XML Stream.
     * @param data The data to write as an XML Stream.
     * @param out The output buffer of XML.
     * @param encoding The String encoding to use in the Stream.
     * @throws IOException is writing the Stream failed.
     */
    @Override
    public void write(Object data, OutputStream out, String encoding) throws IOException {
        try {
            this.pullSerializer = new XMLSerializer(out, encoding);

            if (this.prettyPrint) {
                pullSerializer.setPrettyPrint(true);
            }

            pullSerializer.setSkipAttributes(skipAttributes);
            write(data, getSerializer());
        }
        catch (IllegalArgumentException fatal) {
            logger.fatal("IllegalArgumentException occurred during serialization [" + getClass().getName() + "] is not using the XMLPull Serializer correctly", fatal);
            throw new RenletroRuntimeException(fatal);
        }
        catch (IllegalStateException fatal) {
            logger.fatal("IllegalStateException occurred during serialization [" + getClass().getName() + "] is not using the XMLPull Serializer correctly", fatal);
            throw new RenletroRuntimeException(fatal);
        }
        catch (XMLStreamException fatal) {
            logger.fatal("IllegalStateException occurred during serialization [" + getClass().getName() + "] is not using the XMLPull Serializer correctly", fatal);
            throw new RenletroRuntimeException(fatal);
        }
    }

    /**
     * Write out an object and all of its members as an XML Stream.
     * @param data The data to write as an XML Stream.
     * @param writer The output buffer of XML.
     * @throws IOException is writing the Stream failed.
     * @throws XMLStreamException
     */
    @Override
    public void write(Object data, Writer writer) throws IOException, XMLStreamException {
        try {
            this.pullSerializer = new XMLSerializer(writer);

            if (this.prettyPrint) {
                pullSerializer.setPrettyPrint(true);
            }

            pullSerializer.setSkipAttributes(skipAttributes);
            write(data, getSerializer());
        }
        catch (IllegalArgumentException fatal) {
            logger.fatal("IllegalArgumentException occurred during serialization [" + getClass().getName() + "] is not using the XMLPull Serializer correctly", fatal);
            throw new RenletroRuntimeException(fatal);
        }
        catch (IllegalStateException fatal) {
            logger.fatal("IllegalStateException occurred during serialization [" + getClass().getName() + "] is not using the XMLPull Serializer correctly", fatal);
            throw new RenletroRuntimeException(fatal);
        }
    }

    /**
     * @return the XMLSerializer
     */
    @Override
    public XMLSerializer getSerializer() {
        return pullSerializer;
    }

    @Override
    public boolean isPrettyPrint() {
        return prettyPrint;
    }

    /**
     * Names starting with '#' are not written.
     *
     * @param pull The serializer
     * @param attributeName An attribute name.
     * @param attributeValue The attribute value, null is written as empty.
     */
    public void attribute(XMLSerializer pull, String attributeName, String attributeValue) throws IOException, XMLStreamException {
        if (null == attributeName || 0 == attributeName.length()) {
            return;
        }

        if ('#' == attributeName.charAt(0)) {
            return;
        }

        pull.attribute(attributeName, null != attributeValue ? attributeValue : "");
    }

    /**
     * @param pull The serializer.
     * @param nameValue A single attribute value.
     */
    public void attribute(XMLSerializer pull, Property<?> nameValue) throws IOException, XMLStreamException {
        if (null == nameValue) {
            return;
        }

        attribute(pull, nameValue.getName(), nameValue.getStringValue());
    }

    /**
     * @param pull The serializer.
     * @param attributeValues An array of attribute values to process.
     */
    public void attribute(XMLSerializer pull, Property<?>[] attributeValues) throws IOException, XMLStreamException {
        for (Property<?> next : attributeValues) {
            if (null != next) {
                attribute(pull, next.getName(), next.getStringValue());
            }
        }
    }

    /**
     * @param pull The serializer.
     * @param attributeValues A collection of attribute values.
     */
    public void attribute(XMLSerializer pull, Collection<Property<?>> attributeValues) throws IOException, XMLStreamException {
        for (Property<?> next : attributeValues) {
            if (null != next) {
                attribute(pull, next.getName(), next.getStringValue());
            }
        }
    }

    /**
     * @param data The object to test.
     * @return boolean true if the object is simple to represent (ie, Integer, Long, Double, etc)
     */
    public static boolean isSimpleType(Object data) {

        if (data instanceof Integer) {
            return true;
        }

        if (data instanceof Long) {
            return true;
        }

        if (data instanceof Double) {
            return true;
        }

        if (data instanceof Boolean) {
            return true;
        }

        if (data instanceof Float) {
            return true;
        }

        if (data instanceof Byte) {
            return true;
        }

        if (data instanceof Character) {
            return true;
        }

        return false;
    }

    /**
     * <p>
     * Write out the data object. This is either child XML serialisable data or
     * will be converted to a String by the Java String Writer.
     * </p>
     *
     * @param data The object to output.
     * @throws IOException if I/O fails for any reason.
     */
    protected void writeDataObject(XMLSerializer serializer, Object data) throws IOException, XMLStreamException {

        String xmlReader = null;

        if (data instanceof ToXML) {
            ToXML xmlData = (ToXML)data;

            if (null != xmlData.xmlReaderClass()) {
                xmlReader = xmlData.xmlReaderClass().getName();
            }

        }

        // If a custom XMLReader is being used then attempt to
        // write out the object to XML.
        //
        if (null != xmlReader) {
            XMLWriter delegateWriter = ((ToXML)data).createXMLWriter();
            delegateWriter.setAutoFlush(this.autoFlush);
            delegateWriter.write(data, serializer);
        } else {
            String value = objectWriter.toString(data);
            if (value != null) {
                serializer.text(value);
            }
        }

    }

    /**
     * <p>
     * Write out the attribute to identify the name of the
     * Classes which will read the data.
     * </p>
     *
     * @param data The object to output.
     * @throws IOException if I/O fails for any reason.
     */
    protected void attributeOfDataObject(XMLSerializer serializer, Object data) throws IOException, XMLStreamException {

        String xmlReader = null;

        if (data instanceof ToXML) {
            ToXML xmlData = (ToXML)data;

            if (null != xmlData.xmlReaderClass()) {
                xmlReader = xmlData.xmlReaderClass().getName();
            }

        }

        // If a custom XMLReader is being used then we need to record
        // this so the Class can identify which reader has been used.
        //
        if (null != xmlReader) {
            attribute(serializer, "xml.parser", xmlReader);
        } else if (data.getClass().isArray()) {
            attribute(serializer, "java.class", String[].class.getName());
        } else if (data instanceof Class<?>) {
            attribute(serializer, "java.class", Class.class.getName());
        } else if (data instanceof Time) {
            attribute(serializer, "java.class", Time.class.getName());
        } else if (data instanceof Date) {
            attribute(serializer, "java.class", Date.class.getName());
        } else if (data instanceof Collection<?>) {
            attribute(serializer, "java.class", Collection.class.getName());
        } else if (data instanceof Map<?,?>) {
            attribute(serializer, "java.class", Map.class.getName());
        } else if (data instanceof CharSequence) {
            attribute(serializer, "java.class", String.class.getName());
        } else if (isSimpleType(data)) {
            attribute(serializer, "java.class", data.getClass().getName());
        } else if (data instanceof XMLBlock) {
            attribute(serializer, "java.class", XMLBlock.class.getName());
        } else if (data instanceof Style) {
            attribute(serializer, "java.class", Style.class.getName());
        } else {
            attribute(serializer, "java.class", String.class.getName());
        }

    }

    /**
     * <p>
     * Write out the attribute to identify the name of the
     * Classes which will read the data.
     * </p>
     *
     * @param type The Class of the object to output.
     * @throws IOException if I/O fails for any reason.
     */
    protected void attributeOfClassPrototype(XMLSerializer serializer, Class<?> type) throws IOException, XMLStreamException {

        if (null != type) {

            // If a custom XMLReader is being used then we need to record
            // this so the Class can identify which reader has been used.
            //
            if (XMLReader.class.isAssignableFrom(type)) {
                attribute(serializer, "xml.parser", type.getName());
            } else if (type.isArray()) {
                attribute(serializer, "java.class", String[].class.getName());
            } else {
                attribute(serializer, "java.class", type.getName());
            }
        }

    }

    /**
     * @return Returns the objectWriter.
     */
    public ToString getStringWriter() {
        return objectWriter;
    }

    /**
     * @param stringWriter The objectWriter to set.
     */
    public DefaultXMLWriter setStringWriter(ToString stringWriter) {
        this.objectWriter = stringWriter;
        return this;
    }

    /**
     * <p>
     * Force any data in the pipeline to be flushed.
     * </p>
     *
     * @throws IOException If writing failed.
     * @throws XMLStreamException If serialization failed.
     */
    @Override
    public void flush() throws IOException, XMLStreamException {

        if (null != pullSerializer) {
            pullSerializer.flush();
        }
    }
}
