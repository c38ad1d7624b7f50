package com.renletro.utils.xml;

import com.renletro.error.RenletroRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements XMLWriter by forwarding every call through reflection to a delegate. A delegate may
 * support only some XMLWriter methods. Calling an unsupported one throws RenletroRuntimeException at
 * call time, not at construction. Failures inside delegate calls also reach callers as
 * RenletroRuntimeException.
 */
public class ProxyWriter implements XMLWriter {

  private static Logger logger = LogManager.getLogger(ProxyWriter.class);
	
  // Signatures used to look up the delegate methods
  private static final String METHOD_WRITE_OBJECT = "write(java.lang.Object)";
  /**
   * Each key must match the output of buildName exactly: the method name, then the parameter class
   * names from Class.getName, separated by commas with no spaces. A key that differs finds no
   * method, so the call reports the method as unsupported even when the delegate has it.
   */
  private static final String METHOD_WRITE_OBJECT_STREAM = 
      "write(java.lang.Object,java.io.OutputStream)";
  private static final String METHOD_WRITE_OBJECT_WRITER = 
      "write(java.lang.Object,java.io.Writer)";
  private static final String METHOD_WRITE_OBJECT_STREAM_STRING =
      "write(java.lang.Object,java.io.OutputStream,java.lang.String)";
  private static final String METHOD_WRITE_OBJECT_STRINGBUILDER =
      "write(java.lang.Object,java.lang.StringBuilder)";
  private static final String METHOD_WRITE_OBJECT_XMLPULLSERIALIZER =
      "write(java.lang.Object,com.renletro.utils.xml.XMLSerializer)";
  private static final String METHOD_GET_PULL = "getSerializer()";
  private static final String METHOD_IS_PRETTY_PRINT = "isPrettyPrint()";
  private static final String METHOD_SET_PRETTY_PRINT = "setPrettyPrint(boolean)";
  /**
   * Class.getName for a String array gives the JVM form "[Ljava.lang.String;", so this key must
   * use that form and not "java.lang.String[]".
   */
  private static final String METHOD_SET_SKIP_ATTRIBUTES =
      "setSkipAttributes([Ljava.lang.String;)";
  private static final String METHOD_FLUSH = "flush()";
  private static final String METHOD_IS_AUTO_FLUSH = "isAutoFlush()";
  private static final String METHOD_SET_AUTO_FLUSH = "setAutoFlush(boolean)";

  /** Actual Serializer delegate we are calling on. */
  private Class<?> serializerClass;
  
  /** Object instance we will call back on. */
  private Object instance;
  
  /** A map of Methods we can call on */
  private Map<String, Method> xmlSerializerMethods = 
      new HashMap<String, Method>();
  
  /**  
   * We use reflection to minimize binary dependencies. The delegate is 
   * created through its no-parameter constructor, then the methods it shares 
   * with XMLWriter are looked up and cached: 
   * 
   * com.renletro.utils.xml.XMLWriter.getSerializer()
   * com.renletro.utils.xml.XMLWriter.isAutoFlush()
   * com.renletro.utils.xml.XMLWriter.isPrettyPrint()
   * com.renletro.utils.xml.XMLWriter.setAutoFlush( boolean )
   * com.renletro.utils.xml.XMLWriter.setPrettyPrint( boolean )
   * com.renletro.utils.xml.XMLWriter.setSkipAttributes( String[] )
   * com.renletro.utils.xml.XMLWriter.flush()
   * 
   * com.renletro.utils.xml.XMLWriter.write( Object )
   * com.renletro.utils.xml.XMLWriter.write( Object, OutputStream )
   * com.renletro.utils.xml.XMLWriter.write( Object, OutputStream, String )
   * com.renletro.utils.xml.XMLWriter.write( Object, Writer )
   * com.renletro.utils.xml.XMLWriter.write( Object, StringBuilder )
   * com.renletro.utils.xml.XMLWriter.write( Object, XMLSerializer )
   * 
   * @param className
   * @throws ClassNotFoundException 
   * @throws IllegalArgumentException
   */
  public ProxyWriter( String className ) 
      throws ClassNotFoundException, IllegalArgumentException {

    // The named class need not implement XMLWriter. It only needs a public no-parameter
    // constructor and public methods that match XMLWriter by name and parameter types.
    this.serializerClass = Class.forName( className );
    
    // Passing null makes initialize create the delegate instance.
    initialize( null );
  }

