/*
 * Declares how an object is written to a character or byte stream and read back, with the output
 * type given as a MIME object or a content-type string. Byte-stream overloads can take an encoding
 * name, and isUnmarshalingSupported reports whether the unmarshal methods may be used.
 */
package com.renletro.utils.io;

import com.renletro.utils.data.mime.MIME;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public interface Marshaler {

	public final static String CONTENT_TYPE_HEADER = "marshaler";

	public void setMIME(MIME mime);

	public void setContentType(String contentType);

	public void marshal(Object data, java.io.Writer output) throws IOException, MarshalerException;

	public void marshal(Object data, OutputStream output) throws IOException, MarshalerException;

	public void marshal(Object data, OutputStream output, String encoding) throws IOException, MarshalerException;

	public Object unmarshal(InputStream input) throws IOException, MarshalerException;

	public Object unmarshal(InputStream input, String encoding) throws IOException, MarshalerException;

	public Object unmarshal(Reader input) throws IOException, MarshalerException;

	public boolean isUnmarshalingSupported();

	public MIME getOutputMIME();

	public String getContentType();
}
