/*
 * Writes a Table.Column as an element named by the column's xmlName. Its properties become
 * attributes, and highlights are packed into one Base64 attribute. The id is always taken from the
 * column. A name attribute is added only when it differs from the qualified name, which is written
 * as the element's text. When no java.class or xml.parser property is present, the column's type
 * goes to attributeOfClassPrototype.
 */
package com.renletro.utils.microformats.xml;

import com.renletro.utils.Property;
import com.renletro.utils.css.Highlight;
import com.renletro.utils.data.Table;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

/**
 * Writes a TH to an XML stream
 */
public class ThWriter
	extends DefaultXMLWriter
{
	//
	//	FIELDS
	//	Nothing beyond defaults
	//
	
	//
	//	DELEGATE
	//
	@Override
	public void write ( final Object data, final XMLSerializer pullSerializer ) 
		throws IOException, XMLStreamException
	{
		if ( null == data )
			return;
		
		// The value must be a Table.Column, and the element name comes from the column rather than
		// being fixed to th.
		Table.Column col = (Table.Column) data;
		pullSerializer.startTag( col.xmlName() );
		attributes ( pullSerializer, col, col.getProperties () );
		
		// Name?
		if ( hasName(col) )
			attribute( pullSerializer, "name", col.getName() );
		
		// Qualified name?
		if ( hasQName(col) )
			pullSerializer.text ( col.getQName() );

		pullSerializer.endTag();
		
		if ( autoFlush)
			pullSerializer.flush();
	}

	
	//
	//	HELPERS
	//
	private void attributes( final XMLSerializer pullSerializer, final Table.Column column, final Collection<Property<?>> attr )
		throws IOException, XMLStreamException
	{
		// Stays true unless a java.class or xml.parser property is found; that property is then
		// written as it stands and no type is derived from the column.
		boolean autoType = true;
		
		// When the property collection is null, no type attribute is written either, but the id
		// still is.
		if ( null != attr ) {
			// General properties
			for ( final Property<?> attribute : attr ) {
				if ( "java.class".equals ( attribute.getName() )) {
					autoType = false;
					
				}else if ( "xml.parser".equals ( attribute.getName() )) {
					autoType = false;
					
				}else if ( "id".equals ( attribute.getName() )) {
					// Written separately below
					continue;
				
				} else if ( "highlights".equals ( attribute.getName() )) {
					encode ( pullSerializer, attribute );
					
					continue;
				}
				
				attribute ( pullSerializer, attribute );
			}
			
			// Automatic java.class sniffing?
			if ( autoType ) {
				final Class<?> protoType = column.getType();
				attributeOfClassPrototype ( pullSerializer, protoType );
			}
		}
		
		// The ID is always derived from the column
		attribute ( pullSerializer, "id", column.getId() );
	}
	
	
	private void encode( final XMLSerializer pullSerializer, final Property<?> attribute )
		throws IOException, XMLStreamException
	{
		// Highlights are serialised to XML, joined with '|' and Base64-encoded as UTF-8, so the
		// attribute holds only Base64 characters and ThReader can decode and split it back.
		final StringBuilder stringValue = new StringBuilder ( 128 );
		
		final Highlight.Writer writer = new Highlight.Writer ();
		
		Object highlights = attribute.getValue ();
		
		if ( highlights instanceof Highlight )
			stringValue.append ( ((Highlight)highlights).toXML () );
		
		else if ( highlights.getClass().isArray() ) {
			for ( int i=0; i < Array.getLength ( highlights ); i++ ) {
				// A separator goes in whenever the buffer already holds text, so two highlights A
				// and B yield "A|B".
				if ( 0 != stringValue.length() )
					// If previous, then join
					stringValue.append ( "|" );
				
				Object o = Array.get ( highlights, i );
				
				if ( o instanceof Highlight )
					// Write XML
					writer.write ( o, stringValue );
			}
			
		} else if ( highlights instanceof Collection<?> ) {
			final Collection<?> col = (Collection<?>) highlights;
			
			for ( final Object o : col ) {
				if ( 0 != stringValue.length() )
					// If previous, then join
					stringValue.append ( "|" );
				
				if ( o instanceof Highlight )
					writer.write ( o, stringValue );
			}
				
		}
		
		// Nothing is written when no highlight produced XML, so an empty array or collection
		// leaves the attribute out.
		if ( 0 != stringValue.length() )
			// Finally write it out
			attribute ( pullSerializer, 
					attribute.getName(), 
					Strings.encodeAsBase64 ( stringValue.toString().getBytes( Strings.UTF8_CHARACTERSET ) ) );
	}


	protected boolean hasQName( final Table.Column column ) {
		return (null != column && null != column.getQName() && 0 < column.getQName().length()) ; 
	}


	protected boolean hasName( final Table.Column column ) {
		// For example, name "price" with qname "price" returns false, so only the text is written,
		// and ThReader reads that text back as the qualified name.
		return (null != column && null != column.getName() && 0 < column.getName().length() &&
				! column.getName().equals( column.getQName() )) ; 
	}
	
}
