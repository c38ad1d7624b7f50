/*
 * Serialises Link objects as link elements whose attribute names match those LinkReader
 * recognises. write dispatches on the runtime type. A single Link becomes one element. A
 * Collection or array is wrapped in one links element, and each member is fed back through write,
 * so nested collections yield nested links elements.
 */
package com.renletro.utils.microformats.xml;

import com.renletro.utils.microformats.Link;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

/**
 * Writes one or more LINKs to an XML stream
 */
public class LinkWriter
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
	@SuppressWarnings("unchecked")
	public void write ( final Object data, final XMLSerializer serializer ) 
		throws IOException, XMLStreamException
	{
		// Any other value, null included, writes nothing, but the flush at the end still runs.
		if ( data instanceof Link ) {
			// Link?
			writeLink ( (Link) data, serializer	);
			
		} else if ( data instanceof Collection ) {
			// Collection? Wrapped in one <links> element, the document holds a single root
			serializer.startTag ( "links" );
			Collection<?> stuff = (Collection<?>) data;
			// Recursion lets members be Links or further collections, and each recursive call also
			// flushes when autoFlush is set.
			for ( Object object : stuff )
				write ( object, serializer );
			serializer.endTag ();
			
		} else if ( null != data && data.getClass().isArray() ) {
			// Array? Wrapped as a collection is
			serializer.startTag ( "links" );
			// Array.getLength and Array.get handle primitive as well as object arrays; elements
			// that are not Links write nothing in the recursive call.
			int size = Array.getLength ( data );
			for ( int i=0; i < size; i++ )
				write ( Array.get ( data, i ), serializer );
			serializer.endTag ();
		}
		
		if ( autoFlush )
			serializer.flush();
	}

	
	//
	//	HELPERS
	//
	private void writeLink ( final Link link, final XMLSerializer serializer )
		throws IOException, XMLStreamException
	{
		// Only non-null fields become attributes, so an empty string is written but a null is left
		// out; LinkReader later drops a link whose href is missing or empty.
		serializer.startTag ( "link" );

		if ( null != link.name() ) attribute ( serializer, "name", link.name() );
		if ( null != link.charset() ) attribute ( serializer, "charset", link.charset() );
		if ( null != link.href() ) attribute ( serializer, "href", link.href() );
		if ( null != link.hreflang() ) attribute ( serializer, "hreflang", link.hreflang() );
		if ( null != link.type() ) attribute ( serializer, "type", link.type() );
		if ( null != link.rel() ) attribute ( serializer, "rel", link.rel() );
		if ( null != link.rev() ) attribute ( serializer, "rev", link.rev() );
		if ( null != link.media() ) attribute ( serializer, "media", link.media() );
		if ( null != link.id() ) attribute ( serializer, "id", link.id() );
		if ( null != link.clazz() ) attribute ( serializer, "clazz", link.clazz() );
		if ( null != link.style() ) attribute ( serializer, "style", link.style() );
		if ( null != link.title() ) attribute ( serializer, "title", link.title() );
		if ( null != link.tags() ) attribute ( serializer, "tags", link.tags() );
		
		serializer.endTag ();
	}

	
}
