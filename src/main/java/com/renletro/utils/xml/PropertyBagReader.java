package com.renletro.utils.xml;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.app.Configuration;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Read a list of property elements from XML into a PropertyBag.
 * </p>
 *
 * @see AutoXMLReader
 */
public class PropertyBagReader extends DefaultXMLReader<PropertyBag> {

    /**
     * The Logger for debugging.
     * @see org.apache.logging.log4j.LogManager
     */
    public static Logger logger = LogManager.getLogger(PropertyBagReader.class);

    public PropertyReader propertyReader = new PropertyReader();

    /**
     * Parse the Properties until the closing properties tag.
     * @param parser The parser positioned on the data.
     * @see XMLParser#rewind()
     * @throws IOException if reading failed.
     * @throws XMLParserException if parsing failed for any reason.
     * @return PropertyBag the assigned properties.
     */
    @Override
    public PropertyBag parse(XMLParser parser) throws XMLParserException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Begin parsing an XML PropertyBag...");
        }

        Configuration output = new Configuration();

        do {

            // 2 is an end tag, 1 a start tag
            if (2 == parser.getEventType()) {

                if ("properties".equalsIgnoreCase(parser.getName())) {
                    break;
                }

            } else if (1 == parser.getEventType()) {

                if ("property".equalsIgnoreCase(parser.getName())) {
                    output.setProperty(propertyReader.parse(parser));
                }

            }

        }
        // 8 is the end of the document
        while (8 != parser.next());

        if (logger.isDebugEnabled()) {
            logger.debug("Finished parsing an XML PropertyBag, returning PropertyBag 'collection' object");
        }

        return output;
    }

}
