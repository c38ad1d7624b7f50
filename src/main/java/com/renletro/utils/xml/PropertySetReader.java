package com.renletro.utils.xml;

import com.renletro.utils.PropertySet;

import java.io.IOException;

/**
 * Generic support for reading XML representations of PropertyBag objects.
 */
public class PropertySetReader extends DefaultXMLReader<PropertySet> {

    public PropertyReader propertyReader;

    public PropertySetReader() {
        propertyReader = new PropertyReader();
    }

    @Override
    public PropertySet parse(XMLParser parser) throws XMLParserException, IOException {
        PropertySet output = null;

        /*
         * Parse through the document until the enclosing properties tag is closed
         */
        do {
            // 2: end element
            if (2 == parser.getEventType()) {
                if ("properties".equalsIgnoreCase(parser.getName())) {
                    break;
                }
            } else if (1 == parser.getEventType()) { // 1: start element
                if ("properties".equalsIgnoreCase(parser.getName())) {
                    output = new PropertySet();
                } else if ("property".equalsIgnoreCase(parser.getName())) {
                    if (null == output) {
                        output = new PropertySet();
                    }
                    // it is in the form: <property name="name" value="value"><value>text</value></property>
                    output.add(this.propertyReader.parse(parser));
                }
            }

        } while (parser.next() != 8); // 8: end of document

        return output;
    }
}
