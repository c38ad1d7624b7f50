/*
 * Builds a Table from a pull-parser stream of table, th, tr and td elements, and each subclass
 * picks the concrete table in createTable. parse walks the events in order. A table start tag
 * creates the table and copies its attributes into table properties. Each th configures a newly
 * added column, each tr starts a new row and resets the cell counter, and each td fills the next
 * cell of that row. Cells are converted using their column's properties, so th elements must come
 * before the rows they describe. Parsing stops at the closing table tag or at the end of the
 * document.
 */
package com.renletro.utils.data.xml;

import com.renletro.utils.Property;
import com.renletro.utils.css.Highlight;
import com.renletro.utils.data.Table;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base Table Readers
 */
public abstract class BaseTableReader<T extends Table> extends DefaultXMLReader<T> {

	/**
	 * Attribute name on a th element whose value ClassSerialiser turns into the column's Java
	 * type.
	 */
	private static final String PROPERTY_JAVA_TYPE = "java_type";

	private static Logger logger = LogManager.getLogger(BaseTableReader.class);

	/**
	 * Parse an XML table (table, th, tr and td elements) into a table object.
	 * <p>
	 * Event types: 1 = start tag, 2 = end tag, 4 = text, 8 = end of document.
	 */
	@Override
	public T parse(XMLParser parser) throws XMLParserException, IOException {
		// Stays null until a table start tag is seen, so th and tr tags before it are ignored, and
		// null is returned if no table tag appears.
		T output = null;
		Table.Row currentRow = null;
		// Zero-based position of the next td in the current row. Each tr resets it, so the third
		// td of a row fills cell 2.
		int cellIndex = 0;
		if(logger.isDebugEnabled())logger.debug("Begin parsing an XML Table...");

		// A do-while loop examines the event the parser is already on before advancing, so a
		// caller positioned on the table start tag gets the table created on the first pass.
		do {
			if(1 == parser.getEventType()) {
				if("table".equalsIgnoreCase(parser.getName())) {
					output = processTable(parser);
				}
				else if("th".equalsIgnoreCase(parser.getName())) {
					if(null != output) {
						processColumns(parser, output.newColumn());	
					}
				} else if("tr".equalsIgnoreCase(parser.getName())) {
					if(null != output) {
						if(logger.isDebugEnabled())logger.debug("Starting new Row...");
						currentRow = output.newRow();
						cellIndex = 0;
					}
				} else if("td".equalsIgnoreCase(parser.getName())) {
					// A td outside any row is skipped. Cells are addressed by position, matching
					// the order in which th elements added the columns.
					if(null != currentRow) {
						processCell(parser, currentRow.getCell(cellIndex));
						cellIndex++;
					}
				}
			} else if(2 == parser.getEventType()) {
				if("table".equalsIgnoreCase(parser.getName())) {
					if(logger.isDebugEnabled())logger.debug("End of Table");
					// Leaves the loop without calling next, so the parser remains on the closing
					// table tag when parse returns.
					break;
				} else if("tr".equalsIgnoreCase(parser.getName())) {
					if(logger.isDebugEnabled())logger.debug("End of Row");
				}
			}
		}while(8 != parser.next());

		if(logger.isDebugEnabled())logger.debug("Finished parsing an XML Table, returning Tablular data object"); 
		return output;
	}

	/**
	 * Advances once and acts only if that event is text, so an empty td leaves the cell's data
	 * unset. Conversion is chosen in order: a java.class column property, then an xml.parser
	 * property naming a reader class, then the raw text.
	 */
	private void processCell(XMLParser parser, Table.Cell cell) throws XMLParserException, IOException {
		if(4 == parser.next()) {
			String text = parser.getText();
			Object cellData = null;
			// which deserialiser should we use?
			Property<?> found = cell.getColumn().getProperties().get("java.class");
			if(null != found) {
				cellData = convertStringData(text, found.getStringValue());
			} else {
				found = cell.getColumn().getProperties().get("xml.parser");
				if(null != found) {
					cellData = parseCellData(parser, found.getStringValue());
				} else {
					cellData = parser.getText();
				}
			}

			cell.setData(cellData);  
		}
	}

