package com.renletro.utils.data.mime.xml;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.xml.ToXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Helper Class for processing exported Xml after applying an XSL transformation 
 * layer to the Xml marshalling process. Runs a marshalled XML document 
 * through an XSLT transformation before it is written to the output.
 * <p>
 * Note: This marshaler does not support unmarshaling. The input Xml for the Transform is marshaled
 * from the input object - it is not expected to be unmarshalled.
 * </p>
 */
public class XsltMarshaler implements Marshaler 
{	
	private static final String UNMARSHAL_ERROR = "Operation Not supported. Cannot unmarshal an XML stream that " +
			"has been processed by an external XSL transformation.";
	
	/**
	 * This one Transformer is reused by every marshal call. javax.xml.transform Transformer
	 * instances are not thread-safe, so one marshaler must not serve concurrent calls.
	 */
	private Transformer transformer;
	/**
	 * Holds the XSLT option name, which is the xml.parser value, not a full MIME type.
	 * getContentType reports it and the error messages quote it.
	 */
	private String mime;

	public XsltMarshaler(String mimeOption, XsltFactory factory) throws TransformerConfigurationException 
	{
		// The factory chooses the stylesheet by option name. A null answer means the option is
		// unknown.
		transformer = factory.createXsltTranformer(mimeOption);
		if (null == transformer) 
		{ 
			// MarshalerException is thrown here without being declared, so it is unchecked. It
			// reaches callers of the constructor as a runtime exception.
			throw new MarshalerException("XSLT MIME option: " + mimeOption + " not supported, could not find an XSLT " +
					"Transformer in the supplied factory");
		}
		this.mime = mimeOption;
	}

	/**
	 * Marshals an Xml Serialisable object (com.renletro.utils.xml.ToXml) to an a character stream. 
	 * This implementation converts the input object into an Xml representation then wraps that in an 
	 * Xsl transform (as configured by the MIME option) before sending it on to the 
	 * character stream.
	 * 
	 * @param object Object to marshal as Xml
	 * @param writer Writer to return character stream to
	 * @throws IOException Error accessing the character stream
	 * @throws MarshalerException If the input object does not impliment XML serialisation.  
	 */
	public void marshal(Object object, Writer writer) throws IOException, MarshalerException
	{
		if (!(object instanceof ToXML))
		{
			throw new MarshalerException("Cannot marshal as XML, input object does not support XML serialisation");
		}
		ToXML xmlObj = (ToXML)object;
		// Marshal the content in the XML Serialisable object to a byte array
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
		// The whole XML document is built in memory before the transform starts. The buffer starts
		// at 1024 bytes and grows as needed, so memory use follows document size.
		xmlObj.createXMLWriter().write(xmlObj, buffer);
		// Wrap the byte array in an Xml Source to feed the XSLT tansformer
		ByteArrayInputStream output = new ByteArrayInputStream(buffer.toByteArray());
		// Feeding bytes rather than characters leaves the XML parser to read the encoding from the
		// document itself.
		try 
		{
			// Output the trasformed Xml to the target character stream
			transformer.transform(new StreamSource(output), new StreamResult(writer));
		} 
		catch (TransformerException e)
		{
			// Wrap the TransformerException as a MarshalerException
			throw new MarshalerException("Failed to transform Xml using MIME XSLT option: " + mime, e);
		}
	}

	/**
	 * Marshals an Xml Serialisable object (com.renletro.utils.xml.ToXml) to an OutputStream. 
	 * This implementation converts the object into an Xml representation then runs it through 
	 * the XSL transform before writing it to the OutputStream.
	 * 
	 * @param object Object to marshal as Xml
	 * @param os OutputStream to return
	 * @throws IOException Error accessing the OutputStream
	 * @throws MarshalerException If the input object does not impliment XML serialisation.
	 */
	public void marshal(Object object, OutputStream os) throws IOException, MarshalerException
	{
		if (!(object instanceof ToXML))
		{
			throw new MarshalerException("Cannot marshal as XML, input object does not support XML serialisation");
		}
		ToXML xmlObj = (ToXML)object;
		// Marshal the content in the XML Serialisable object to a byte array
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
		xmlObj.createXMLWriter().write(xmlObj, buffer);
		// Wrap the byte array in an Xml Source to feed the XSLT tansformer
		ByteArrayInputStream output = new ByteArrayInputStream(buffer.toByteArray());
		// These are the same steps as the Writer form; only the result target differs. Here the
		// transformer's own output settings decide the byte encoding.
		try
		{
			// Output the trasformed Xml to the OutputStream passed in to this method
			transformer.transform(new StreamSource(output), new StreamResult(os));
		} 
		catch (TransformerException e)
		{
			// Wrap the TransformerException as a MarshalerException
			throw new MarshalerException("Failed to transform Xml using MIME XSLT option: " + mime, e);
		}
	}