  /**
   * We use reflection to minimize binary dependencies. Calls are delegated 
   * to the given instance, which should provide implementations of the non 
   * static methods defined in XMLWriter.
   * 
   * @param instance the delegate to call on
   */
  public ProxyWriter( Object instance ) 
      throws ClassNotFoundException, IllegalArgumentException {

    // A null instance fails here with NullPointerException, before any method lookup.
    this.serializerClass = instance.getClass();
    this.instance = instance;
    
    // The given instance is used as is; no new one is created.
    initialize( instance );
  }

  /**
   * We use reflection to minimize binary dependencies. The delegate must 
   * support: 1) a no parameter constructor 2) provide implementations of the 
   * non static methods defined in XMLWriter.
   *  
   * @param serializerClass
   */
  public ProxyWriter( Class<? extends XMLWriter> serializerClass ) 
      throws IllegalArgumentException {

    // Only the class is stored here; initialize creates the instance through the public
    // no-parameter constructor.
    this.serializerClass = serializerClass;
    
    initialize( null );
  }

  /**
   * Creates the delegate if none is given and caches its supported methods.
   * 
   * @param delegate the existing delegate, or null to create one
   * @throws IllegalArgumentException
   */
  private void initialize( Object delegate ) throws IllegalArgumentException {
    // Every checked reflection failure during setup is logged and rethrown as
    // IllegalArgumentException with the original as cause. Checked reflection exceptions therefore
    // never leave the constructors.
    try {
      // Create the delegate
      if ( null == delegate ) {
        createInstance();
      }
      // Test and cache delegatable methods
      testMethods();
    } catch ( IllegalArgumentException e ){
      logger.error( 
          "Failed to create ProxyWriter, the supplied delegate [" + 
          this.serializerClass.getName() +
          "] does not provide the correct constructor or methods", e );
      // An IllegalArgumentException is wrapped again, so callers find the first cause one level
      // down.
      throw new IllegalArgumentException( e );
    } catch ( SecurityException e ) {
      logger.error( 
          "Failed to create ProxyWriter because of a Security access problem with " +
          "delegate [" + this.serializerClass.getName() + "]", e );
      throw new IllegalArgumentException( e );  
    } catch ( InstantiationException e ) {
      logger.error( 
          "Failed to create ProxyWriter, unable to instantiate delegate [" + 
          this.serializerClass.getName() + "]", e );
      throw new IllegalArgumentException( e );  
    } catch ( IllegalAccessException e ) {
      logger.error( 
          "Failed to create ProxyWriter, the supplied delegate [" + 
          this.serializerClass.getName() +
          "] does not provide the correct constructor or methods", e );
      throw new IllegalArgumentException( e );  
    } catch ( InvocationTargetException e ) {
      // Here this means the delegate's own constructor threw; the real error is the cause.
      logger.error( 
          "Failed to create ProxyWriter, the supplied delegate [" + 
           this.serializerClass.getName() +
           "] does not provide the correct constructor or methods", e );
      throw new IllegalArgumentException( e );  
    } catch ( NoSuchMethodException e ) {
      logger.error( 
          "Failed to create ProxyWriter, the supplied delegate [" + 
          this.serializerClass.getName() +
          "] does not provide the correct constructor", e );
      throw new IllegalArgumentException( e );  
    }
  }
  
  /**
   * Creates the delegate through its no-parameter constructor.
   * 
   * @throws IllegalArgumentException
   * @throws SecurityException
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   * @throws NoSuchMethodException
   */
  private void createInstance() throws IllegalArgumentException, 
      SecurityException, 
      InstantiationException, 
      IllegalAccessException, 
      InvocationTargetException, 
      NoSuchMethodException {
    
    // getConstructor only finds public constructors. The null arrays are treated as empty, which
    // selects and calls the no-parameter constructor.
    this.instance = serializerClass.getConstructor( (Class<?>[])null )
                                   .newInstance( (Object[])null );
  }

  /**
   * Looks up and caches the XMLWriter methods the delegate supports.
   * 
   * @throws NoSuchMethodException if none are supported
   * @throws SecurityException
   */
  private void testMethods() 
      throws SecurityException, NoSuchMethodException {
    
    // Get the methods of the XMLWriter interface
    Method[] required = XMLWriter.class.getMethods();
    Method found = null;
    // XMLWriter.getMethods() covers every public method of the interface, inherited ones included.
    // Each is matched on the delegate by name and parameter types only; the return type is not
    // checked.
    for ( Method requiredMethod : required ) {
      // Does the delegate support the required method?
      try {
        // getMethod finds only public methods, including inherited ones, so a non-public
        // implementation counts as missing.
        found = serializerClass.getMethod( 
            requiredMethod.getName(), 
            requiredMethod.getParameterTypes() );
        // found has the same parameter types as requiredMethod, so its key equals the interface
        // signature, e.g. "flush()".
        this.xmlSerializerMethods.put( buildName( found ), found );
      } catch ( NoSuchMethodException e ) {
        // Warn about missing support for delegated method
        logger.warn( 
            "Proxied XMLWriter does not support the method: " + 
            buildName( requiredMethod ) );
      }
    }
    
    // Sanity check our methods list
    if ( xmlSerializerMethods.isEmpty() ) {
      // Only a delegate with none of the methods is rejected. Partial support just logs one
      // warning per missing method.
      throw new NoSuchMethodException( 
          "No methods of the XMLWriter are supported!" );
    }    
  }

