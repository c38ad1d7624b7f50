/*
 * Rebuilds a Tr from a tr element. Each td start tag goes to a lazily created TdReader, which
 * consumes events up to that cell's end tag. Returned cells are added to the row, and the tr end
 * tag returns it.
 */
package com.renletro.utils.microformats.xml;

import com.renletro.utils.microformats.Td;
import com.renletro.utils.microformats.Tr;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;

/**
 * Reads a {@link Tr} from an XML stream
 */
public class TrReader
	extends DefaultXMLReader<Tr>
{	
	//
	//	CONTEXT
	//
	private TdReader delegate;
	

	//
	//	CONSTRUCT
	//
	public TrReader() {
		super ();
	}

	
	//
	//	DELEGATES
	//
	@Override
	public Tr parse ( final XMLParser parser ) throws XMLParserException, IOException {
		Tr output = null;
		Td cell = null;
		
		do {
			
			// Start tag
			if ( 1 == parser.getEventType() ) {
				
				if ( "tr".equalsIgnoreCase( parser.getName()) ) {
					output = new Tr();
				
				} else if ( "td".equalsIgnoreCase( parser.getName()) ) {
					// Cells are parsed by the delegate
					if ( null == delegate )
						delegate = new TdReader ();
					
					// The delegate leaves the parser on the td end tag, so the next call to next()
					// resumes after the cell; a td seen before any tr is parsed but dropped.
					cell = delegate.parse ( parser );
					if ( null != cell && null != output )
						output.add( cell );
				}
			
			// End tag
			} else if ( 2 == parser.getEventType() ) {
				if ( "tr".equalsIgnoreCase ( parser.getName()) )
					return output;
			}
			
		} while ( 8 != parser.next() );
		
		return output;
	}
	
}
