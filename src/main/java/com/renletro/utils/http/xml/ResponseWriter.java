/*
 * Serialises a Response into one XML element whose status and id attributes, link children and
 * data child are what ResponseReader reads back. A null value writes nothing, and any other
 * non-Response value is first wrapped in a new Response.
 */
package com.renletro.utils.http.xml;

import com.renletro.utils.http.Response;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.microformats.xml.LinkWriter;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

public class ResponseWriter extends DefaultXMLWriter {

	@Override
	public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		
		if(null == data) return;
		if(!(data instanceof Response)) data = new Response(data);
		
		Response cast = (Response)data;
		// Attributes must follow startTag before any child is opened, so links and data are
		// written only after all of them.
		pullSerializer.startTag(cast.xmlName());
		
		attribute(pullSerializer, "status", cast.code().toString());
		attribute(pullSerializer, "id", cast.source());
		
		// A status that is neither failure nor success gets neither flag.
		if(cast.isFailure()) {
			attribute(pullSerializer, "error", "true");
		} else if(cast.isSuccess()) {
			attribute(pullSerializer, "success", "true");
		}
		
		if(cast.hasLinks()) processLinks(cast, pullSerializer);
		
		if(null != cast.data()) processData(cast.data(), pullSerializer);
		
		pullSerializer.endTag();
		
		if(autoFlush) pullSerializer.flush();
	}
	
	private void processLinks(Response cast, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		
		LinkWriter delegate = new LinkWriter();
		
		Iterator<Link> itr = cast.linkIterator();
		while(itr.hasNext()) {
			
			delegate.write(itr.next(), pullSerializer);
		}
		
	}
	
	private void processData(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		
		// ResponseReader looks on this element for a java.class or xml.parser attribute and
		// otherwise takes its text.
		pullSerializer.startTag("data");

		// Check for a class attribute, for an object:
		attributeOfDataObject(pullSerializer, data);
		
		// The value as a text node or tag:
		
		writeDataObject(pullSerializer, data);
		
		pullSerializer.endTag();
	}
}
