/*
 * Writes a Table, or the table and status code of a Response, as a table root element. Its tr
 * children hold one element per cell, named after the cell's column. If the XSD location is longer
 * than MINIMUM_URL_LENGTH, the root also gets the xsi namespace and schemaLocation attributes.
 * Date and Timestamp values go through serialisers registered on the inherited objectWriter.
 */
package com.renletro.utils.data.xml;

import com.renletro.utils.data.Table;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.DateSerialiser;
import com.renletro.utils.io.TimestampSerialiser;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

public class StructuredTableWriter extends DefaultXMLWriter {

	private static final String ATTR_STATUS = "status";

	private static final String XSI_SCHEMA_LOCATION = "xsi:schemaLocation";

	private static final String XMLSCHEMA_INSTANCE_ATTR = "http://www.w3.org/2001/XMLSchema-instance";

	private static final String SCHEMA_INSTANCE_NS = "xmlns:xsi";

	private static final int MINIMUM_URL_LENGTH = "x://y".length();

	static final String STRUCTURED_ROOT = "table";

	static final String STRUCTURED_ELEMENT = "tr";

	private String xsdLocation;
	
	/**
	 * Create a new structured XML writer.
	 */
	public StructuredTableWriter() {
		// Formats Date and Timestamp cells without a time zone, in the yyyy-MM-ddTHH:mm:ss shape
		// that xs:dateTime accepts.
		objectWriter.setWriter(Date.class, new DateSerialiser("yyyy-MM-dd'T'HH:mm:ss"));
		objectWriter.setWriter(Timestamp.class, new TimestampSerialiser("yyyy-MM-dd'T'HH:mm:ss"));
	}

	/**
	 * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object, com.renletro.utils.xml.XMLSerializer)
	 */
	@Override
	public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		Table cast = null;
		Code code = null;
		// Input that is neither a Table nor a Response still produces an empty table element.
		if(data instanceof Table) cast = (Table)data;
		else if(data instanceof Response) {
			Response r = (Response) data;
			code = r.code();
			cast = r.dataAsTable();
		}

		pullSerializer.startTag(STRUCTURED_ROOT);
		// The status attribute, holding the numeric code value, appears only for Response input.
		if(null != code) attribute(pullSerializer, ATTR_STATUS, Integer.toString(code.value()));

		linkXSDSource(pullSerializer);

		if(null != cast)
			for(Table.Row row : cast) writerRow(row, pullSerializer);
		pullSerializer.endTag();
		if(autoFlush) pullSerializer.flush();
	}

	private void linkXSDSource(XMLSerializer pullSerializer) throws IOException,
	XMLStreamException {
		if(null != xsdLocation && MINIMUM_URL_LENGTH < xsdLocation.length()) {
			attribute(pullSerializer, SCHEMA_INSTANCE_NS, XMLSCHEMA_INSTANCE_ATTR);
			attribute(pullSerializer, XSI_SCHEMA_LOCATION, xsdLocation);
		}
	}

	/**
	 * Cell element names come from column names, so each column name must be usable as an XML
	 * element name.
	 */
	private void writerRow(Table.Row row, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		pullSerializer.startTag(STRUCTURED_ELEMENT);
		for(Table.Cell cell : row) {
			pullSerializer.startTag(cell.getColumn().getName());
			writeDataObject(pullSerializer, cell.getData());
			pullSerializer.endTag();
		}
		pullSerializer.endTag();    	
	}

	public String getXsdLocation() {
		return xsdLocation;
	}

	public void setXsdLocation(String xsdLocation) {
		this.xsdLocation = xsdLocation;
	}



}