  /**
   * @param found
   * @return the method name followed by its parameter type names
   */
  private String buildName( Method found ) {
    // The capacity of 24 is only a starting size; longer signatures grow the builder.
    StringBuilder name = new StringBuilder( 24 );
    Class<?>[] parameters = found.getParameterTypes();
    
    name.append( found.getName() )
        .append( "(" );
    for ( int i = 0; i < parameters.length; i++ ) {
      if ( i != 0 ) {
        name.append( "," );
      }
      // Example: write(Object, OutputStream) becomes
      // "write(java.lang.Object,java.io.OutputStream)".
      name.append( parameters[ i ].getName() );
    }
    name.append( ")" );
    
    return name.toString();
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#flush()
   */
  @Override public void flush() throws IOException {
  	
    // Lookup method
    Method method = xmlSerializerMethods.get( METHOD_FLUSH );
    
    try {
      // Test method support
      if ( null == method ) {
        // Missing support is only discovered here, when the method is first called.
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + METHOD_FLUSH );
      }
      // Attempt method call
      method.invoke( this.instance,  (Object[])null );
    } catch ( IllegalArgumentException e ) {
      // reportError always throws. An IOException or other exception from the delegate arrives
      // wrapped in InvocationTargetException, which is wrapped again in RenletroRuntimeException.
      // The delegate's exception is therefore the cause of the cause.
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#setSkipAttributes(java.lang.String[])
   */
  @Override public void setSkipAttributes( String... skipAttributes ) {

    // Lookup method
    Method method = xmlSerializerMethods.get( METHOD_SET_SKIP_ATTRIBUTES );
    
    try {
      // Test method support
      if ( null == method) {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + 
            METHOD_SET_SKIP_ATTRIBUTES );
      }
      
      // Attempt method call
      method.invoke( 
          this.instance, new Object[] { skipAttributes } );
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#setPrettyPrint(boolean)
   */
  @Override public void setPrettyPrint( boolean flag ) {

  	// Lookup method
  	Method method = xmlSerializerMethods.get( METHOD_SET_PRETTY_PRINT );
  	
  	try {
  		// Test method support
  		if ( null == method ) {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + 
            METHOD_SET_PRETTY_PRINT );
  		}
     
      // Attempt method call
  		method.invoke( this.instance, flag );
  	} catch ( IllegalArgumentException e ) {
      reportError( method, e );
  	} catch ( IllegalAccessException e ) {
  	  reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }	

  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#isPrettyPrint()
   */
  @Override public boolean isPrettyPrint() {

    // Lookup method
    Method method = xmlSerializerMethods.get( METHOD_IS_PRETTY_PRINT );
    
    try {
      // Test method support
      if ( null != method ) {
        // Attempt method call
        return ( Boolean ) method.invoke( this.instance,  (Object[])null );
      } else {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + 
            METHOD_IS_PRETTY_PRINT );
      }
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }

    // Never reached at run time, because reportError always throws. The compiler still needs a
    // return after the catch blocks.
    return false;
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#getSerializer()
   */
  @Override public XMLSerializer getSerializer() {
		
    // Lookup method
    Method method = this.xmlSerializerMethods.get( METHOD_GET_PULL );
    
    try {
      // Test method support
    	if ( null != method ) {
        // Attempt method call
        return ( XMLSerializer ) method.invoke( this.instance,  (Object[])null );
      } else {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + 
            METHOD_GET_PULL );
      }
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }

    // Unreachable for the same reason: reportError always throws.
    return null; 
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object, 
	 *                                          com.renletro.utils.xml.XMLSerializer)
   */
  @Override public void write( Object data, 
      XMLSerializer pullSerializer ) throws IOException, XMLStreamException {

    // Lookup method
    Method method = this.xmlSerializerMethods.get( 
        METHOD_WRITE_OBJECT_XMLPULLSERIALIZER );

    try {
      // Test method support
      if ( null == method ) {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + 
            METHOD_WRITE_OBJECT_XMLPULLSERIALIZER );
      }
      
      // Attempt method call
      method.invoke( this.instance, data, pullSerializer );
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#isAutoFlush()
   */
  @Override public boolean isAutoFlush() {

    // Lookup method
    Method method = this.xmlSerializerMethods.get( METHOD_IS_AUTO_FLUSH );

    try {
      // Test method support
      if ( null != method ) {
        // Attempt method call, to get the auto flush value
        return ( Boolean ) method.invoke( this.instance,  (Object[])null );
      } else {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + 
            METHOD_IS_AUTO_FLUSH );
      }
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }
    
    // Only here for the compiler, as in isPrettyPrint.
    return false;
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#setAutoFlush(boolean)
   */
  @Override
  public void setAutoFlush( boolean flag ) {
    // Lookup method
    Method method = this.xmlSerializerMethods.get( METHOD_SET_AUTO_FLUSH );
    
    try {
      // Test method support
      if ( null == method ) {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + 
            METHOD_SET_AUTO_FLUSH );
      }
        
      // Attempt method call
      method.invoke( this.instance, flag );
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object)
   */
  @Override
  public void write( Object data ) {
    
    // Lookup method
    Method method = this.xmlSerializerMethods.get( METHOD_WRITE_OBJECT );
    
    try {
      // Test method support
      if ( null == method ) {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + METHOD_WRITE_OBJECT );
      }
      
      // Attempt method call
      method.invoke( this.instance, data );
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object, java.io.OutputStream)
   */
  @Override
  public void write( Object data, OutputStream out ) throws IOException {
    
    // Lookup method
    Method method = this.xmlSerializerMethods.get( METHOD_WRITE_OBJECT_STREAM );
    
    try {
      // Test method support
      if ( null == method ) {
      	throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + 
      	    METHOD_WRITE_OBJECT_STREAM );
      }
      
      // Attempt method call
      method.invoke( instance, data, out );
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object, 
   *                     java.io.OutputStream, java.lang.String)
   */
  @Override
  public void write( Object data, OutputStream out, String encoding ) throws IOException {
    // Lookup method
    Method method = this.xmlSerializerMethods.get( METHOD_WRITE_OBJECT_STREAM_STRING );

    try {
      // Test method support
      if ( null == method ) {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " + 
            METHOD_WRITE_OBJECT_STREAM_STRING );
      }
          
      // Attempt method call
      method.invoke( this.instance, data, out, encoding );
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object, java.io.Writer)
   */
  @Override
  public void write( Object data, Writer writer ) throws IOException, XMLStreamException {
    // Lookup method
    Method method = this.xmlSerializerMethods.get( METHOD_WRITE_OBJECT_WRITER );
    
    try {
      // Test method support
      if ( null == method ) {
        throw new RenletroRuntimeException( 
        		"ProxyWriter delegate does not support method: " + 
        		METHOD_WRITE_OBJECT_WRITER );
      }
      
      // Attempt method call
      method.invoke( this.instance, data, writer );
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }
  }

  /* (non-Javadoc)
   * @see com.renletro.utils.xml.XMLWriter#write(java.lang.Object, java.lang.StringBuilder)
   */
  @Override
  public StringBuilder write( Object data, StringBuilder out ) {
    // Lookup method
    Method method = xmlSerializerMethods.get( METHOD_WRITE_OBJECT_STRINGBUILDER );
    
    try {
      // Test method support
      if ( null != method ) {
        // Attempt method call
        return ( StringBuilder ) method.invoke( this.instance, data, out );
      } else {
        throw new RenletroRuntimeException( 
            "ProxyWriter delegate does not support method: " +
            METHOD_WRITE_OBJECT_STRINGBUILDER );
      }
    } catch ( IllegalArgumentException e ) {
      reportError( method, e );
    } catch ( IllegalAccessException e ) {
      reportError( method, e );
    } catch ( InvocationTargetException e ) {
      reportError( method, e );
    }

    // Unreachable, as in isPrettyPrint.
    return null;
  }

  /**
   * Wraps a failed delegate call in a runtime exception.
   * 
   * @param method the delegate method that was called
   * @param e the caught exception
   */
  private void reportError( Method method, Exception e ) {
    // Always throws, so no caller continues past a failed delegate call. The message names the
    // signature built from the method.
    throw new RenletroRuntimeException( 
        "ProxyWriter has caught and wrapped an Exception that occured when " +
        "attempting to delegate a call to: " + 
        buildName( method ), e );
  }
  
}
