package com.renletro.utils.xml;

import com.renletro.utils.Property;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generic support for reading XML representations of Property objects.
 */
public class PropertyReader extends DefaultXMLReader<Property<Object>> {

    public static Logger logger = LogManager.getLogger(PropertyReader.class);

    /**
     * Creates a new instance of the PropertyReader.
     */
    public PropertyReader() {
    }

    @Override
    public Property<Object> parse(XMLParser parser) throws XMLParserException, IOException {
        Property<Object> output = null;
        String name = null;
        Object value = null;
        String description = null;

        // holds type information for parsing
        String helperValue = String.class.getName();
        boolean useParser = false;
        /*
         * Parse through the document until the enclosing tag is closed
         */
        do {
            // 1: start element
            if (1 == parser.getEventType()) {
                if (enclosingTagName().equalsIgnoreCase(parser.getName())) {
                    // it is in the form: <property xml.parser|java.class="java.lang.Class" name="String" value="value"/>
                    if (0 < parser.getAttributeCount()) {
                        // there could be either direct values of "name" and
                        // "value"
                        // so place them in and forget about it later
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("xml.parser".equals(parser.getAttributeName(i))) {
                                useParser = true;
                                helperValue = parser.getAttributeValue(i);
                            } else if ("java.class".equals(parser.getAttributeName(i))) {
                                useParser = false;
                                helperValue = parser.getAttributeValue(i);
                            } else if ("name".equals(parser.getAttributeName(i))) {
                                name = parser.getAttributeValue(i);
                            } else if ("value".equals(parser.getAttributeName(i))) {
                                value = parser.getAttributeValue(i);
                            } else if ("description".equals(parser.getAttributeName(i))) {
                                description = parser.getAttributeValue(i);
                            }
                        }
                    }
                    // need to convert the value if applicable
                    if (null != value && !useParser) {
                        value = convertStringData(value.toString(), helperValue);
                    }
                } else if ("value".equalsIgnoreCase(parser.getName())) {
                    // it is in the form: <value>value</value>
                    value = parseValue(parser, useParser, helperValue);

                } else if ("name".equalsIgnoreCase(parser.getName())) {// it is a name value, so build it
                    // it is in the form: <name>name</name>
                    name = parseName(parser);
                }
            } else if (2 == parser.getEventType()) { // 2: end element
                if (enclosingTagName().equalsIgnoreCase(parser.getName())) {
                    break;
                }
            }

        } while (parser.next() != 8); // 8: end of document

        output = new Property<Object>(name, value);
        output.setDescription(description);

        return output;
    }

    /**
     * Parses out the Name of a Property from the parser.
     *
     * @param parser XMLParser
     * @return The Name of the Property.
     * @throws XMLParserException if there was a problem with the XML parser
     * @throws IOException if an I/O error arises while parsing the Property.
     */
    protected String parseName(XMLParser parser) throws XMLParserException, IOException {
        String name = null;

        if (parser.next() == 8) {
            throw new XMLParserException("Encountered the end of available XML trying to parse Name tag");
        }
        // 4: character data
        if (4 == parser.getEventType()) {
            name = parser.getText();

        } else {
            throw new XMLParserException("Unexpected XML Parser Event: " + parser.getEventType());
        }
        return name;
    }

    /**
     * Allows implementations to redefine the element name that represents the definition for a Property,
     * {@link PropertyReader} uses "property".
     *
     * @return Tag used by {@link PropertyReader} for a Property XML representation, may return a null String for no tag.
     */
    protected String enclosingTagName() {
        return "property";
    }

    /**
     * Parse out the Value of the Property.
     *
     * @param parser XMLParser
     * @param useParser whether helperValue names a reader class to delegate to
     * @param helperValue reader class name or target class name for conversion
     * @return The value of a Property.
     * @throws XMLParserException if there was a problem with the XML parser
     * @throws IOException if an I/O error arises while parsing the value.
     */
    protected Object parseValue(XMLParser parser, boolean useParser, String helperValue) throws XMLParserException, IOException {
        Object value = null;

        if (parser.next() == 8) {
            throw new XMLParserException("Encountered the end of available XML trying to parse Value tag");
        }
        if (useParser) {
            value = parseCellData(parser, helperValue);
        } else if (4 == parser.getEventType()) {
            value = convertStringData(parser.getText(), helperValue);
        } else if (2 == parser.getEventType()) {
            // it is empty, don't both about going anywhere else
            value = "";
        } else {
            throw new XMLParserException("Unexpected XML Parser Event: " + parser.getEventType());
        }
        return value;
    }

    /**
     * Parses the value with a ProxyReader over the named reader class, falling back to the parser's text.
     *
     * @param parser XMLParser
     * @param className reader class to delegate to
     * @return the parsed value
     */
    private Object parseCellData(XMLParser parser, String className) throws XMLParserException, IOException {
        Object cellData = null;

        try {

            ProxyReader proxy = new ProxyReader(className);
            cellData = proxy.parse(parser);

        } catch (IllegalArgumentException e) {
            logger.error("Invalid parser class: " + className);
        } catch (ClassNotFoundException e) {
            logger.error("Invalid parser class: " + className);
        }

        // if there was a problem, then set the data as default String
        return ((null == cellData) ? parser.getText() : cellData);
    }

}
