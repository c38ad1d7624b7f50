package com.renletro.utils.data;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.data.xml.XMLBlockReader;
import com.renletro.utils.data.xml.XMLBlockWriter;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A block of raw XML text, kept as it is and not interpreted until it is filtered.
 *
 * @see com.renletro.utils.data.xml.XMLBlockReader
 * @see com.renletro.utils.data.xml.XMLBlockWriter
 * @see com.renletro.utils.data.transform.XpathTransformer
 */
public final class XMLBlock implements ToXML {

	private static final long serialVersionUID = 1L;

	private final String xml;

	public XMLBlock(String xml) {
		this.xml = xml;
	}

	/**
	 * @return the raw XML text.
	 */
	public String getXML() {
		return xml;
	}

	/**
	 * Evaluate one XPath expression against the XML.
	 *
	 * @param xpath The XPath expression.
	 * @return the string value of each matching node, in document order, or an empty list.
	 * @throws RenletroRuntimeException if the XML cannot be parsed or the expression is invalid.
	 */
	public List<String> runFilter(String xpath) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			Document document = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath()
					.evaluate(xpath, document, XPathConstants.NODESET);

			if (0 == nodes.getLength()) {
				return Collections.emptyList();
			}

			List<String> output = new ArrayList<String>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++) {
				output.add(nodes.item(i).getTextContent());
			}
			return output;
		}
		catch (Exception e) {
			throw new RenletroRuntimeException("Cannot run XPath [" + xpath + "] on the XML block", e);
		}
	}

	/**
	 * The raw XML.
	 */
	@Override
	public String toString() {
		return xml;
	}

	@Override
	public String xmlName() {
		return "xml";
	}

	@Override
	public Class<? extends XMLReader<?>> xmlReaderClass() {
		return XMLBlockReader.class;
	}

	@Override
	public Class<? extends XMLWriter> xmlWriterClass() {
		return XMLBlockWriter.class;
	}

	@Override
	public String toXML() {
		return createXMLWriter().write(this, new StringBuilder(xml.length() + 32)).toString();
	}

	@Override
	public XMLWriter createXMLWriter() {
		return new XMLBlockWriter();
	}

	@Override
	public void toXML(XMLSerializer serializerToUse) throws IOException, XMLStreamException {
		createXMLWriter().write(this, serializerToUse);
	}
}
