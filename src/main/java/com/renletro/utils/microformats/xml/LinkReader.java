package com.renletro.utils.microformats.xml;

import com.renletro.utils.microformats.Link;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads one or more LINKs from an XML stream
 */
public class LinkReader
	extends DefaultXMLReader<Collection<Link>>
{	
	
	//
	//	CONTEXT
	//
	private String enclosing = null;
	private boolean single = false;
	
	
	//
	//	CONSTRUCT
	//
	public LinkReader() { }

	/**
	 * Set the parsing to stop after the first <code>&lt;link&gt;</code> 
	 * tag found.
	 * @param flag	if <code>true</code> only pick up the first <code>&lt;link&gt;</code> tag
	 * @return <code>this</code>
	 */
	public LinkReader setSingleTag ( final boolean flag ) {
		this.single = flag;
		return this;
	}

	/**
	 * Set the tag whose end tag stops the parsing of 
	 * <code>&lt;link&gt;</code> tags.
	 * @param name		Enclosing tag to look for
	 * @return <code>this</code>
	 */
	public LinkReader setEnclosingTag ( final String name ) {
		this.enclosing = name;
		return this;
	}

	
	//
	//	DELEGATES
	//
	@Override
	public Collection<Link> parse ( final XMLParser parser ) 
		throws XMLParserException, IOException 
	{
		Set<Link> links = new HashSet<Link>();
		Link read = null;
		
		String endTag = getEnclosingTag (parser);
		
		do{
			
			// End of the enclosing tag?
			if ( 2 == parser.getEventType() ) {
				
				if ( endTag.equalsIgnoreCase ( parser.getName() ) )
					return links;
				
			}
			
			// <link> ?
			else if ( 1 == parser.getEventType() &&
					"link".equalsIgnoreCase( parser.getName()) )
			{
				read = readAttributes (parser);
				if ( null != read ) 
					links.add ( read );
				
				if ( single )
					return links;
			}
			
		} while ( 8 != parser.next() );
		
		return links;
	}
	
	
	private Link readAttributes ( final XMLParser parser ) {
		Link link = new Link ();
		String name = null;
		
		for ( int i=0; i < parser.getAttributeCount (); i++ ) {
			name = parser.getAttributeName ( i );
			
			if ( "name".equalsIgnoreCase ( name ) )
				link.name ( parser.getAttributeValue (i) );
			
			else if ( "charset".equalsIgnoreCase ( name ) )
				link.charset ( parser.getAttributeValue (i) );
			
			else if ( "href".equalsIgnoreCase ( name ) )
				link.href ( parser.getAttributeValue (i) );
			
			else if ( "hreflang".equalsIgnoreCase ( name ) )
				link.hreflang ( parser.getAttributeValue (i) );
			
			else if ( "type".equalsIgnoreCase ( name ) )
				link.type ( parser.getAttributeValue (i) );
			
			else if ( "rel".equalsIgnoreCase ( name ) )
				link.rel ( parser.getAttributeValue (i) );
			
			else if ( "rev".equalsIgnoreCase ( name ) )
				link.rev ( parser.getAttributeValue (i) );
			
			else if ( "media".equalsIgnoreCase ( name ) )
				link.media ( parser.getAttributeValue (i) );
			
			else if ( "id".equalsIgnoreCase ( name ) )
				link.id ( parser.getAttributeValue (i) );
			
			else if ( "clazz".equalsIgnoreCase ( name ) )
				link.clazz ( parser.getAttributeValue (i) );
			
			else if ( "style".equalsIgnoreCase ( name ) )
				link.style ( parser.getAttributeValue (i) );
			
			else if ( "title".equalsIgnoreCase ( name ) )
				link.title ( parser.getAttributeValue (i) );
			
			else if ( "tags".equalsIgnoreCase ( name ) )
				link.tags ( parser.getAttributeValue (i) );
		}
		
		if ( null != link.href() && 0 != link.href().length() )
			return link;
		
		return null;
	}		
	
	
	private String getEnclosingTag ( final XMLParser parser ) {
		// First preference - set from outside
		if ( null != enclosing && 0 != enclosing.trim().length() )
			return enclosing;
		
		String endTag = null;
		
		try {
			// Skip to the first start element (past the document start or whitespace)
			while ( 1 != parser.getEventType() && 8 != parser.next() );
			endTag = parser.getName ();
			
		} catch ( Exception ignore ) {
		}
		if ( null == endTag )
			endTag = "";
		
		return endTag;
	}
	
}
