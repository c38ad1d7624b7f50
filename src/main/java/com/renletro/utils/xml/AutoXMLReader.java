package com.renletro.utils.xml;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * An automatic XMLReader which parses an XML file and calls an appropriate
 * deserialiser to parse the actual object.
 * </p>
 * <p>
 * The process is as follows:<br/>
 * <ol>
 *   <li>Read the root node</li>
 *   <li>Find the <code>xml.parser</code> argument on the root node</li>
 *   <li>Instantiate the Class specified and invoke <code>parse()</code>
 *       passing in the XMLParser currently being used.</li>
 *   <li>Return the result</li>
 * </ol>
 * </p>
 */
public class AutoXMLReader extends DefaultXMLReader<Object> {

    /**
     * The Logger for debugging.
     * @see org.apache.logging.log4j.LogManager
     */
    private static Logger logger = LogManager.getLogger(AutoXMLReader.class);

    /**
     * <p>
     * The Configuration storing Class name mappings, keyed by element name
     * or parser alias.
     * </p>
     */
    private static Configuration MAPPINGS = SystemContext.get().loadConfiguration(AutoXMLReader.class);

    static {

        if (null == MAPPINGS.getProperty("property")) {
            MAPPINGS.setProperty("property", PropertyReader.class.getName());
        }
    }

    /**
     * <p>
     * Delegate the XMLParser to the correct XMLReader type.
     * </p>
     *
     * @param parser The starting point of the parser.
     * @param parserClazz The Class of the parser.
     * @return Object the result.
     * @throws XMLParserException if something bad has happened.
     */
    public static Object delegate(XMLParser parser, Class<?> parserClazz) throws XMLParserException {
        Object output = null;

        if (null == parserClazz || !XMLReader.class.isAssignableFrom(parserClazz)) {
            throw new XMLParserException("The named XML Parser is not an XMLReader: " + (null == parserClazz ? null : parserClazz.getName()));
        }

        try {
            XMLReader<?> delegate = (XMLReader<?>)parserClazz.getConstructor((Class[])null).newInstance((Object[])null);

            output = delegate.parse(parser);

        } catch (Exception e) {
            throw new XMLParserException(e);
        }

        return output;

    }

    /**
     * <p>
     * Scan the XMLParser and determine the correct type.
     * </p>
     *
     * @param parser The starting point of the parser. In DOM parsing this
     *               would be the root node.
     * @return Class The Class of the named XMLReader implementation.
     * @throws XMLParserException if the instantiation fails.
     */
    public static Class<?> getCustomParser(XMLParser parser) throws XMLParserException {
        return getCustomParser(parser, null);
    }

    /**
     * <p>
     * Scan the XMLParser and determine the correct type.
     * </p>
     *
     * @param parser The starting point of the parser.
     * @param customConfig An optional additional configuration mapping. If present, this
     *                     will be scanned before the global mappings.
     * @return Class The Class of the XMLReader implementation or matching
     *                XML element name.
     * @throws XMLParserException
     */
    public static Class<?> getCustomParser(XMLParser parser, Configuration customConfig) throws XMLParserException {

        if (logger.isDebugEnabled()) {
            logger.debug("Parser determining the correct XMLReader class...");
        }

        int propertyCount = parser.getAttributeCount();
        String clazzName = null;
        String backupClazzName = null;
        Class<?> clazz = null;

        // If there is an AutoXMLReader for a specific type then
        // use it instead.
        //
        if (null != customConfig) {
            clazzName = customConfig.getProperty(parser.getName(), MAPPINGS.getProperty(parser.getName()));
        }
        else {
            clazzName = MAPPINGS.getProperty(parser.getName());
        }

        // Scan for a parser name
        //
        for (int i = 0; i < propertyCount; i++) {

            if (parser.getAttributeName(i).equals("xml.parser")) {
                backupClazzName = clazzName;
                clazzName = parser.getAttributeValue(i);

                if (logger.isDebugEnabled()) {
                    logger.debug("Parser found Class name: " + clazzName);
                }

                break;
            }

        }

        clazz = createClass(clazzName, backupClazzName);
        return clazz;
    }