	/**
	 * Marshals an Xml Serialisable object (com.renletro.utils.xml.ToXml) to an OutputStream. 
	 * This implementation converts the object into an Xml representation then runs it through 
	 * the XSL transform, writing the result in the requested encoding.
	 * 
	 * @param object Object to marshal as Xml
	 * @param os OutputStream to return
	 * @param characterSet Encoding to use when writing to the OutputStream
	 * @throws IOException Error accessing the OutputStream
	 * @throws MarshalerException If the input object does not impliment XML serialisation.
	 */
	public void marshal(Object object, OutputStream os, String characterSet) 
		throws IOException, MarshalerException 
	{
		// Wrap the Output Stream in a Writer for character set encoding
		marshal(object, new OutputStreamWriter(os, characterSet));
	}

	/**
	 * This implementation does not support unmarshaling.
	 * <p>
	 * The input Xml for the Transform is marshaled from the input object - it is not expected to be unmarshalled
	 * and if we allowed unmarshaling valuable information could be lost.
	 * </p>
	 * @param is Ignored.
	 * @throws IOException Ignored. 
	 * @throws MarshalerException signalling unsupported operation.
	 */
	public ToXML unmarshal(InputStream is) throws IOException, MarshalerException 
	{
		// Every unmarshal form throws. Callers can check isUnmarshalingSupported first to avoid
		// this.
		throw new MarshalerException (XsltMarshaler.UNMARSHAL_ERROR);
	}
	
	/**
	 * This implementation does not support unmarshaling.
	 * <p>
	 * The input Xml for the Transform is marshaled from the input object - it is not expected to be unmarshalled
	 * and if we allowed unmarshaling valuable information could be lost.
	 * </p>
	 * @param is Ignored.
	 * @param characterSet Ignored.
	 * @throws IOException Ignored. 
	 * @throws MarshalerException signalling unsupported operation.
	 */
	public ToXML unmarshal(InputStream is, String characterSet) 
		throws IOException, MarshalerException 
	{
		throw new MarshalerException (XsltMarshaler.UNMARSHAL_ERROR);
	}

	/**
	 * This implementation does not support unmarshaling.
	 * <p>
	 * The input Xml for the Transform is marshaled from the input object - it is not expected to be unmarshalled
	 * and if we allowed unmarshaling valuable information could be lost.
	 * </p>
	 * @param characterStream Ignored.
	 * @throws MarshalerException is thrown as this operation is not supported for an XSLT transformer.
	 */
	public ToXML unmarshal(Reader characterStream) throws IOException, MarshalerException 
	{
		throw new MarshalerException (XsltMarshaler.UNMARSHAL_ERROR);
	}

	
	/**
	 * This marshaler does not support unmarshaling.
	 * <p>
	 * The input Xml for the Transform is marshaled from the input object - it is not expected to be unmarshalled
	 * and if we allowed unmarshaling valuable information could be lost.
	 * </p>
	 * @return false means the Marshaler does not unmarshal.
	 */
	public boolean isUnmarshalingSupported() 
	{
		return false;
	}


	/**
	 * Answers the MIME flavour this Marshaler works with - <code>application/xml</code> in this case.
	 * 
	 * @return MIME flavour that this marshaler works with.
	 */
	public MIME getOutputMIME()
	{
		// Always application/xml, whatever flavour setMIME or setContentType stored.
		return MIME.APPLICATION_XML;
	}


	/**
	 * Sets the MIME Xml flavour this marshaler works with - <code>application/xml; xml.parser="option"</code> 
	 * or <code>text/xml; xml.parser="option"</code>.
	 * 
	 * @param flavour MIME flavour for Xml, must be a type specified in {@link MIME}
	 */
	public void setMIME(MIME flavour)
	{
		// The flavour matters only for the option parsed out of its content-type string. Neither
		// this nor setContentType rebuilds the transformer, so the stylesheet stays the one chosen
		// in the constructor even when the reported option changes.
		setContentType(flavour.toUTF8ContentType());
	}

	/**
	 * Sets the Content-Type this marshaler works with - should be: 
	 * <code>application/xml; xml.parser="option"</code> or <code>text/xml; xml.parser="option"</code>.
	 * 
	 * @param flavour MIME flavour for Xml, may be followed by additinoal params.
	 */
	public void setContentType(String flavour)
	{
		// Parse the xsltOption from the Content-Header
		this.mime = Headers.getXsltOptionFromHeader(flavour);
	}


	/**
	 * Answers the attached XML transform option for this marshaler, in Content-Type format - 
	 * <code>application/xml; xml.parser="option"</code>.
	 * @return Full Content-Type header giving the type/flavour of data returned.  
	 */
	public String getContentType() 
	{
		if (null != mime)
		{
			// The option is appended unquoted. Option X gives the UTF-8 application/xml content
			// type followed by "; xml.parser=X". A null option leaves the plain type.
			return MIME.APPLICATION_XML.toUTF8ContentType() + "; " + "xml.parser" + "=" + mime;
		}
		return MIME.APPLICATION_XML.toUTF8ContentType();
	}
}
