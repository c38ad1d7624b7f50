package com.renletro.utils.app.xml.out;

import com.renletro.utils.Property;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.Context;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.ListTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Writes a {@link Context} as an element named by its xmlName, holding one table with the
 * columns name, value and required, in the form ContextReader and SystemContextReader read.
 * The first two rows carry the use.environment.variable and use.system.properties flags, then
 * one row for each property of the configuration, in name order. An empty value is written as an
 * empty cell.
 */
public class ContextWriter extends DefaultXMLWriter {

	public ContextWriter() {}

	@Override
	public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		if (null == data) return;

		Context context = (Context)data;
		pullSerializer.startTag(context.xmlName());

		ListTable table = toTable(context);
		XMLWriter tableWriter = table.createXMLWriter();
		tableWriter.setAutoFlush(autoFlush);
		tableWriter.write(table, pullSerializer);

		pullSerializer.endTag();
		if (autoFlush) pullSerializer.flush();
	}

	/**
	 * The context as a table of name, value and required.
	 */
	protected ListTable toTable(Context context) {
		ListTable table = new ListTable(0, 3);

		table.getColumn(0).setName(Context.TABLE_COLUMN_NAME);
		table.getColumn(0).setType(String.class);
		table.getColumn(1).setName(Context.TABLE_COLUMN_VALUE);
		table.getColumn(1).setType(String.class);
		table.getColumn(2).setName(Context.TABLE_COLUMN_REQUIRED);
		table.getColumn(2).setType(String.class);

		Configuration config = context.getConfiguration();
		addRow(table, Parameters.USE_ENV_PROPERTY, String.valueOf(config.useEnvironmentProperties()), false);
		addRow(table, Parameters.USE_SYSTEM_PROPERTY, String.valueOf(config.useSystemProperties()), false);

		List<String> minimum = Arrays.asList(context.getMinimumConfig());
		for (Property<?> property : config) {
			String value = property.getStringValue();
			if (null == value) continue;
			addRow(table, property.getName(), value, minimum.contains(property.getName()));
		}
		return table;
	}

	private void addRow(ListTable table, String name, String value, boolean required) {
		Table.Row row = table.newRow();
		row.getCell(0).setData(name);
		row.getCell(1).setData(value);
		row.getCell(2).setData(String.valueOf(required));
	}
}
