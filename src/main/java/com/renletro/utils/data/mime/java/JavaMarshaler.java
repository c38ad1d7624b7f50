/*
 * Marshals objects with standard Java object serialisation over byte streams only. The type and
 * encoding arguments are ignored. Each stream method either reuses an object stream it is given or
 * wraps the raw stream, and the character-stream methods always throw IOException. The MIME and
 * content-type setters do nothing because the output type is fixed.
 */
package com.renletro.utils.data.mime.java;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

public class JavaMarshaler implements Marshaler {

  /*
   *  Marshaling Operations
   */

  @Override
  public void marshal(Object o, OutputStream osw, String outputType) throws IOException, MarshalerException {
    // The output type argument is dropped, so this behaves exactly like the two-argument form.
    this.marshal(o, osw);
  }
  
  @Override
  public void marshal(Object o, OutputStream osw) throws IOException, MarshalerException {
    // A null object writes nothing at all, not even a stream header, and a non-Serializable object
    // is rejected before any byte is written.
    if (null == o) {
      return;
    } else if (!(o instanceof Serializable)) {
      throw new MarshalerException("Serializeable Interface not supported. Cannot serialise objects of class:" + o.getClass());
    }

    // Reusing an existing ObjectOutputStream avoids writing a second stream header partway
    // through, which a single ObjectInputStream reading the data could not parse.
    ObjectOutputStream oos = (osw instanceof ObjectOutputStream) ? (ObjectOutputStream)osw : new ObjectOutputStream(osw);
    oos.writeObject(o);
  }

  @Override
  public void marshal(Object o, Writer sw) throws IOException, MarshalerException {
    throw new IOException("Cannot output Java serialisation to a character stream");
  }

  /*
   *  UnMarshaling Operations
   */

  @Override
  public Object unmarshal(InputStream is, String inputType) throws IOException, MarshalerException {
    return this.unmarshal(is);
  }

  @Override
  public Object unmarshal(InputStream is) throws IOException, MarshalerException {
    Object o = null;

    // As on the write side, an existing ObjectInputStream is reused. Wrapping a raw stream reads
    // its header at once, so an empty stream fails here with an IOException before readObject is
    // reached.
    ObjectInputStream ois = (is instanceof ObjectInputStream) ? (ObjectInputStream)is : new ObjectInputStream(is);
    try {
      o = ois.readObject();
    } catch (ClassNotFoundException cnfe) {
      // A stream naming a class that cannot be loaded is reported as a MarshalerException, with
      // the original exception kept as the cause.
      throw new MarshalerException("Possible Classpath or class versioning issue. Failed to read Java Object Stream: " + cnfe, cnfe);
    }

    return o;
  }

  @Override
  public Object unmarshal(Reader sr) throws IOException, MarshalerException {
    throw new IOException("Java serialisation cannot be read from a character stream");
  }

  @Override
  public boolean isUnmarshalingSupported() {
    return true;
  }

  /*
   *  Conversional Operations
   */

  @Override
  public MIME getOutputMIME() {
    return MIME.APPLICATION_JAVA;
  }

  @Override
  public void setMIME(MIME mime) {
    //Do nothing (only 1 JAVA format)
  }

  @Override
  public void setContentType(String contentType) {
    //Do nothing (only 1 JAVA format)
  }

  @Override
  public String getContentType() {
    return getOutputMIME().toContentType();
  }

}
