package com.renletro.utils.xml;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.text.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * A default base implementation of an XMLReader for reading objects from XML.
 * </p>
 */
public abstract class DefaultXMLReader<T> implements XMLReader<T> {

    /**
     * The Logger for debugging.
     * @see org.apache.logging.log4j.LogManager
     */
    private static Logger logger = LogManager.getLogger(DefaultXMLReader.class);

    /**
     * <p>
     * Converts String data into objects.
     * </p>
     */
    protected ToString objectReader = new ToString();

    /**
     * <p>
     * A list of properties to use as substitutions for any
     * parameters.
     * </p>
     */
    protected Collection<? extends Property<?>> substitutionList;

    /**
     * <p>
     * Expand any values containing a <strong>{</strong> symbol.
     * That symbol indicates a parameter follows which must
     * be substituted for a value in the {@link #substitutionList}.
     * </p>
     */
    protected boolean expandParameters = false;

    /**
     * Parse the string as an input stream.
     *
     * Get the Bytes in UTF-8, the encoding the parser reads by default, and parse.
     *
     * @return T The reconstituted Object.
     * @throws IOException it failed to parse the stream.
     */
    public T parse(String in) throws XMLParserException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Reading an XML String as a byte[] for parsing into a data structure");
        }

        return parse(new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * <p>
     * Parse from a character stream.
     * </p>
     * <p>
     * Note: A Reader cannot be rewound, so this fails if
     * {@link #isRewindEnabled()} is true.
     * </p>
     */
    public T parse(Reader in) throws XMLParserException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Reading character stream for parsing into a data structure");
        }

        if (isRewindEnabled()) {
            throw new RenletroRuntimeException("Cannot rewind a Reader, use an InputStream if this feature is required");
        }

        XMLParser parser = new XMLParser(in);
        return parse(parser);
    }

    /**
     * Parse the input stream without an explicit encoding.
     *
     * To set an encoding explicitly, use the method {@code parse(InputStream, String)}
     *
     * @param in The input stream with data in it's default encoding.
     * @return T The reconstituted Object from the input stream.
     * @throws IOException if parsing fails.
     */
    public T parse(InputStream in) throws XMLParserException, IOException {
        return parse(in, null);
    }

    /**
     * Parse the input stream with the specified encoding.
     *
     * @param in The input stream with data. Parse of the input stream.
     * @param encoding The expected encoding of the input stream.
     * @return Object The reconstituted Object from the input stream.
     * @throws XMLParserException if parsing fails.
     */
    public T parse(InputStream in, String encoding) throws XMLParserException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Reading stream, specific encoding:" + encoding + ", for XML parsing into a data structure");
        }

        XMLParser parser = null;

        if (isRewindEnabled()) {
            parser = new RewindableXMLParser(in, encoding);
        }
        else {
            parser = new XMLParser(in, encoding);
        }

        // Do the parse and return the completed object.
        //
        return parse(parser);
    }

    /**
     * <p>
     * Load and parse from the location specified in the URI object.
     * </p>
     * @param in The location to parse and deserialise into a local object.
     * @return T The local object created from the deserialisation process.
     * @throws XMLParserException if parsing fails.
     */
    @Override
    public T parse(URI in) throws XMLParserException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("loading URI[" + in + "] as an XML stream");
        }

        InputStream tmpStream = in.toURL().openStream();
        T output;

        try {
            output = parse(tmpStream);
        }
        finally {

            try {
                tmpStream.close();
            }
            catch (IOException ignore) {
            }

        }

        return output;

    }

    /**
     * Copy the attributes of the current element into the collection.
     * @param parser The XMLParser holding the attributes.
     * @param update The collection to add the properties to.
     * @return Collection the updated collection.
     */
    protected Collection<Property<?>> copyProperties(XMLParser parser, Collection<Property<?>> update) {

        int propertyCount = parser.getAttributeCount();
        for (int i = 0; i < propertyCount; i++) {
            update.add(new Property<String>(parser.getAttributeName(i), readStringValue(parser.getAttributeValue(i))));
        }

        return update;
    }

    /**
     * Copy the properties from an XMLParser stream (properties).
     *
     * @param parser The XMLParser holding the data to update
     *               the PropertySet with.
     * @param update The PropertySet object with properties to
     *               update.
     * @return PropertySet the updated properties.
     */
    protected PropertySet copyProperties(XMLParser parser, PropertySet update) {

        int propertyCount = parser.getAttributeCount();
        for (int i = 0; i < propertyCount; i++) {
            update.add(parser.getAttributeName(i), readStringValue(parser.getAttributeValue(i)));
        }

        return update;
    }

    /**
     * Copy the properties from an XMLParser stream (properties).
     *
     * @param parser The XMLParser holding the data to update
     *               the properties with.
     * @param update The object with properties to
     *               update.
     * @return HasProperties the updated object.
     */
    protected HasProperties copyProperties(XMLParser parser, HasProperties update) {

        int propertyCount = parser.getAttributeCount();

        for (int i = 0; i < propertyCount; i++) {
            update.getProperties().add(parser.getAttributeName(i), readStringValue(parser.getAttributeValue(i)));
        }

        return update;
    }

    protected Property<?>[] copyProperties(XMLParser parser) {

        int propertyCount = parser.getAttributeCount();
        Property<?>[] output = new Property[propertyCount];

        for (int i = 0; i < propertyCount; i++) {
            output[i] = new Property<String>(parser.getAttributeName(i), readStringValue(parser.getAttributeValue(i)));
        }

        return output;
    }

    /**
     * <p>
     * <strong>Note:</strong> Do not sub-class this unless you actually
     * really want to rewind the InputStream for any reason. In most cases
     * it is simply not required and will cause undesired side effects.
     * </p>
     *
     * @return boolean true if the parse methods will instantiate a
     *         {@link com.renletro.utils.xml.RewindableXMLParser} instance,
     *         otherwise a {@link com.renletro.utils.xml.XMLParser} instance
     *         is always used.
     */
    protected boolean isRewindEnabled() {
        return false;
    }

    /**
     * <p>
     * Read in a string value and if parameter substitution is set
     * to on and the string contains a parameter of "{" then do a
     * substitution.
     * </p>
     *
     * @param value The string value.
     * @return String the substituted value, or the value unchanged.
     */
    protected String readStringValue(String value) {

        if (null == value) {
            return value;
        }

        if (isExpandParameters() && -1 != value.indexOf('{')) {
            return Strings.paramSubstitution(value, substitutionList);
        }

        return value;
    }

    /**
     * @param dataAsString The String data to convert.
     * @param className The name of the Class to convert to.
     * @return Object the converted object, or the String if conversion failed.
     */
    protected Object convertStringData(String dataAsString, String className) {

        Object output = null;
        Class<?> clazz = null;

        try {
            clazz = (Class<?>)new ClassSerialiser().fromString(className);

            Serialiser writer = objectReader.getWriter(clazz);

            // Generic object writers are handled via a String constructor
            if (writer instanceof Serialiser.ObjectWriter) {

                try {

                    if (isExpandParameters() && -1 != dataAsString.indexOf('{')) {
                        dataAsString = Strings.paramSubstitution(dataAsString, substitutionList);
                    }

                    Constructor<?> constructor = clazz.getConstructor(
                            new Class[] { String.class });
                    output = constructor.newInstance(dataAsString);
                } catch (IllegalArgumentException e) {
                    logger.error("Invalid class: " + className + " cannot create from String: " + dataAsString, e);
                } catch (SecurityException e) {
                    logger.error("Invalid class: " + className + " cannot create from String: " + dataAsString, e);
                } catch (InstantiationException e) {
                    logger.error("Invalid class: " + className + " cannot create from String: " + dataAsString, e);
                } catch (IllegalAccessException e) {
                    logger.error("Invalid class: " + className + " cannot create from String: " + dataAsString, e);
                } catch (InvocationTargetException e) {
                    logger.error("Invalid class: " + className + " cannot create from String: " + dataAsString, e);
                } catch (NoSuchMethodException e) {
                    logger.error("Invalid class: " + className + " cannot create from String: " + dataAsString, e);
                } catch (NullPointerException e) {
                    logger.error("Invalid class: " + className + " cannot create from String: " + className, e);
                }

            } else {
                output = writer.fromString(dataAsString);
            }

            if (null == output) {
                output = objectReader.fromString(dataAsString, clazz);
            }

        }
        catch (RenletroRuntimeException e) {
            logger.error("Invalid class: " + className, e);
        }

        return null == output ? dataAsString : output;
    }

    /**
     * Get the reader used for converting String data into objects.
     *
     * @return ToString The stringReader.
     */
    public ToString getStringReader() {
        return objectReader;
    }

    public DefaultXMLReader<T> setStringReader(ToString stringReader) {
        this.objectReader = stringReader;
        return this;
    }

    public DefaultXMLReader<T> setSubstitutionList(Collection<? extends Property<?>> list) {
        this.substitutionList = list;
        return this;
    }

    public Collection<? extends Property<?>> getSubstitutionList() {
        return substitutionList;
    }

    public boolean isExpandParameters() {
        return expandParameters && null != substitutionList;
    }

    public DefaultXMLReader<T> setExpandParameters(boolean flag) {
        this.expandParameters = flag;
        return this;
    }
}
