package com.renletro.utils.data.xml;

import com.renletro.utils.data.XMLBlock;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/** A serializer for the {@link XMLBlock} object. This writes the block data as a CDATA section
 * inside an 'xml' element.
 * 
 * @see XMLBlock
 * @see XMLSerializer */
public class XMLBlockWriter extends DefaultXMLWriter {

	// Public ...............................................................................

	/* (non-Javadoc)
	 * @see com.renletro.utils.xml.DefaultXMLWriter#write(java.lang.Object,
	 * com.renletro.utils.xml.XMLSerializer) */
	@Override
	public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
		// A null block writes nothing.
		if (
			null == data
		) {
			return;
		}

		XMLBlock block = (XMLBlock)data;

		pullSerializer.startTag("xml");
		// The block text is written as CDATA inside the xml element (split where it holds "]]"), the form
		// XMLBlockReader looks for.
		pullSerializer.cdata(block.getXML());

		pullSerializer.endTag();

		if (autoFlush) {
			pullSerializer.flush();
		}
	}
}
