/*
 * Serializes a UserReport as one element named by its xmlName, with name and description
 * attributes, followed by its properties and its entries rendered as a table. These are the shapes
 * UserReportReader reads back. The serializer is flushed only when autoFlush is set.
 */
package com.renletro.error.xml;

import com.renletro.error.UserReport;
import com.renletro.utils.data.xml.TableWriter;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.PropertyBagWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes a UserReport instance to an XML output stream.
 */
public class UserReportWriter extends DefaultXMLWriter {
    PropertyBagWriter propertyWriter = new PropertyBagWriter();
    TableWriter       tableWriter    = new TableWriter();


    @Override
    public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
        UserReport report = (UserReport) data;

        pullSerializer.startTag(report.xmlName());

        // Attributes are written before any child content, matching the reader, which collects
        // them from the opening tag before creating the report.
        attribute(pullSerializer, "name", report.getName());
        attribute(pullSerializer, "description", report.getDescription());

        propertyWriter.write(report.getProperties(), pullSerializer);
        tableWriter.write(report.toTable(), pullSerializer);

        pullSerializer.endTag();

        if (autoFlush) {
            pullSerializer.flush();
        }
    }
}
