/*
 * Wraps a StAX stream reader built by one static Aalto input factory and exposes a pull-parser
 * style API over it. Each constructor creates the reader from a Reader or an InputStream, with an
 * optional encoding. A creation failure is logged and rethrown unchecked. Most accessors delegate
 * directly to the reader. next and nextTag turn XMLStreamException into XMLParserException.
 * Rewinding is refused here, and isRewindable reports false so callers can test before calling
 * rewind.
 */
package com.renletro.utils.xml;

import com.renletro.error.RenletroRuntimeException;
import com.fasterxml.aalto.stax.InputFactoryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLParser {

  private static Logger logger = LogManager.getLogger(XMLParser.class);

	// Event codes for the parser
  public static final int START_DOCUMENT = XMLStreamReader.START_DOCUMENT;
  public static final int END_DOCUMENT = XMLStreamReader.END_DOCUMENT;
  public static final int START_TAG = XMLStreamReader.START_ELEMENT;
  public static final int END_TAG = XMLStreamReader.END_ELEMENT;
  public static final int TEXT = XMLStreamReader.CHARACTERS;
  public static final int CDATA = XMLStreamReader.CDATA;

  /**
   * Static, so every instance shares this factory and its settings, and a subclass that assigns it
   * changes the factory for all parsers created afterwards.
   */
  protected static InputFactoryImpl factory = 
  		new InputFactoryImpl();

  static {
  	factory.configureForSpeed();
  	factory.setProperty( "javax.xml.stream.isNamespaceAware", false );
  	// Namespace awareness and external entity support are both turned off for every reader this
  	// factory builds.
  	factory.setProperty( "javax.xml.stream.isSupportingExternalEntities", false );
  } 
  
  /**
   * Stays null when the protected no-argument constructor is used, so a subclass must set it
   * before any accessor is called.
   */
  protected XMLStreamReader staxParser;
  
  protected XMLParser(){}

  public XMLParser( final Reader reader ) {
  	try {
  		this.staxParser = factory.createXMLStreamReader( reader );
  	} catch ( Exception e ) {
      logger.fatal( 
          "XML library error, cannot recover, re-throwing as a RuntimeException", e );
      throw new RenletroRuntimeException( e );
  	}
  }

  public XMLParser( final InputStream in ) {
  	// A null encoding takes the raw byte stream branch and leaves encoding detection to the
  	// factory.
  	this( in, null );
  }

  public XMLParser( final InputStream in, final String encoding ) {

  	try {
  		if ( null == encoding ) {
        this.staxParser = factory.createXMLStreamReader( in );
      } else {
      	// An unknown encoding name makes InputStreamReader throw, which the catch below turns into
      	// a RenletroRuntimeException.
      	this.staxParser = factory.createXMLStreamReader( new InputStreamReader( in, encoding ) );
      }
  	} catch ( Exception e ) {
      logger.fatal( 
          "XML library error, cannot recover, re-throwing as a RuntimeException", e );
      throw new RenletroRuntimeException( e );
  	}
  }

  public void defineEntityReplacementText( 
      final String entityName, final String replacementText ) 
      throws XMLParserException {
    // Always throws; entity replacement text cannot be defined through this parser.
    throw new XMLParserException("not suppoerted");
  }

  public int getAttributeCount(){
    return staxParser.getAttributeCount();
  }

  public String getAttributeName( final int index ){
    // Only the local part is returned, so any prefix is dropped; use getAttributePrefix for it.
    return staxParser.getAttributeName( index ).getLocalPart();
  }

  public String getAttributeNamespace( final int index ){
    return staxParser.getAttributeNamespace( index );
  }

  public String getAttributePrefix( final int index ){
    return staxParser.getAttributePrefix( index );
  }

  public String getAttributeType( final int index ){
    return staxParser.getAttributeType( index );
  }

  public String getAttributeValue( final int index ){
    return staxParser.getAttributeValue( index );
  }

  public String getAttributeValue( final String namespace, final String name ){
    return staxParser.getAttributeValue( namespace, name );
  }

  public int getEventType() throws XMLParserException {
    return staxParser.getEventType();
  }

  public String getName(){
    return staxParser.getName().getLocalPart();
  }

  public String getNamespace(){
    return staxParser.getNamespaceURI();
  }

  public String getNamespace( final String prefix ){
    return staxParser.getNamespaceURI( prefix );
  }

  public int getNamespaceCount() throws XMLParserException {
    return staxParser.getNamespaceCount();
  }

  public String getNamespacePrefix( final int pos ) throws XMLParserException {
    return staxParser.getNamespacePrefix( pos );
  }

  public String getNamespaceUri( final int pos ) throws XMLParserException {
    return staxParser.getNamespaceURI( pos );
  }

  public String getPrefix(){
    return staxParser.getPrefix();
  }

  public String getText(){
    return staxParser.getText();
  }

  public boolean isAttributeDefault( final int index ){
    // Inverts the StAX flag, so true means the attribute was not written in the document.
    return !staxParser.isAttributeSpecified( index );
  }

  public boolean isWhitespace() throws XMLParserException {
    return staxParser.isWhiteSpace();
  }

  public int next() throws XMLParserException, IOException {
    try {
      // The returned event code can be compared against the constants above, which hold the same
      // values as the StAX codes.
      return staxParser.next();
    } catch ( XMLStreamException e ) {
      throw new XMLParserException( e );
    }
  }

  public int nextTag() throws XMLParserException, IOException {
    try {
      return staxParser.nextTag();
    } catch ( XMLStreamException e ) {
      throw new XMLParserException( e );
    }
  }

  public void rewind() throws XMLParserException {
    // Throws an unchecked exception, not XMLParserException, so callers should check isRewindable
    // first.
    throw new RenletroRuntimeException( "IO Stream Operation: rewind is not supported by this parser" );
  }

  public boolean isRewindable() {
    return false;
  }

  
}
