/*
 * Builds one marshaler binding from a parameter string or from command-line style arguments
 * carrying a MIME type, a Java class name and a marshaler class name. The constructor parses the
 * input into Parameters, and configure then loads the source class and creates the marshaler by
 * reflection, passing it the configuration if it has a constructor that accepts a PropertyBag.
 * Finally it gives the new marshaler the MIME type as its content type. Equality and hashing use
 * only the MIME type and the source class name, so two definitions that differ only in their
 * marshaler compare equal.
 */
package com.renletro.utils.data.mime;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.io.Marshaler;

import java.lang.reflect.Constructor;

/**
 * A single Marshaler configuration for a specific MIME type
 */
public class MarshalerDefinition
{
  /**
   * Specify the MIME type to configure for.
   */
  public static final String OPTION_MIME        = "mime";

  /**
   * Set the Class-name of the {@link Marshaler} implementation used to unmarshal
   * or marshal content in the format specified
   */
  public static final String OPTION_MARSHALER   = "marshaler.class";

  /**
   * Set the Fully-qualified Class-name of the java class serialised by the format
   * specified
   */
  public static final String OPTION_CLASS       = "java.class";

  /**
   * These fields are set once, by configure, during construction and are exposed through getters.
   */
  private Class<?>  sourceClazz  = null;
  private Marshaler marshaler    = null;
  private String    mime         = null;

  /**
   * A single string is parsed with loadFromString and several with loadCommandLine. Null or no
   * arguments throw RenletroRuntimeException, which is unchecked, not ClassNotFoundException.
   */
  public MarshalerDefinition(String ... define)
    throws ClassNotFoundException
  {
    // An empty varargs call reaches this check with length 0 rather than null.
    if ((null == define) || (0 == define.length)) {
      throw new RenletroRuntimeException("Invalid Marshaler definition, must supply 3 configuration properties: mime type, object class name and marshaler class name");
    }

    final Parameters config = new Parameters();
    if (1 == define.length) {
      config.loadFromString(define[0]);
    } else {
      config.loadCommandLine(define);
    }

    configure(config);
  }

  private void configure(Parameters config)
    throws ClassNotFoundException
  {
    this.mime        = config.getProperty(MarshalerDefinition.OPTION_MIME);
    // The source class is resolved before the marshaler is created, so an unknown class name
    // throws ClassNotFoundException before any marshaler is instantiated.
    this.sourceClazz = Class.forName(config.getProperty(MarshalerDefinition.OPTION_CLASS));
    this.marshaler   = createMarshaler(config.getProperty(OPTION_MARSHALER), config);
    // createMarshaler returns null when the instantiated object is not a Marshaler, and that case
    // is turned into an exception here.
    if (null == this.marshaler) {
      throw new RenletroRuntimeException("Representation Marshaler class: " +
          config.getProperty(OPTION_MARSHALER) + " does not implement " + Marshaler.class.getName());
    }
    this.marshaler.setContentType(this.mime);
  }

  /**
   * Only public constructors are considered, because getConstructors returns just those.
   */
  private Marshaler createMarshaler(String className, Parameters config)
    throws ClassNotFoundException
  {
    Object obj = null;
    Class<?> clazz = Class.forName(className);

    boolean passConfig = false ;
    Constructor<?> constructor = null;
    Constructor<?>[] constructors = clazz.getConstructors();

    // Prefer a constructor taking a PropertyBag, else use the default one
    for (Constructor<?> method : constructors) {
      final Class<?>[] param = method.getParameterTypes();
      if (0 == param.length) {
        constructor = method;
      } else if ((1 == param.length) && (PropertyBag.class == param[0])) {
        constructor = method;
        passConfig = true;
        break;
      }
    }

    if (null == constructor) {
      throw new RenletroRuntimeException("Cannot instantiate an instance of " +
          "Representation Marshaler class: " + className+ " because a suitable " +
          "Constructor has not been defined. Expected a default constructor or one " +
          "that accepts a PropertyBag, with configuration options.");
    }

    try {
      if (passConfig) {
        // The parsed Parameters object itself is handed over, so the marshaler sees every option,
        // including mime and java.class.
        obj = constructor.newInstance(config);
      } else {
        obj = constructor.newInstance();
      }
    } catch (Exception fail) {
      // Any reflective failure, including an exception thrown by the constructor, is rethrown as
      // the unchecked RenletroRuntimeException with the cause attached.
      throw new RenletroRuntimeException("Failed to instantiate Representation Marshaler class: "+className+" because: "+fail,fail);
    }

    return (obj instanceof Marshaler) ? (Marshaler)obj : null ;
  }

  public Class<?> getSourceClass() {
    return this.sourceClazz;
  }

  public Marshaler getMarshaler() {
    return this.marshaler;
  }

  public String getMimeType() {
    return this.mime;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mime == null) ? 0 : mime.hashCode());
    // Hashes the class name rather than the Class object, matching equals, so the same name loaded
    // by two class loaders gives equal definitions.
    result = prime * result + ((sourceClazz == null) ? 0 : sourceClazz.getName().hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    MarshalerDefinition other = (MarshalerDefinition) obj;
    if (mime == null) {
      if (other.mime != null) return false;
    } else if (!mime.equals(other.mime)) {
      return false;
    }
    if (sourceClazz == null) {
      if (other.sourceClazz != null) return false;
    } else if (!sourceClazz.getName().equals(other.sourceClazz.getName())) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "MarshalerDefinition {mime:"+mime+", forClass:"+sourceClazz+", marshaler:"+marshaler+"}";
  }
}
