package com.renletro.utils.xml;

import com.renletro.error.RenletroRuntimeException;
import com.fasterxml.aalto.stax.InputFactoryImpl;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser over a buffered stream that is marked at its start, so rewind() can restart parsing from
 * the beginning.
 */
public class RewindableXMLParser extends XMLParser {

  Logger logger = LogManager.getLogger(RewindableXMLParser.class);
	/**
	 * rewind only works while no more than this many bytes have been read from the stream since
	 * the mark. The StAX reader can read ahead of the events it has returned.
	 */
	private static final int REWIND_LIMIT = 2048;

  protected BufferedInputStream rewind;
  
  protected String inputEncoding;
  
  public RewindableXMLParser( final InputStream in ) {
    this(in, null);
  }

  public RewindableXMLParser( final InputStream in, final String encoding ) {
      this.inputEncoding = encoding;
    
      this.rewind = new BufferedInputStream( in );

      // Mark the start so that up to REWIND_LIMIT bytes can be read and rewound
      rewind.mark( REWIND_LIMIT );

      // factory is the static field inherited from XMLParser, so assigning it below replaces the
      // factory used by every XMLParser created afterwards.
      final InputFactoryImpl newFactory = new InputFactoryImpl();

      try {
        newFactory.configureForSpeed();
        newFactory.setProperty( "javax.xml.stream.isNamespaceAware", false );
        newFactory.setProperty( "javax.xml.stream.isSupportingExternalEntities", false );
        this.factory = newFactory;

        // Without an encoding, the reader works it out from the stream itself.
        if ( null == encoding ) {
          this.staxParser = newFactory.createXMLStreamReader( rewind );
        } else {
          this.staxParser = newFactory.createXMLStreamReader( new InputStreamReader( rewind, encoding ) );
        }
      } catch ( Exception e ) {
        logger.fatal( 
            "XML library error, cannot recover, re-throwing as a RuntimeException", e );
        throw new RenletroRuntimeException( e );
      }
  }
  
  
  @Override
  public void rewind() throws XMLParserException {

    try {
      // Go back to the marked start and mark it again
      rewind.reset();
      // Marks again so the stream can be rewound more than once.
      rewind.mark( REWIND_LIMIT );

      // We will attempt to get a parser initialized on the stream
      if ( null == inputEncoding ) {
        this.staxParser = this.factory.createXMLStreamReader( rewind );
      } else {
        this.staxParser = this.factory.createXMLStreamReader( new InputStreamReader( rewind, inputEncoding ) );
      }
    } catch ( Exception e ) {
      // A reset past the mark limit fails with IOException from the buffered stream and is
      // reported here as XMLParserException.
      throw new XMLParserException( e );
    }

  }

  @Override
  public boolean isRewindable() {
    return true;
  }
  
}
