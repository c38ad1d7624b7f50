/*
 * Rebuilds a Td from a td element. The column and java.class attributes on the start tag set the
 * name and type. Text inside sets the data, converted to that type when one was given, and the
 * matching end tag returns the result. Parsing starts from the parser's current event, so TrReader
 * can hand over a parser already positioned on the td start tag.
 */
package com.renletro.utils.microformats.xml;

import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.microformats.Td;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;

/**
 * Reads a {@link Td} from an XML stream
 */
public class TdReader
	extends DefaultXMLReader<Td>
{	
	//
	//	CONTEXT
	//
	private ClassSerialiser classParser;
	
	
	//
	//	CONSTRUCT
	//
	public TdReader() {
		super ();
	}

	
	//
	//	DELEGATES
	//
	@SuppressWarnings("unchecked")
	@Override
	public Td parse ( final XMLParser parser ) throws XMLParserException, IOException {
		Td output = null;
		
		String attrName = null;
		
		do {
			
			// Start tag
			if ( 1 == parser.getEventType() ) {
				
				if ( "td".equalsIgnoreCase( parser.getName()) ) {
					output = new Td();
					// Attributes
					final int propertyCount = parser.getAttributeCount();
					for (int i = 0; i < propertyCount; i++) {
						attrName = parser.getAttributeName ( i );
						// Attribute names are matched case-sensitively, unlike the tag name, and
						// other attributes are ignored.
						if ( attrName.equals ( "column" ))
							output.setName( parser.getAttributeValue ( i ));
						else if ( attrName.equals ( "java.class" )) {
							if ( null == classParser )
								classParser = new ClassSerialiser ();
							
							output.setType((Class<Object>)classParser.fromString ( parser.getAttributeValue ( i ))); 
						}
					}
				}
			
			// End tag
			} else if ( 2 == parser.getEventType() ) {
				if ( "td".equalsIgnoreCase ( parser.getName()) )
					return output;
				
			// Text
			} else if ( 4 == parser.getEventType() ) {
				if ( null != output ) {
					// Now have td to fill up
					if ( null != output.getType()) {
						// The type is known before any text arrives because attributes are read at
						// the start tag; each text event replaces the previous data, so the last
						// one wins.
						output.setData ( new ToString ().fromString ( parser.getText (), output.getType () ));
					} else
						output.setData ( parser.getText ());
				}
			}
			
		} while ( 8 != parser.next() );
		
		return output;
	}
	
	
}
