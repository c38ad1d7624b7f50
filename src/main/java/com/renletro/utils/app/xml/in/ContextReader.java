/*
 * Reads a context from XML as a table with name, value and required columns. It wraps the table in
 * a standalone context that is separate from the system singleton. Rows become properties of a
 * private configuration, and two reserved names switch system properties and environment variables
 * on or off. Rows marked required are listed as the minimum configuration.
 */
package com.renletro.utils.app.xml.in;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.Context;
import com.renletro.utils.app.xml.out.ContextWriter;
import com.renletro.utils.data.ListTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.xml.ListTableReader;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;

public class ContextReader extends DefaultXMLReader<Context>{
	
	public ContextReader() {}

	public Context parse(XMLParser parser) throws XMLParserException, IOException {

		ListTableReader reader = new ListTableReader();
		
		ListTable data = reader.parse(parser);

		// A table the reader cannot produce yields null rather than an empty context.
		if (null != data) return new ArbitraryContext(data);
		
		return null;
	}
	
	private static class ArbitraryContext implements Context {
		private static final long serialVersionUID = 1L;
		private Configuration config = new Configuration();
		private List<String> minimum = new ArrayList<String>();
		
		public ArbitraryContext(Table data) {
			// If any of the three columns is missing, no rows are read and the context keeps an
			// empty configuration.
			if (isValidData (data)) {
				extractData(data);
			}
		}
		
		private void extractData(Table data) {
			// Reassigned for every row; it only affects rows that become properties.
			boolean required = false;
			
			for (Table.Row row : data) {
				// Cells are read by column name: name, value, then required. An empty value or
				// required cell reads as "". Only "true", in any case, counts as required.
				required = Boolean.valueOf(Objects.toString(row.getCell("required").getData(), ""));
				if (null == row.getCell("name").getData()) {
					/** Rows without a name are skipped */
				}
				else if (row.getCell("name").getData().equals("use.environment.variable")) {
					config.useEnvironmentProperties(Boolean.valueOf(Objects.toString(row.getCell("value").getData(), "")));
				}
				else if (row.getCell("name").getData().equals("use.system.properties")) {
					config.useSystemProperties(Boolean.valueOf(Objects.toString(row.getCell("value").getData(), "")));
				}
				else {
					config.setProperty(row.getCell("name").getData().toString(), Objects.toString(row.getCell("value").getData(), ""));
					// The two flag rows are never added here, and a name marked required twice
					// appears twice.
					if (required) minimum.add(row.getCell("name").getData().toString());
				}
			}
		}
		
		private boolean isValidData(Table data) {
			return (
					(null != data.getColumn("name")) &&
					(null != data.getColumn("value")) &&
					(null != data.getColumn("required"))
			);
		}

		public Configuration getConfiguration() {
			return config;
		}

		public String[] getMinimumConfig() {
			// Builds a new array on each call, so callers cannot change the stored list.
			return minimum.toArray(new String[minimum.size()]);
		}
		
		public XMLWriter createXMLWriter() {
			return new ContextWriter();
		}

		public String toXML() {
			return createXMLWriter().write(this, new StringBuilder(1024)).toString();
		}

		public void toXML(XMLSerializer serializerToUse) throws IOException,
				XMLStreamException {
			createXMLWriter().write(this, serializerToUse);
		}

		public String xmlName() {
			// Differs from SystemContext's element name, which its reader matches.
			return "Context";
		}

		public Class<? extends XMLReader<?>> xmlReaderClass() {
			return ContextReader.class;
		}

		public Class<? extends XMLWriter> xmlWriterClass() {
			return ContextWriter.class;
		}
	}
}
