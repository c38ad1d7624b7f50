package com.renletro.utils.data.xml;

import com.renletro.utils.Property;
import com.renletro.utils.css.TableStyler;
import com.renletro.utils.data.Table;
import com.renletro.utils.io.ToString;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;

/** Serializes a {@link Table} as a table element with a thead and a tbody section. */
public class TableWriter extends DefaultXMLWriter {

	// Static ...............................................................................

	private static final AtomicInteger sequence = new AtomicInteger(0);

	// Public ...............................................................................

	/* (non-Javadoc)
	 * @see com.renletro.utils.xml.DefaultXMLWriter#write(java.lang.Object,
	 * com.renletro.utils.xml.XMLSerializer) */
	@Override
	public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		// A null table writes nothing, not even an empty table element. Any other non-Table
		// argument fails the cast below.
		if (
			null == data
		) {
			return;
		}

		Table table = (Table)data;
		pullSerializer.startTag(table.xmlName());
		// Attributes go straight after the start tag, before thead, because no attribute may
		// follow child content. When the table has no "id" property, this step takes one value
		// from the shared id sequence.
		attribute(pullSerializer, getAttributes(table));
		// thead always comes before tbody, and both sections are written even when the table has
		// no columns or no rows.
		addTableHeaders(table, pullSerializer);
		addTableBody(table, pullSerializer);
		pullSerializer.endTag();

		if (autoFlush) {
			pullSerializer.flush();
		}
	}

	// Private ..............................................................................

	private void addTableBody(Table table, XMLSerializer pullSerializer) throws IOException,
		XMLStreamException {
		if (
			null != table
		) {
			pullSerializer.startTag("tbody");
			addRows(table, pullSerializer);
			pullSerializer.endTag();
		}
	}

	private void addRows(Table table, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		// createRowWriter reads row 0, so an empty table must not reach it. Its tbody is left
		// empty instead.
		if (
			null != table
				&& 0 < table.getRowCount()
		) {
			RowWriter rowWriter = createRowWriter(table);
			int count = 0;
			for (Table.Row row : table) {
				rowWriter.write(row, pullSerializer);
				// Periodically flush to prevent large amount of buffered output. If the output
				// needs to be formatted i.e., new lines and indentation then you should override
				// this behaviour and provide your own writer that doesn't flush even when told to.
				if (++count >= 500) {
					// The counter resets at every 500th row. A 1200-row table flushes after rows
					// 500 and 1000, and the last 200 rows wait for the autoFlush in write or the
					// caller.
					count = 0;
					pullSerializer.flush();
				}
			}
		}
	}

	/**
	 * Creates the row writer for the table, with one cell writer per column.
	 * 
	 * @param table
	 * @return
	 */
	protected RowWriter createRowWriter(Table table) {
		// The row writer comes from the first row, so every row is written by that writer type. At
		// least one row must exist.
		RowWriter rowWriter = (RowWriter)table.getRow(0).createXMLWriter();
		rowWriter.setAutoFlush(autoFlush);

		// Don't provide a styler that has no rules
		TableStyler styler = rowWriter.getStyler();
		if (
			null != styler
				&& !styler.hasRules()
		) {
			// A styler with no rules is dropped, so the cell writers receive null instead.
			styler = null;
		}

		// There is one cell writer per column, in column order. All of them share the same styler,
		// and each takes its value formatter from its column type.
		CellWriter[] cellWriters = new CellWriter[table.getColumnCount()];
		for (int i = 0; i < cellWriters.length; i++) {
			cellWriters[i] = new CellWriter(styler);
			cellWriters[i].setDataWriter(ToString.DEFAULTS.get(table.getColumn(i).getType()));
			cellWriters[i].setAutoFlush(autoFlush);
		}
		rowWriter.setCellWriters(cellWriters);
		return rowWriter;
	}

	private void addTableHeaders(Table table, XMLSerializer pullSerializer) throws IOException,
		XMLStreamException {
		if (
			null != table
		) {
			pullSerializer.startTag("thead");
			addColumns(table, pullSerializer);
			pullSerializer.endTag();
		}
	}

	private void addColumns(Table table, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		if (
			null != table
				&& 0 < table.getColumnCount()
		) {
			Iterator<Table.Column> iterator = table.getColumnIterator();
			Table.Column col = null;
			XMLWriter writer = null;
			while (iterator.hasNext()) {
				col = iterator.next();
				// The writer is taken from the first column and reused, so every header cell is
				// written by the first column's writer type.
				if (null == writer) {
					// Create the writer once and reuse it for all columns.
					writer = col.createXMLWriter();
					writer.setAutoFlush(autoFlush);
				}
				writer.write(col, pullSerializer);
			}
		}
	}

	protected boolean hasContent(Table table) {
		if (
			null == table
		) {
			return false;
		}
		boolean result = false;

		// Any column or any row counts as content.
		result = 0 < table.getColumnCount()
			|| 0 < table.getRowCount();

		if (
			!result
				&& !table.getProperties().isEmpty() // We also count these as content
		) {
			// With no columns and no rows, only a "title" or "tfoot" property makes the table
			// count as content. Other properties do not.
			result = null != table.getProperties().get("title")
				|| null != table.getProperties().get("tfoot");
		}
		return result;
	}

	protected String getElementId(Table item) {
		if (
			null == item
		) {
			return null;
		}
		// Only a table without an identity gets an id; a table with one gets null. Each generated
		// id takes the next sequence value.
		if (
			null == item.getIdentity()
		) {
			String id = null;

			// The counter is static and atomic, so generated ids are unique across all writers and
			// threads in the process, e.g. "table1", then "table2".
			id = "table".concat(String.valueOf(sequence.incrementAndGet()));
			return id;
		}
		return null;
	}

	protected Collection<Property<?>> getAttributes(Table table) {

		Collection<Property<?>> attributes = null;
		if (
			null != table
				&& !table.getProperties().isEmpty()
		) {
			List<Property<?>> list = table.getProperties().toList();
			Property<?> id = table.getProperties().get("id");
			if (
				null == id
			) {
				list.add(new Property<String>("id", "table".concat(String.valueOf(sequence
					.incrementAndGet()))));
			}
			attributes = list;
		} else {
			// With no properties, the attribute list holds only the generated id.
			attributes = new ArrayList<Property<?>>(2);
			attributes.add(new Property<String>("id", "table".concat(String.valueOf(sequence
				.incrementAndGet()))));
		}
		return attributes;
	}
}
