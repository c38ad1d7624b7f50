package com.renletro.utils.http.xml;

import com.renletro.utils.http.Code;
import com.renletro.utils.http.ErrorResponse;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.microformats.xml.LinkReader;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseReader extends DefaultXMLReader<Response> {
	
	private static Logger logger = LogManager.getLogger(ResponseReader.class);

	@Override
	public Response parse(XMLParser parser) throws XMLParserException, IOException {
		
		Response output = null;
		
		LinkReader linkReader = null;
		ArrayList<Link> links = null;
		
		do {
			
			if(XMLStreamConstants.END_ELEMENT == parser.getEventType()) {
				
				if("response".equalsIgnoreCase(parser.getName())) break;
				
			} else if(XMLStreamConstants.START_ELEMENT == parser.getEventType()) {
				
				if("response".equalsIgnoreCase(parser.getName())) {
					
					output = createResponse(parser);
					
					// Deserialise the source attribute:
					output.source(parser.getAttributeValue(null, "id"));
					
				} else if("data".equalsIgnoreCase(parser.getName())) {
					
					processData(parser, output);
					
				} else if("link".equalsIgnoreCase(parser.getName())) {
					
					if(null == linkReader) {
						
						/* Now that we know we need to process one or more links, we'll create a LinkReader and set it up to parse tags
						 * individually.
						 * We'll also create a temporary storage list for those links, so that they can be
						 * added to the returned response once parsing is complete.
						 */
						
						linkReader = new LinkReader().setSingleTag(true);
						links = new ArrayList<>();
					}
					
					links.addAll(linkReader.parse(parser));
 				}
			}
			
		} while(parser.next() != XMLStreamConstants.END_DOCUMENT);
		
		// Assimilate the links if need be:
		if(null != links && null != output) output.addLinks(links);
		
		return output;
		
	}
	
	protected Response createResponse(XMLParser parser) throws XMLParserException {
		
		Response output = null;
		
		String codeValue = parser.getAttributeValue(null, "status");
		
		// The status code is mandatory:
		if(null == codeValue) 
			throw new XMLParserException("Invalid Response message, must provide attribute: status with a valid Code");
		
		Code code = Code.valueOf(codeValue);
		
		// Create the response:
		if(code.isFailure()) {
			output = new ErrorResponse();
		} else {
			output = new Response();
		}
		
		// Deserialising the status, at least:
		output.code(code);
		
		return output;
	}
	
	private void processData(XMLParser parser, Response container) throws XMLParserException, IOException {
		
		/* If we have a data tag, then the XML data contains a serialised package of data.
		 * The data package MAY contain any content.
		 * If the attribute 'java.class' has been defined, then the text content is converted
		 * to the class by that fully qualified name.
		 * If the attribute 'xml.parser' has been defined, then that class is created as an
		 * XMLReader and used to parse the content. THIS IS A REFLECTION TEXTUAL ATTRIBUTE!
		 * Otherwise, it will read text.
		 */
		Object data = null;
		
		int index = parser.getAttributeCount() - 1; // We use the fact that data TAGs could have attributes!
		String name = null;
		
		boolean found = false;
		
		while(0 <= index && !found) {
			name = parser.getAttributeName(index);
			
			if("java.class".equals(name)) {
				
				found = true;
				if(logger.isDebugEnabled()) logger.debug("Response data package is an instance of: " + parser.getAttributeValue(index));
				data = convertJavaData(parser, parser.getAttributeValue(index));
				
			} else if("xml.parser".equals(name)) {
				
				found = true;
				if(logger.isDebugEnabled()) logger.debug("Response data package can be deserialised by: " + parser.getAttributeValue(index));
				data = parseData(parser, parser.getAttributeValue(index));
				
			}
			
			index--;
		}
		
		// If no attribute described the data package, then read it as text:
		if(!found && XMLStreamConstants.CHARACTERS == parser.next()) {
			data = parser.getText();
		}
		
		container.data(data);
	}
	
	private Object parseData(XMLParser parser, String className) throws XMLParserException, IOException{
		
		Object output = null;
		
		try {
			Class<?> readerClass = (Class)new ClassSerialiser().fromString(className);
			// Only XMLReader implementations may be instantiated from the document:
			if(!XMLReader.class.isAssignableFrom(readerClass)) throw new IllegalArgumentException("Not an XMLReader: " + className);
			XMLReader<?> proxy = (XMLReader)readerClass.getConstructor((Class[])null).newInstance((Object[])null);
			output = proxy.parse(parser);
		} catch(Exception e) {
			logger.error("Invalid parser class: " + className, e);
		}
		
		// A failsafe return: if we can't parse the data, then we may at least return a string as a last resort option:
		return null == output ? parser.getText() : output;
	}
	
	/** Converts the cell to a Java, string-based reference.
	 * 
	 * @param parser the parser positioned on the cell
	 * @param className the class name to convert to.
	 * @return the Java language instance of the node, but if this cannot be generated, then the string reference.
	 * @throws XMLParserException if the XML structure could not be navigated correctly.
	 * @throws IOException if the XML could not be interpreted
	 */
	private Object convertJavaData(XMLParser parser, String className) throws XMLParserException, IOException {

		Object cellData = null;
		String dataAsString = null;
		if(XMLStreamConstants.CHARACTERS == parser.next()) {

			dataAsString = parser.getText();
			cellData = convertStringData(dataAsString, className);
		}
		
		return null == cellData ? dataAsString : cellData;
	}

}
