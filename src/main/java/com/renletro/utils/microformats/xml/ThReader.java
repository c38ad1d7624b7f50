/*
 * Rebuilds a Th from a th element. The start tag's attributes fill in name, qualified name, type
 * and highlights, and any other attribute becomes a plain property. Text inside the element then
 * sets the qualified name, and the matching end tag returns the result. Highlights arrive as one
 * Base64 attribute and are decoded into a Highlight array stored as the highlights property, the
 * reverse of ThWriter's encoding.
 */
package com.renletro.utils.microformats.xml;

import com.renletro.utils.css.Highlight;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads a {@link Th} from an XML stream
 */
public class ThReader
	extends DefaultXMLReader<Th>
{	
	//
	//	DELEGATES
	//
	@Override
	public Th parse ( final XMLParser parser ) throws XMLParserException, IOException {
		Th output = null;
		
		String colName = null;
		String colQName = null;
		String name = null;
		
		do {
			
			// Start tag
			if ( 1 == parser.getEventType() ) {
				
				if ( "th".equalsIgnoreCase( parser.getName()) ) {
					output = new Th();
					// Attributes
					final int propertyCount = parser.getAttributeCount();
					for (int i = 0; i < propertyCount; i++) {
						name = parser.getAttributeName ( i );
						if ( name.equals ( "name" ))
							colName = parser.getAttributeValue ( i );

						else if ( name.equals ( "qname" ))
							colQName = parser.getAttributeValue ( i );
						
						else if ( name.equals ( "highlights" ))
							setHighlights ( output, parser.getAttributeValue ( i ) );
						
						else if ( name.equals ( "java.class" ))
							output.setType ( (Class<?>) new ClassSerialiser ().fromString ( parser.getAttributeValue ( i ) ) );
						
						else
							output.getProperties().add( name, parser.getAttributeValue ( i ) );
					}
					// Nice names, if not specified, use URI name as the name
					if ( null != colName ) {
						// For example, qname="urn:x" with no name gives name "urn:x" and no
						// qualified name until text arrives, while name="Price" qname="urn:x" sets
						// both.
						output.setName( colName );
						if ( null != colQName )
							output.setQName( colQName );
						
					} else if ( null != colQName )
						output.setName( colQName );
				}
			
			// End tag
			} else if ( 2 == parser.getEventType() ) {
				if ( "th".equalsIgnoreCase ( parser.getName()) )
					return output;
				
			// Text
			} else if ( 4 == parser.getEventType() && null != output ) {

				// The text is the qualified name, which also names the column when no name was given
				output.setQName ( parser.getText() );
			}
			
		} while ( 8 != parser.next() );
		
		return output;
	}
	
	
	private void setHighlights ( final Th output, final String attributeValue )
		throws XMLParserException, IOException
	{
		if ( null == attributeValue || 0 == attributeValue.length () )
			return;
		
		// The value is Base64 of UTF-8 text holding highlight XML fragments joined by '|', as
		// ThWriter.encode produces; each fragment is parsed on its own.
		String stringValue = Strings.decodeFromBase64 ( 
				attributeValue, Strings.UTF8_CHARACTERSET );
		
		String[] highlightXML = Strings.split ( stringValue, '|' );
		
		Highlight[] highlights = new Highlight [ highlightXML.length ];
		
		Highlight.Reader reader = new Highlight.Reader ();
		
		for ( int i=0; i < highlightXML.length; i++ )
			highlights[i] = reader.parse ( new StringReader ( highlightXML[i] ) );
		
		output.getProperties ().add("highlights", highlights);
	}


}
