/*
 * Writes objects that implement ToXML as XML through the XMLWriter each object creates, optionally
 * preceded by a configured header, and parses XML back only through a delegate XMLReader. The
 * delegate comes from a class name in the "xml.parser" property or in a content-type header, from
 * an instance, from a class, or from a ToXML template, and reflection failures become
 * RenletroRuntimeException. Without a delegate, every unmarshal call throws and
 * isUnmarshalingSupported reports false. When a byte-stream parse fails, the error message carries
 * up to 64 characters read from the stream at that point.
 */
package com.renletro.utils.data.mime.xml;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

public class ToXMLMarshaler implements Marshaler {

  private static final String MARSHAL_ERROR = "Cannot marshal objects that do not support the ToXML interface: ";
  
  private static final String UNMARSHAL_ERROR = "Operation Not supported. Cannot unmarshal an XML stream without an XMLReader.";

  /**
   * Null until a constructor or setDelegateReader supplies one; it decides both whether
   * unmarshaling works and which content type getContentType reports.
   */
  private XMLReader<?> delegateReader = null;
  /**
   * Set only through setContentType or setMIME; when non-null it overrides any content type
   * derived from the delegate.
   */
  private String contentType;
  /**
   * When null or empty, the writeHeader methods write nothing.
   */
  private String xmlHeader;
  
  
  /**
   * Passed unchanged to every XMLWriter created by marshal; stays null until setSkipAttributes is
   * called.
   */
  private String[] skipAttributes;
  
  public ToXMLMarshaler() {
    super();
  }
  
  /**
   * Loads the XMLReader class named by "xml.parser" and instantiates it through its public
   * no-argument constructor. A missing or empty value leaves the marshaler without a reader, and a
   * class that cannot be loaded or constructed raises RenletroRuntimeException.
   */
  public ToXMLMarshaler(PropertyBag config) {
    super();
    
    String instruction = config.getProperty("xml.parser");
    if (null != instruction && 0 != instruction.length()) {
      try {
        @SuppressWarnings("rawtypes")
        Class<? extends XMLReader> readerClass = (Class<? extends XMLReader<?>>) Class.forName(instruction);
        delegateReader = readerClass.getConstructor((Class<?>[]) null).newInstance((Object[]) null);
      }
      catch (Exception e) {
        throw new RenletroRuntimeException("Invalid parser class: " + instruction, e);
      }
    }
  }
  
  /**
   * Works like the PropertyBag constructor, except that the class name comes from
   * Headers.getXmlParserFromHeader applied to the given content type.
   */
  public ToXMLMarshaler(String contentType) {
    super();
    
    String instruction = Headers.getXmlParserFromHeader(contentType);
    if (null != instruction && 0 != instruction.length()) {
      try {
        @SuppressWarnings("rawtypes")
        Class<? extends XMLReader> readerClass = (Class<? extends XMLReader<?>>) Class.forName(instruction);
        delegateReader = readerClass.getConstructor((Class<?>[]) null).newInstance((Object[]) null);
      }
      catch (Exception e) {
        throw new RenletroRuntimeException("Invalid parser class: " + instruction, e);
      }
    }
  }

  /**
   * Stores the reader as given; null leaves unmarshaling unsupported.
   */
  public <R extends XMLReader<?>> ToXMLMarshaler(R reader) {
    super();
    this.delegateReader = reader;
  }

  /**
   * Class.newInstance needs an accessible no-argument constructor, and any failure is wrapped in
   * RenletroRuntimeException.
   */
  public ToXMLMarshaler(Class<? extends XMLReader<?>> reader) {
    super();
    try {
      this.delegateReader = reader.newInstance();
    }
    catch (Exception e) {
      throw new RenletroRuntimeException("Failed to create an instance of the requested XMLReader: " + reader, e);
    }
  }

  /**
   * Uses the reader class named by the template, so a failure surfaces through the Class
   * constructor.
   */
  public ToXMLMarshaler(ToXML template) {
    this(template.xmlReaderClass());
  }

  /**
   * This is a varargs method, so a call with no arguments stores an empty array, not null.
   */
  public void setSkipAttributes(String ... skipAttributes) {
    this.skipAttributes = skipAttributes;
  }
  
  /** 
   * Make sure that the stream will start with this header when it is written.
   * A new line is appended after the header if it is not already terminated with one.
   * 
   * @param xmlHeader the xml header to write to the stream.
   */
  public void setXMLHeader(String xmlHeader) {
    this.xmlHeader = xmlHeader;
  }
  
  @Override
  public void marshal(Object object, Writer writer) throws IOException, MarshalerException {
    // Objects that are not ToXML, including null, are rejected with a MarshalerException that
    // names the object.
    if (object instanceof ToXML) {
      writeHeader(writer);
      
      XMLWriter xmlWriter = ((ToXML) object).createXMLWriter();
      xmlWriter.setAutoFlush(false);
      xmlWriter.setSkipAttributes(skipAttributes);
      try {
        xmlWriter.write(object, writer);
        xmlWriter.flush();
      }
      catch (XMLStreamException e) {
        // Only XMLStreamException is wrapped; an IOException from the writer propagates unchanged.
        throw new MarshalerException(e);
      }
    }
    else {
      throw new MarshalerException(MARSHAL_ERROR + object);
    }
  }

  @Override
  public void marshal(Object object, OutputStream os) throws IOException, MarshalerException {
    // Byte streams without an explicit character set are encoded as UTF-8.
    marshal(object, os, "UTF-8");
  }

