/*
 * Writes a td element from either a Td or any other non-null object. A Td gives column and
 * java.class attributes plus its data. Any other object is cast to Table.Cell and written with
 * CellWriter's attribute and data handling. The java.class attribute carries Class.getName, the
 * form TdReader passes to its class parser.
 */
package com.renletro.utils.microformats.xml;

import com.renletro.utils.css.TableStyler;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.xml.CellWriter;
import com.renletro.utils.microformats.Td;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes a TD to an XML stream
 */
public class TdWriter
	extends CellWriter
{
	//
	//	FIELDS
	//	Nothing beyond defaults
	//
	
	//
	//	CONSTRUCT
	//
	public TdWriter() { }
	
	public TdWriter( final TableStyler styler ) {
		super ( styler );
	}
	

	//
	//	DELEGATE
	//
	@Override
	public void write ( final Object data, final XMLSerializer pullSerializer ) 
		throws IOException, XMLStreamException
	{
		// A null value writes no element at all, so a row keeps only its non-null cells.
		if ( null == data )
			return;
		
		pullSerializer.startTag("td");
		
		if ( data instanceof Td )
			// TD?
			writeTd ( (Td) data, pullSerializer	);
		else
			// Cell?
			writeCell ( (Table.Cell) data, pullSerializer	);
		
		pullSerializer.endTag ();
		
		if ( autoFlush )
			pullSerializer.flush ();
	}

	
	//
	//	HELPERS
	//
	private void writeCell ( final Table.Cell cell, final XMLSerializer pullSerializer )
		throws IOException, XMLStreamException
	{
		if ( null != cell ) {
			// Attributes
			super.writeAttributes( pullSerializer, cell );
			
			// Data
			if ( null != cell.getData() )
				this.writeDataObject ( pullSerializer, cell.getData () );
		}
	}
	
	private void writeTd ( final Td data, final XMLSerializer pullSerializer )
		throws IOException, XMLStreamException
	{
		if ( null == data ) return;
		
		// Attributes are emitted before the data because they must directly follow the start tag.
		if ( null != data.getName() )
			// Column
			attribute ( pullSerializer, "column", data.getName() );
		if ( null != data.getType() )
			// Java class
			attribute ( pullSerializer, "java.class", data.getType().getName () );
		
		if ( null != data.getData () )
			// Cell data
			this.writeDataObject ( pullSerializer, data.getData () );
	}

}
