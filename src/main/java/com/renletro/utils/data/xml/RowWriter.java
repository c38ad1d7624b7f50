package com.renletro.utils.data.xml;

import com.renletro.utils.css.Highlight;
import com.renletro.utils.css.RowHighlight;
import com.renletro.utils.css.TableStyler;
import com.renletro.utils.data.Table;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Write out an XML representation of a data row, as part of a data table.
 * <p>
 * This class will defer to any {@link XMLWriter} array registered with this instance.  If such an array has been 
 * specified, then the corresponding element from this array will be used to write out each cell.  Otherwise, the
 * XML writer created by the row's first cell is used to write out each of the row's cells.
 * 
 * 
 */
public class RowWriter extends DefaultXMLWriter {

	/**
	 * Style-customiser / row highlighter attached to this writer.  If not null and it has a row highlighter, it is
	 * used to work out the inline style passed to the {@link CellWriter} instances that are writing the row's cells.
	 */
	private final TableStyler styler;

	/**
	 * Optional array of {@link XMLWriter} instances used to write out row cells.
	 * <p>
	 * If this is not null, these XML writers will be used to write out the cells of any row passed into this
	 * {@link RowWriter} instance.  Otherwise, the writer created by the row's first cell will be used.
	 */
	private XMLWriter[] cellWriters;

	/**
	 * Create a new row-writer with no associated style-/customiser.
	 */
	public RowWriter() {
		this(null);
	}

	/**
	 * Create a new row-writer with an associated styler/customiser.
	 * 
	 * @param tableStyler An optional customiser/style-definition used when writing the cells of this
	 * row writer.  May be null.
	 */
	public RowWriter(TableStyler tableStyler) {
		this.styler = tableStyler;
	}

	// -------------------------------------------------------------------------
	// Getters / Setters
	// -------------------------------------------------------------------------

	public TableStyler getStyler() {
		return styler;
	}

	public XMLWriter[] getCellWriters() {
		return cellWriters;
	}

	public void setCellWriters(XMLWriter[] cellWriters) {
		this.cellWriters = cellWriters;
	}

	// -------------------------------------------------------------------------
	// IO methods
	// -------------------------------------------------------------------------

	/**
	 * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object, com.renletro.utils.xml.XMLSerializer)
	 */
	@Override
	public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		if(null == data) return;
		Table.Row cast = (Table.Row) data;
		pullSerializer.startTag(cast.xmlName());
		pullSerializer.attribute("id", getElementId(cast));
		if(null != styler && styler.hasRowHighlighter()) {
			body(cast, pullSerializer, styler);
		} else {
			body(cast, pullSerializer);
		}
		pullSerializer.endTag();
		if(autoFlush) pullSerializer.flush();
	}

  /**
   * Write out the default format for the supplied row.
   * 
   * @param row Row to be written to XML serialiser.
   * @param pullSerializer Serialiser to write supplied row.
   * @throws IOException
   * @throws XMLStreamException
   */
  protected void body(Table.Row row, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
    if(hasContent(row)) {
      for(int i = 0; i < row.getCellCount(); i++) {
        XMLWriter cellWriter = 
            null != cellWriters ? cellWriters[i] : row.getCell(0).createXMLWriter();
        cellWriter.setAutoFlush(autoFlush);
        cellWriter.write(row.getCell(i), pullSerializer);
      }
    }
  }
  
	  /**
	   * Write out the given row of table data, applying the supplied style rules (but conditional on any of the table's column styles).
	   * 
	   * @param row Data row to write to XML serialiser.
	   * @param pullSerializer XML serialiser to write the supplied row to.
	   * @param styles Styles to apply for each cell.
	   * @throws IOException
	   * @throws XMLStreamException
	   */
	  protected void body(
				Table.Row row, XMLSerializer pullSerializer, TableStyler styles) throws IOException, XMLStreamException {
		    if(hasContent(row)) {

		      // Either highlight the entire row, or the individual cell ...
		      
					String[] style = new String[row.getCellCount()];
					for (int i = 0; i < row.getCellCount(); i++) {
						Highlight h = styles.getHighlight(row.getCell(i));
						if (h instanceof RowHighlight && null != h.style()) {
							style[i] = h.style().toInlineString();
							// A row highlight applies its style to every cell of the row
							for (int j=0;j<style.length;j++) {
								if (j != i) style[j] = style[i];
							}
							break;
						}
						else if( null != h && null != h.style()) style[i] = h.style().toInlineString();

					}
					
						
					
		      
		      for(int i1 = 0; i1 < row.getCellCount(); i1++) {
		        CellWriter cellWriter = 
		            null != cellWriters ? (CellWriter) cellWriters[i1] : (CellWriter) row.getCell(0).createXMLWriter();
		        cellWriter.setAutoFlush(autoFlush);
		        cellWriter.write(row.getCell(i1), pullSerializer, style[i1]);
		      }
		    }
		  }


	/**
	 * Return true if the given row of cells has any content to be serialised.
	 * 
	 * @return True if the given row needs to be written to XML serialiser.
	 */
	private boolean hasContent(Table.Row row) {
		if(null != row) return 0 < row.getCellCount();
		return false;
	}

	/**
	 * Return the ID to use for the given row.
	 * 
	 * @param row Row to check.
	 * @return The ID used to uniquely identify this row in the serialiser output. 
	 */
	protected  String getElementId(Table.Row row) {
		if(null == row) return null;
		StringBuilder out = new StringBuilder("row");
		out.append((row.getRowIndex()));
		return out.toString();
	}
}
