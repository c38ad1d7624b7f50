/*
 * Builds a UserReport from the events of an XML parser by walking them until the closing
 * user-report tag. Attributes on the user-report start tag make the report: name and description
 * go to the constructor, and every other attribute becomes an extra string property. Nested
 * properties and table elements are handed to the two reusable readers held in fields. Table rows
 * become report entries only when the table carries every column an entry needs.
 */
package com.renletro.error.xml;

import com.renletro.error.UserReport;
import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.xml.ArrayTableReader;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.PropertySetReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;

/**
 * Reads a User Report from an XML input stream.
 */
public class UserReportReader extends DefaultXMLReader<UserReport> {
    PropertySetReader propertyReader = new PropertySetReader();
    ArrayTableReader  tableReader    = new ArrayTableReader();

    @Override
    public UserReport parse(XMLParser parser) throws XMLParserException, IOException {
        UserReport output = null;
        String name = null;
        String description = null;
        ArrayList<Property<String>> additionalProperties = null;


        // The current event is checked before advancing, so the parser may already sit on the
        // opening tag. The method returns at the closing user-report tag, or at end of document,
        // where output may still be null.
        do {
            if (XMLStreamConstants.END_ELEMENT == parser.getEventType()) {
                if ("user-report".equalsIgnoreCase(parser.getName())) {
                    return output;
                }
            } else if (XMLStreamConstants.START_ELEMENT == parser.getEventType()) {
                if ("user-report".equalsIgnoreCase(parser.getName())) {
                    int size = parser.getAttributeCount();
                    for (int i = 0; i < size; i++) {
                        String attrName =  parser.getAttributeName(i);
                        if (attrName.equalsIgnoreCase("name")) {
                            name = parser.getAttributeValue(i);
                        } else if( attrName.equalsIgnoreCase("description")) {
                            description = parser.getAttributeValue(i);
                        } else {
                            if (null == additionalProperties) {
                              additionalProperties = new ArrayList<Property<String>>();
                            }
                            additionalProperties.add(new Property<String>(attrName, parser.getAttributeValue(i)));
                        }
                    }
                    // The report is created only after all attributes are read, so a repeated name
                    // or description attribute keeps its last value. Properties or table sections
                    // met before this point are skipped because output is still null.
                    output = new UserReport(name, description);
                    if (null != additionalProperties) {
                        output.getProperties().addAll(additionalProperties);
                    }

                } else if ("properties".equalsIgnoreCase(parser.getName())) {
                    if (null != output) {
                        PropertySet bag = propertyReader.parse(parser);
                        if (null != bag) {
                            output.getProperties().addAll(bag);
                        }
                    }

                } else if ("table".equalsIgnoreCase(parser.getName())) {
                    if (null != output) {
                        Table table = tableReader.parse(parser);
                        // A null or empty table adds no entries to the report.
                        if (null != table && !table.isEmpty()) {
                            copyTableToReport(output, table);
                        }
                    }

                }
            }
        } while( parser.next() != XMLStreamConstants.END_DOCUMENT);

        return output;
    }

    private void copyTableToReport(UserReport output, Table table) {
        // Every column in UserReport.Entry.COLUMNS must be present. The loop stops at the first
        // missing column, and then no rows are copied, so a table lacking even one column adds
        // nothing.
        boolean containsLogEnties = true;
        for (Th col : UserReport.Entry.COLUMNS) {
            containsLogEnties &= (null != table.getColumn(col));
            if (!containsLogEnties) {
                break;
            }
        }

        if (containsLogEnties) {
            for (Table.Row row : table) {
                output.add(UserReport.createEntry(row));
            }
        }
    }
}