    /**
     * <p>
     * Resolve the XMLReader Class by name.
     * </p>
     *
     * @param clazzName The Class name or mapped alias of the parser.
     * @param fallbackClazzName The Class name to try if the first is not found.
     * @return Class the resolved Class, or null if no name was given.
     */
    private static Class<?> createClass(String clazzName, String fallbackClazzName) throws XMLParserException {

        Class<?> clazz = null;

        if (null != clazzName && 0 != clazzName.length()) {

            try {
                // Attempt to use the clazzName, otherwise try the fallback
                // parser clazz
                //
                clazz = loadReaderClass(MAPPINGS.getProperty(clazzName, clazzName));
            }
            catch (ClassNotFoundException recover) {

                if (null == fallbackClazzName) {
                    throw new XMLParserException("Could not instantiate the named XML Parser: " + clazzName + " and a fallback was not specified in the configuration");
                }
                else {
                    try {
                        clazz = loadReaderClass(fallbackClazzName);
                    }
                    catch (ClassNotFoundException fatal) {
                        throw new XMLParserException("Could not instantiate the named XML Parser: " + clazzName + " OR the specified fallback: " + fallbackClazzName);
                    }
                }

            }
        }

        return clazz;
    }

    /**
     * <p>
     * Load the named Class without initialising it and ensure it is an XMLReader.
     * </p>
     */
    private static Class<?> loadReaderClass(String name) throws ClassNotFoundException, XMLParserException {
        Class<?> clazz = Class.forName(name, false, AutoXMLReader.class.getClassLoader());

        if (!XMLReader.class.isAssignableFrom(clazz)) {
            throw new XMLParserException("The named XML Parser is not an XMLReader: " + name);
        }

        return clazz;
    }

    private Configuration localMappings;

    public Configuration getLocalMappings() {
        if (null == localMappings) {
            localMappings = new Configuration();
        }

        return localMappings;
    }

    /**
     * <p>
     * Find the correct XMLReader and parse the xml.
     * </p>
     * <ul>
     *   <li>Begin at the start of the document</li>
     *   <li>Parse the root node and store the <code>xml.parser</code>
     *       attribute.</li>
     *   <li>Rewind the XMLParser to the 0 position.</li>
     *   <li>Instantiate and pass the XMLParser to the specified
     *       XMLReader.</li>
     * </ul>
     * @param parser The required parser instance for parsing
     *                the input stream.
     * @return Object The object is determined by the name of
     *                the parser in the input stream.
     * @throws XMLParserException
     * @throws IOException
     */
    @Override
    public Object parse(XMLParser parser) throws XMLParserException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Begin parsing xml...");
        }

        Object output = null;
        Class<?> parserClazz = null;

        do {
            // On the first start tag resolve the parser Class and
            // rewind the input stream
            //
            if (1 == parser.getEventType()) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Parser found start of <" + parser.getName() + ">");
                }

                parserClazz = getCustomParser(parser, localMappings);

                if (logger.isDebugEnabled()) {
                    logger.debug("Parser rewinding InputStream");
                }

                parser.rewind();
                break;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Parser skipping to next tag...");
            }

        }
        // 8 is the end of the document
        while (8 != parser.next());

        if (null == parserClazz) {
            throw new XMLParserException("A valid xml.parser attribute was not found");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Parser delegating to: " + parserClazz.getName());
        }

        output = AutoXMLReader.delegate(parser, parserClazz);

        if (logger.isDebugEnabled()) {
            logger.debug("Finished parsing the xml, returning object [" + output + "]");
        }

        return output;
    }

    @Override
    protected boolean isRewindEnabled() {
        return true;
    }

}
