/*
 * Writes an XML Schema for the table/tr layout, for either a Table or the table held by a
 * Response; any other input writes nothing. write opens xs:schema with the schema namespace and
 * then emits three parts. First comes a table element holding a repeatable sequence of tr
 * references, then a tr element whose sequence refers to one element per column. Last comes one
 * top-level element declaration per column with its XSD type. Both column passes use
 * getColumnIterator, so the references and declarations follow the same column order.
 */
package com.renletro.utils.data.xml;

import com.renletro.utils.data.Table;
import com.renletro.utils.http.Response;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class StructuredSchemaWriter extends DefaultXMLWriter {

	static final String XSD_SCHEMA = "xs:schema";

	static final String UNBOUNDED = "unbounded";
	static final String XSD_ATTR_MAX_OCCURS = "maxOccurs";
	static final String XSD_ATTR_REF = "ref";
	static final String XSD_SEQUENCE = "xs:sequence";
	static final String XSD_COMPLEX_TYPE = "xs:complexType";
	static final String XSD_ATTR_TYPE = "type";
	static final String XSD_ATR_NAME = "name";
	static final String XSD_ELEMENT = "xs:element";

	/**
	 * Maps a column's Java type to an XSD built-in type by exact class. Unlisted classes and a
	 * null type find nothing and fall back to the Object entry, xs:string. For example, both Date
	 * and Timestamp map to xs:dateTime.
	 */
	private static Map<Class<?>, String> XSD_TYPE = new HashMap<Class<?>, String>(); 
	static {
		XSD_TYPE.put(Object.class, "xs:string");
		XSD_TYPE.put(String.class, "xs:string");
		XSD_TYPE.put(Integer.class, "xs:integer");
		XSD_TYPE.put(Short.class, "xs:short");
		XSD_TYPE.put(Double.class, "xs:double");
		XSD_TYPE.put(Float.class, "xs:float");
		XSD_TYPE.put(Long.class, "xs:long");
		XSD_TYPE.put(Date.class, "xs:dateTime");
		XSD_TYPE.put(Time.class, "xs:time");

		XSD_TYPE.put(Timestamp.class, "xs:dateTime");			
		XSD_TYPE.put(Byte.class, "xs:byte");
		XSD_TYPE.put(Character.class, "xs:string");
		XSD_TYPE.put(Boolean.class, "xs:boolean");

		XSD_TYPE.put(BigInteger.class, "xs:integer");
		XSD_TYPE.put(BigDecimal.class, "xs:decimal");
	}

	/**
	 * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object, com.renletro.utils.xml.XMLSerializer)
	 */
	@Override
	public void write(Object data, XMLSerializer pullSerializer)
			throws IOException, XMLStreamException {
		Table cast = null;
		if(data instanceof Table) cast = (Table)data;
		else if(data instanceof Response) cast = ((Response) data).dataAsTable();
		else return;

		pullSerializer.startTag(XSD_SCHEMA);
		attribute(pullSerializer, "xmlns:xs", "http://www.w3.org/2001/XMLSchema");
		attribute(pullSerializer,"elementFormDefault","qualified");
		attribute(pullSerializer,"attributeFormDefault","unqualified");

		// Element references resolve to top-level declarations anywhere in the schema, so the
		// column declarations can follow the table and tr definitions.
		writeTable(pullSerializer);

		writeTr(cast, pullSerializer);

		writeColumns(cast, pullSerializer);

		pullSerializer.endTag();

		if(autoFlush) pullSerializer.flush();

	}

	/**
	 * Writes one global xs:element per column, named after the column, with the type looked up in
	 * XSD_TYPE. For example, a column "price" of type BigDecimal becomes an element named price
	 * with type xs:decimal.
	 */
	private void writeColumns(Table cast,
			XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		Iterator<Table.Column> iter = cast.getColumnIterator();
		Table.Column next = null;
		String xsdType = null;
		while(iter.hasNext()) {
			next = iter.next();
			pullSerializer.startTag(XSD_ELEMENT);
			attribute(pullSerializer,XSD_ATR_NAME, next.getName());
			xsdType = XSD_TYPE.get(next.getType());
			if(null == xsdType) attribute(pullSerializer,XSD_ATTR_TYPE,XSD_TYPE.get(Object.class));
			else attribute(pullSerializer,XSD_ATTR_TYPE,xsdType);
			pullSerializer.endTag();
		}
	}

	/**
	 * The ref values must equal the names written by writeColumns, which iterates the same
	 * columns.
	 */
	private void writeTr(Table cast,
			XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		pullSerializer.startTag(XSD_ELEMENT);
		attribute(pullSerializer, XSD_ATR_NAME,"tr");

		pullSerializer.startTag(XSD_COMPLEX_TYPE);
		pullSerializer.startTag(XSD_SEQUENCE);

		Iterator<Table.Column> iter = cast.getColumnIterator();
		Table.Column next = null;
		while(iter.hasNext()) {
			next = iter.next();
			pullSerializer.startTag(XSD_ELEMENT);
			attribute(pullSerializer,XSD_ATTR_REF, next.getName());
			pullSerializer.endTag();
		}

		// These three calls close xs:sequence, xs:complexType and xs:element, in that order.
		pullSerializer.endTag();
		pullSerializer.endTag();
		pullSerializer.endTag();
	}

	/**
	 * Declares the root table element, whose sequence holds a single tr reference.
	 */
	private void writeTable(XMLSerializer pullSerializer) throws IOException,
	XMLStreamException {
		pullSerializer.startTag(XSD_ELEMENT);
		attribute(pullSerializer, XSD_ATR_NAME,"table");

		pullSerializer.startTag(XSD_COMPLEX_TYPE);
		pullSerializer.startTag(XSD_SEQUENCE);
		// maxOccurs is written right after the sequence start tag, so it applies to the sequence
		// and lets the tr reference repeat any number of times.
		attribute(pullSerializer,XSD_ATTR_MAX_OCCURS, UNBOUNDED);

		pullSerializer.startTag(XSD_ELEMENT);
		attribute(pullSerializer,XSD_ATTR_REF, "tr");
		pullSerializer.endTag();

		pullSerializer.endTag();
		pullSerializer.endTag();
		pullSerializer.endTag();
	}

}