	/**
	 * Loads className with this class's loader, requires it to be an XMLReader and calls its
	 * public no-argument constructor. Any failure is logged, and the parser's current text is used
	 * instead; the text is also used when the reader returns null.
	 */
	private Object parseCellData(XMLParser parser, String className) throws XMLParserException, IOException {
		if(logger.isDebugEnabled())logger.debug("Parsing XML element cell data using parser: " + className);
		Object cellData = null;
		XMLReader<?> proxy = null;
		try {
			Class<?> readerClass = Class.forName(className, false, BaseTableReader.class.getClassLoader())
					.asSubclass(XMLReader.class);
			proxy = (XMLReader<?>) readerClass.getConstructor((Class[])null).newInstance((Object[])null);
		} catch (Exception e) {
			logger.error("Invalid parser class: " + className + ": " + e, e);
		}
		if (null != proxy) {
			cellData = proxy.parse(parser);  
		}
		cellData = (null == cellData ? parser.getText() : cellData);
		return cellData;
	}

	/**
	 * The name, qname, java_type and highlights attributes are handled specially. Every other
	 * attribute becomes a column property, which is how java.class and xml.parser reach
	 * processCell.
	 */
	private void processColumns(XMLParser parser, Table.Column column) throws XMLParserException, IOException {
		int propertyCount = parser.getAttributeCount();
		String colName = null;
		String colQName = null;
		String colType = null;
		String name = null;
		if(logger.isDebugEnabled())logger.debug("Parsing " + column);

		for(int i = 0; i < propertyCount; i++) {
			name = parser.getAttributeName(i);
			if(name.equals("name")) {
				colName = parser.getAttributeValue(i);
			} else if(name.equals("qname")) {
				colQName = parser.getAttributeValue(i);
			} else if(name.equals(PROPERTY_JAVA_TYPE)) {
				colType = parser.getAttributeValue(i);
			} else if(name.equals("highlights")) {
				setHighlights(column, parser.getAttributeValue(i));
			} else {
				// assume it's one of the column's properties
				column.getProperties().add(name, parser.getAttributeValue(i));
			}
		}
		// A name attribute sets the name and a qname attribute sets the qualified name. With only
		// qname present, it becomes the name, so qname="b" alone gives the name "b".
		if(null != colName) {
			column.setName(colName);
			if(null != colQName) {
				column.setQName(colQName);
			}
		} else if(null != colQName) {
			column.setName(colQName);
		}
		if(null != colType){
			Class<?> type = (Class<?>)new ClassSerialiser().fromString(colType);
			column.setType(type);
		}
		// Text inside th fills the name when there was no name attribute, and otherwise the
		// qualified name. For example, <th name="a">Alpha</th> gives the name "a" and the qname
		// "Alpha", replacing any qname attribute.
		if(4 == parser.next()) {
			if(colName == null) {
				column.setName(parser.getText());
			} else {
				column.setQName(parser.getText());
			}
		}
		if(logger.isDebugEnabled())logger.debug("Completed " + column);
	}

	private T processTable(XMLParser parser) {
		if(logger.isDebugEnabled())logger.debug("Starting new table...");
		T output = createTable();
		copyProperties(parser, output.getProperties());
		return output;
	}

	protected abstract T createTable();


	/**
	 * The value is Base64 of UTF-8 text holding Highlight XML fragments separated by '|'. Each
	 * fragment is parsed in order, and the array is stored under the column property highlights. A
	 * null or empty value adds nothing.
	 */
	private void setHighlights(Table.Column output, String attributeValue) throws XMLParserException, IOException {
		if (null == attributeValue || 0 == attributeValue.length()) return;
		String stringValue = Strings.decodeFromBase64(attributeValue, Strings.UTF8_CHARACTERSET);

		String[] highlightXML = Strings.split(stringValue, '|');
		Highlight[] highlights = new Highlight[highlightXML.length];
		Highlight.Reader reader = new Highlight.Reader();
		for (int i=0 ; i < highlightXML.length; i++) {
			highlights[i] = reader.parse(new StringReader(highlightXML[i]));
		}

		output.getProperties().add("highlights", highlights);
	}
}
