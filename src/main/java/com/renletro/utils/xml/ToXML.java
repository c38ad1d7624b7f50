package com.renletro.utils.xml;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.stream.XMLStreamException;

/**
 * An object that implements this interface can be marshalled to and unmarshalled from XML.
 * 
 */
public interface ToXML extends Serializable {

  /* statics to be used on data parsing */
  public static final String PROPERTY_XML_PARSER = "xml.parser";

  public static final String PROPERTY_JAVA_CLASS = "java.class";

  /**
   * Returns XML name of the object.
   * @return element name
   */
  public String xmlName();

  /**
   * Returns a reader class capable of creating the ToXML interface from an XML element.
   * @return the XMLReader class to use in creating this object
   */
  public Class<? extends XMLReader<?>> xmlReaderClass();

  /**
   * Returns a XMLWriter class capable of building an XML element from this interface.
   * @return the XMLWriter class for this component
   */
  public Class<? extends XMLWriter> xmlWriterClass();

  /**
   * Provide a string XML representation of this element 
   * @return XML element representing this object
   */
  public String toXML();

  /**
   * Provide an XMLWriter for this component
   * @return XMLWriter for this component
   */
  public XMLWriter createXMLWriter();

  /**
   * Write this structure as an XML element, into the passed XML serializer
   * @param out the XML serializer to write this element onto
   * @throws IOException
   * @throws XMLStreamException
   */
  public void toXML( XMLSerializer out ) 
      throws IOException, XMLStreamException;

}
