package com.renletro.utils.data.xml;

import com.renletro.utils.app.SystemContext;
import com.renletro.utils.css.Style;
import com.renletro.utils.css.TableStyler;
import com.renletro.utils.data.Table;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * XML cell writer for a {@link Table} data cell.
 */
public class CellWriter extends DefaultXMLWriter {


	/**
	 * Public option name for setting indicating whether column IDs are to be included in writing cells.
	 */
	public static final String OPTION_INCLUDE_COLUMN_ID = SystemContext.getOptionName(CellWriter.class, "include", "column", "id");

	/**
	 * Default setting to indicate whether column IDs should be included in the writing of cells.
	 */
	private static boolean INCLUDE_COLUMN_ID = false;

	static {
		INCLUDE_COLUMN_ID = SystemContext.get().loadConfiguration(CellWriter.class).getBooleanProperty(
				OPTION_INCLUDE_COLUMN_ID,
				INCLUDE_COLUMN_ID);
	}

	/**
	 * Style associated with this cell writer.  May be null.
	 */
	private final TableStyler styler;

	/**
	 * Optional Serialiser used to convert cell data values into string-values.
	 */
	private Serialiser dataWriter;

	/**
	 * Create a new cell writer with no style.
	 */
	public CellWriter() {
		this(null);
	}

	/**
	 * Create a new cell writer with the given table styling.
	 * 
	 * @param styler Table styling to use.  May be null.
	 */
	public CellWriter(TableStyler styler) {
		this.styler = styler;
	}

	// -------------------------------------------------------------------------
	// Getters / Setters
	// -------------------------------------------------------------------------

	/**
	 * Return the object writer being used to convert cell data objects into strings, in order to add it to the XML output.
	 * <p>
	 * If it is null, then the inherited data object writing is used.
	 * 
	 * @return
	 */
	public Serialiser getDataWriter() {
		return dataWriter;
	}

	/**
	 * Set the object writer to use to convert data objects into their string-form, in order to add it to the XML output.
	 * <p>
	 * If this is left null, then the inherited data object writing is used instead.
	 * 
	 * @param dataWriter
	 */
	public void setDataWriter(Serialiser dataWriter) {

		this.dataWriter = dataWriter;
	
	}

	// -------------------------------------------------------------------------
	// Helpers methods.
	// -------------------------------------------------------------------------

	/**
	 * Return true if the given cell has any content that needs to be written out to XML.
	 * 
	 * @param cell Data cell to be considered.
	 * @return True if the given cell needs to be written out as XML.
	 */
	protected boolean hasContent(Table.Cell cell) {
		if(null == cell) return false;
		return null != cell.getData();
	}

	/**
	 * Write out the given cell to the XML pull serialiser.
	 * 
	 * @param data Table cell to write to the XML pull serialiser.
	 * @throws IOException
	 * @throws XMLStreamException
	 * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object, com.renletro.utils.xml.XMLSerializer)
	 */
	@Override
	public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		if(null == data) return;
		Table.Cell cast = (Table.Cell) data;
		pullSerializer.startTag(cast.xmlName());
		writeAttributes(pullSerializer, cast);
		writeBody(cast, pullSerializer);
		pullSerializer.endTag();
		if(autoFlush) pullSerializer.flush();
	}

	/**
	 * Write the given data cell, using the provide style <b>in preference to any style headings registered with 
	 * the given cell's column</b>.
	 * <p>
	 * This may be used when the cell writer is writing specially-styled rows (e.g. row with highlight rules). Note: the given inline string should
	 * have any {@link Style} information already encoded, so that it can be written out directly.
	 * 
	 * @param data Cell data to write.
	 * @param pullSerializer Serialiser to write the supplied cell's data.
	 * @param inlineStyle Inline string representation of cell style to apply to this cell, overriding the column's associated style (if any).
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public void write(Table.Cell data, XMLSerializer pullSerializer, String inlineStyle) throws IOException, XMLStreamException {
		if(null == data) return;
		Table.Cell cast = data;
    pullSerializer.startTag(cast.xmlName());
		writeAttributes(pullSerializer, cast, inlineStyle);
		writeBody(cast, pullSerializer);
		pullSerializer.endTag();
		if(autoFlush) pullSerializer.flush();
	}

	/**
	 * Write attributes for a (style)-specific cell.
	 * 
	 * @param pullSerializer XML pull serialiser to write the cells attributes to.
	 * @param cell Data cell with attributes to write.
	 * @param style Style associated with this cell (may be null).
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	private void writeAttributes(
			XMLSerializer pullSerializer, 
			Table.Cell cell,
			String style) throws IOException, XMLStreamException {
		if(INCLUDE_COLUMN_ID) {
			pullSerializer.attribute("columnId", cell.getColumn().getId());
		}

		if(null != style) {
			pullSerializer.attribute("style", style);
		} else if(null != styler && null != cell.getColumn()) {
			Style columnStyle = styler.getStyle(cell);
			if(null != columnStyle) {
				pullSerializer.attribute("style", columnStyle.toInlineString());
			}
		}
	}

	/**
	 * Write attributes for the given data cell.
	 * 
	 * @param pullSerializer XML pull serialiser to write the cells attributes to.
	 * @param cell Data cell with attributes to write.
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	protected void writeAttributes(XMLSerializer pullSerializer, Table.Cell cell) throws IOException, XMLStreamException {
		if(null != cell.getColumn()) {
			if(INCLUDE_COLUMN_ID) {
				pullSerializer.attribute("columnId", cell.getColumn().getId());
			}

			if(null != styler) {
				Style style = styler.getStyle(cell);
				if(null != style) {
					pullSerializer.attribute("style", style.toInlineString());
				}
			}
		}
	}


	/**
	 * Write body of the given data cell.
	 * 
	 * @param cell Table cell to be converted to XML text.
	 * @param pullSerializer XML pull serialiser to write the given cell's body to.
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	private void writeBody(
			Table.Cell cell, 
			XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		if(hasContent(cell)) {
			Object data = cell.getData();
			if(null == dataWriter) {
				writeDataObject(pullSerializer, data);
			} else {
				String value = dataWriter.toString(data); 
				if(null != value) {
					pullSerializer.text(value);
				}
			}
		}
	}



}
