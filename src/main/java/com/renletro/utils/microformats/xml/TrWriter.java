/*
 * Writes a tr element from either a Tr or a Table.Row, passing each cell to one shared TdWriter
 * that emits the td elements.
 */
package com.renletro.utils.microformats.xml;

import com.renletro.utils.data.Table;
import com.renletro.utils.microformats.Tr;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes a TR to an XML stream
 */
public class TrWriter
	extends DefaultXMLWriter
{
	//
	//	FIELDS
	//
	private TdWriter delegate = new TdWriter();
	
	
	//
	//	CONSTRUCT
	//
	public TrWriter() { }


	//
	//	DELEGATE
	//
	@Override
	public void write ( final Object data, final XMLSerializer pullSerializer ) 
		throws IOException, XMLStreamException
	{
		if ( null == data )
			return;

		pullSerializer.startTag("tr");
		
		// Any object other than a Tr is cast to Table.Row.
		if ( data instanceof Tr )
			// Tr?
			writeTr ( (Tr) data, pullSerializer	);
		else
			// Table.Row?
			writeRow ( (Table.Row) data, pullSerializer	);
		
		pullSerializer.endTag ();
		
		if ( autoFlush )
			pullSerializer.flush ();
	}

	
	//
	//	HELPERS
	//
	private void writeRow ( final Table.Row row, final XMLSerializer pullSerializer ) throws IOException, XMLStreamException {
		// Copying autoFlush on every call keeps the delegate in step with later changes to this
		// writer's flag; when it is set, each cell is flushed and then the row.
		delegate.setAutoFlush ( autoFlush );
		
		for ( final Table.Cell cell : row )
			delegate.write ( cell, pullSerializer );
	}

	
	private void writeTr ( final Tr row, final XMLSerializer pullSerializer ) throws IOException, XMLStreamException {
		delegate.setAutoFlush ( autoFlush );
		
		for ( final Table.Cell cell : row )
			delegate.write ( cell, pullSerializer );
	}
	
}
