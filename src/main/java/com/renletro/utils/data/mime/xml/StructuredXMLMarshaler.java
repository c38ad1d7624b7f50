package com.renletro.utils.data.mime.xml;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.xml.StructuredTableWriter;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/** 
 * Simply wraps the StructuredTableWriter into the Crystal specific interface.
 * Note, Structured XML is generally an export format and cannot be parsed back into Crystal data objects.
 * This marshaler will not support input streams.
 */
public class StructuredXMLMarshaler implements Marshaler {

  public static final String OPTION_XSD_LOCATION = "xsdLocation";
  
  /** The message we send is anyone tries to unmarshal a structured XML file. */
  private static final String UNMARSHAL_ERROR = "Operation Not supported. Structured XML is an export format and not a supported input format";
  
  /**
   * Construction always leaves a non-null delegate.
   */
  StructuredTableWriter delegate = new StructuredTableWriter();
  
  public StructuredXMLMarshaler() {
    super();
    delegate = new StructuredTableWriter();
  }

  public StructuredXMLMarshaler(String xsdLocation) {
    // Chains to this() so the delegate exists before the XSD location is applied.
    this();
    delegate.setXsdLocation(xsdLocation);
  }
  
  public StructuredXMLMarshaler(PropertyBag config) {
    this();
    // A null config throws NullPointerException. Without the "xsdLocation" option the delegate
    // keeps its default.
    String xsdLocation = config.getProperty(OPTION_XSD_LOCATION);
    if (null != xsdLocation) { // only set when an XSD location is configured
      delegate.setXsdLocation(xsdLocation);
    }
  }
  
  @Override
  public void marshal(Object object, Writer writer) throws IOException, MarshalerException {
    // The whole document is built in memory first, so the writer receives nothing if the delegate
    // fails partway. The capacity only sets the starting size.
    StringBuilder buffer = delegate.write(object, new StringBuilder(1024)); // arbitrary sized buffer
    writer.write(buffer.toString());
  }

  @Override
  public void marshal(Object object, OutputStream os) throws IOException, MarshalerException {
    // The stream variants pass straight to the delegate without buffering here.
    delegate.write(object, os);
  }

  @Override
  public void marshal(Object object, OutputStream os, String characterSet) throws IOException, MarshalerException {
    delegate.write(object, os, characterSet);
  }

  /** 
   * Structured XML is an export format and cannot be unmarshaled.
   * 
   * @throws IOException
   * @throws MarshalerException
   * @see com.renletro.utils.io.Marshaler#unmarshal(java.io.InputStream)
   */
  @Override
  public Object unmarshal(InputStream is) throws IOException, MarshalerException {
    throw new MarshalerException(UNMARSHAL_ERROR);
  }

  /** 
   * Structured XML is an export format and cannot be unmarshaled.
   * 
   * @throws IOException
   * @throws MarshalerException
   * @see com.renletro.utils.io.Marshaler#unmarshal(java.io.InputStream, java.lang.String)
   */
  @Override
  public Object unmarshal(InputStream is, String characterSet) throws IOException, MarshalerException {
    throw new MarshalerException(UNMARSHAL_ERROR);
  }

  /** 
   * Structured XML is an export format and cannot be unmarshaled.
   * 
   * @throws IOException
   * @throws MarshalerException
   * @see com.renletro.utils.io.Marshaler#unmarshal(java.io.Reader)
   */
  @Override
  public Object unmarshal(Reader characterStream) throws IOException, MarshalerException {
    throw new MarshalerException(UNMARSHAL_ERROR);
  }

  /**
   * Every unmarshal overload throws MarshalerException whatever the input, so callers should check
   * this first.
   */
  @Override
  public boolean isUnmarshalingSupported() {
    return false;
  }

  @Override
  public MIME getOutputMIME() {
    return MIME.APPLICATION_CRYSTAL;
  }

  @Override
  public String getContentType() {
    // Derived from this marshaler itself. setMIME and setContentType never change it.
    return Headers.createMarshalerContentType(this);
  }

  /** A null operation as structured XML needs no changes and it's content type is based on the options passed to the marshaler */
  @Override
  public void setMIME(MIME flavour) {
    // does nothing. Mime has no impact on the way we write Structured XML
  }

  /** A null operation as this marshaler's content type is based on the options passed to the marshaler */
  @Override
  public void setContentType(String flavour) {
    // does nothing. Mime has no impact on the way we write Structured XML
  }
  
  

}