  @Override
  public void marshal(Object object, OutputStream os, String characterSet) throws IOException, MarshalerException {
    if (object instanceof ToXML) {
      XMLWriter xmlWriter = ((ToXML) object).createXMLWriter();
      xmlWriter.setAutoFlush(false);
      xmlWriter.setSkipAttributes(skipAttributes);
      try {
        // The header is encoded with the same character set as the body; an unknown set name fails
        // here as an IOException before any body bytes are written.
        writeHeader(os, characterSet);
        xmlWriter.write(object, os, characterSet);
        xmlWriter.flush();
      }
      catch (XMLStreamException e) {
        throw new MarshalerException(e);
      }
    }
    else {
      throw new MarshalerException(MARSHAL_ERROR + object);
    }
  }

  /** Add the given header to the output then clean up with a new line if the header doesn't already end with one */
  private void writeHeader(Writer writer) throws IOException {
    if (null==Strings.emptyToNull(xmlHeader))
      return;
    
    writer.write(xmlHeader);
    // A header without a line terminator is followed by Strings.NEW_LINE, so the XML body starts
    // on its own line.
    if (!Strings.isTerminatedLine(xmlHeader))
      writer.write(Strings.NEW_LINE);
  }
  
  /** Add the given header to the output then clean up with a new line if the header doesn't already end with one */
  private void writeHeader(OutputStream os, String characterSet) throws IOException {
    if (null==Strings.emptyToNull(xmlHeader))
      return;
    
    // The header bytes use the caller's character set so that the header and the body share one
    // encoding.
    os.write(xmlHeader.getBytes(characterSet));
    if (!Strings.isTerminatedLine(xmlHeader))
      os.write(Strings.NEW_LINE.getBytes(characterSet));
  }
  
  
  @Override
  public Object unmarshal(InputStream is) throws IOException, MarshalerException {
    if (null == delegateReader) {
      throw new MarshalerException(UNMARSHAL_ERROR);
    }
    
    try {
      return delegateReader.parse(is);
    }
    catch (XMLParserException e) {
      // The parser has already consumed part of the stream, so the sample is whatever it left
      // unread, which shows the input that follows the failure.
      String sample = readAhead(is);
      throw new MarshalerException(e + " before: "+ sample, e);
    }
  }

  @Override
  public Object unmarshal(InputStream is, String characterSet) throws IOException, MarshalerException {
    if (null == delegateReader) {
      throw new MarshalerException(UNMARSHAL_ERROR);
    }
    
    try {
      return delegateReader.parse(is, characterSet);
    }
    catch (XMLParserException e) {
      String sample = readAhead(is, characterSet);
      throw new MarshalerException(e + " before: "+ sample, e);
    }
  }

  private String readAhead(InputStream is) {
    // No character set is given here, so the platform default decodes the sample.
    return readAhead(new InputStreamReader(is));
  }
  
  private String readAhead(InputStream is, String characterSet) {
    try {
      return readAhead(new InputStreamReader(is,characterSet));
    }
    catch (UnsupportedEncodingException e) {
      // An unrecognised character set name falls back to UTF-8, so the error message still gets a
      // sample.
      return readAhead(new InputStreamReader(is,Strings.UTF8_CHARACTERSET));
    }
  }
  
  private String readAhead(InputStreamReader reader) {
    char [] sample = new char[64]; 
    int size = 0;
    try {
      // A single read of at most 64 chars; fewer may come back, and any read error is swallowed
      // because the sample only decorates an error already being thrown.
      size = reader.read(sample);
    }
    catch (Exception suppress) {}
    
    // At the end of the stream, read returns -1, which is clamped to 0 and gives an empty sample
    // instead of an exception.
    return new String(sample, 0, 0 > size ? 0 : size);
  }
  
  @Override
  public Object unmarshal(Reader characterStream) throws IOException, MarshalerException {
    if (null == delegateReader) {
      throw new MarshalerException(UNMARSHAL_ERROR);
    }
    
    try {
      return delegateReader.parse(characterStream);
    }
    catch (XMLParserException e) {
      // Character-stream failures carry no read-ahead sample.
      throw new MarshalerException(e);
    }
  }


  
  public XMLReader<?> getDelegateReader() {
    return delegateReader;
  }

  public void setDelegateReader(XMLReader<?> delegateReader) {
    this.delegateReader = delegateReader;
  }

  @Override
  public boolean isUnmarshalingSupported() {
    return null != delegateReader;
  }

  @Override
  public MIME getOutputMIME() {
    return MIME.APPLICATION_XML;
  }

  @Override
  public String getContentType() {
    if (null != contentType) { // return a specifically requested content type if possible.
      return contentType;
    }

    // When no parser is defined, plain XML is assumed: for example, the UTF-8 content type of
    // MIME.APPLICATION_XML.
    if (null == delegateReader) { // if no parser has been defined, assume standard XML without additional artefact
      return getOutputMIME().toUTF8ContentType();
    }
    
    // The content type names the delegate's class.
    return Headers.createXmlParserContentType(delegateReader.getClass());
  }

  @Override
  public void setMIME(MIME flavour) {
    // A null flavour throws NullPointerException; otherwise it stores the UTF-8 form, which then
    // overrides getContentType.
    setContentType(flavour.toUTF8ContentType());
  }

  @Override
  public void setContentType(String flavour) {
    this.contentType = flavour;
  }

}
