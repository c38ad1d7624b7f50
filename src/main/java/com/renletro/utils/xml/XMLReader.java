/*
 * Declares readers that build a T from XML, taking an existing XMLParser, a byte stream with or
 * without a character set, a Reader, a URI or a String.
 */
package com.renletro.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

public interface XMLReader<T> {

  public T parse( XMLParser parser ) throws XMLParserException, IOException;

  public T parse( InputStream in ) throws XMLParserException, IOException;

  public T parse( InputStream in, String characterSet ) throws XMLParserException, IOException;

  public T parse( Reader reader ) throws XMLParserException, IOException;

  public T parse( URI in ) throws XMLParserException, IOException;

  public T parse( String text ) throws XMLParserException, IOException;

}
