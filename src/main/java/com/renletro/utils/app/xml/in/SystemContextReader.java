package com.renletro.utils.app.xml.in;

import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.ListTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.xml.ListTableReader;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.util.Objects;

import javax.xml.stream.XMLStreamConstants;

public class SystemContextReader extends DefaultXMLReader<SystemContext> {

	public SystemContextReader() {}

	/**
	 * Scans until the end of the SystemContext element, matched case-insensitively, or the end of
	 * the document. The table is read at that element's start.
	 */
	public SystemContext parse(XMLParser parser) throws XMLParserException, IOException {

		ListTableReader reader = new ListTableReader();
		ListTable data = null;
		
		do {
			/* Stop at the end of the Context element */
			if (XMLStreamConstants.END_ELEMENT == parser.getEventType()) {
				if (SystemContext.XML_NAME.equalsIgnoreCase(parser.getName())) {
					break;
				}
			}
            /* At the start of the Context element, parse its table */
            else if (XMLStreamConstants.START_ELEMENT == parser.getEventType()){
            	if (SystemContext.XML_NAME.equalsIgnoreCase(parser.getName())) {
            		data = reader.parse(parser);
            	}
            }

		} while (parser.next() != XMLStreamConstants.END_DOCUMENT);

		/* Load the data into the system context */
		if (null != data) load(data);
		
		// The rows are merged into the existing singleton, which is returned even when no table
		// was found.
		return SystemContext.get();
	}
	
	private void load(ListTable data){
		// Cells are read by column name. The required column and the flag rows are ignored, and an
		// empty value reads as "". Values go through loadProperty, so dotted names also fill their groups.
		for (Table.Row row : data) {
			if (null == row.getCell("name").getData()) {
				/** Ignore Non-existing values */
			}
			else if (row.getCell("name").getData().equals("use.environment.variable")) {
				/** Ignore environment variables load flag */
			}
			else if (row.getCell("name").getData().equals("use.system.properties")) {
				/** Ignore system properties load flag */
			}
			else {
				SystemContext.get().loadProperty(
						row.getCell("name").getData().toString(), 
						Objects.toString(row.getCell("value").getData(), "")
				);
			}
		}
	}
}
