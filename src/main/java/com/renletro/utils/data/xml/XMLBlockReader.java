package com.renletro.utils.data.xml;

import com.renletro.utils.data.XMLBlock;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;

import javax.xml.stream.XMLStreamConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** An {@link XMLBlock} parser. This does not implement the parser in a traditional sense. The
 * {@link XMLBlockReader} will read on the input stream only so long as necessary to locate the
 * 'xml' element and when it does so extracts its CDATA content into an {@code XMLBlock}. The value
 * of this is that this is able to read all kinds of data from the stream without having to
 * interpret the contents in any way. The output may be serialized again using the
 * {@link XMLBlockWriter} thus replicating the data from the input XML element. */
public class XMLBlockReader extends DefaultXMLReader<XMLBlock> {

	// Static ...............................................................................

	/** Log4j log class constant. */
	public static Logger logger = LogManager.getLogger(XMLBlockReader.class);

	// Public ...............................................................................

	/* (non-Javadoc)
	 * @see com.renletro.utils.xml.DefaultXMLReader#parse(com.renletro.utils.xml.XMLParser) */
	@Override
	public XMLBlock parse(XMLParser parser) throws XMLParserException, IOException {
		logger.debug("Begin parsing an XML Block...");
		XMLBlock output = null;

		// This is true only while the last start element was 'xml', matched case-insensitively.
		// Any other start or end element clears it, so only CDATA that comes before the xml
		// element's first child or closing tag is taken.
		boolean inXMLBlock = false;
		// Block: Main Loop
		do {
			// The current event is checked before the parser advances, so a parser already
			// positioned on the xml start tag is handled.
			if (
				XMLStreamConstants.START_ELEMENT == parser.getEventType()
			) {
				if (
					"xml"
						.equalsIgnoreCase(parser.getName())
				) {
					inXMLBlock = true;
				} else {
					// Set to false here as well just in case we have sub-elements that somehow
					// contain the xml element name we are looking for in another context
					inXMLBlock = false;
				}
			} else if (
				XMLStreamConstants.CDATA == parser.getEventType()
			) {
				if (
					inXMLBlock
				) {
					// Consecutive CDATA sections are joined, so a block holding "]]>" comes back
					// whole. The parser is left on the event after them, and the rest of the input
					// is not read.
					StringBuilder text = new StringBuilder(parser.getText());
					while (XMLStreamConstants.CDATA == parser.next()) {
						text.append(parser.getText());
					}
					output = new XMLBlock(text.toString());
					break;
				}
			} else if (
				XMLStreamConstants.END_ELEMENT == parser.getEventType()
			) {
				inXMLBlock = false;
				// No break or return since may have more than on xml element
			}

		} while (
			parser.next() != XMLStreamConstants.END_DOCUMENT
		);

		// Block: Validate the response
		if (
			null == output
		) {
			logger.warn("XML block not found - should be wrapped in CDATA section");
			// Reaching the end of the document without that CDATA is an error, never a null
			// result. Plain text content in the xml element does not count.
			throw new XMLParserException("XML block not found - should be wrapped in CDATA section");
		}

		logger.debug("Finished parsing an XML Block, returning XMLBlock data object");
		return output;
	}
}
