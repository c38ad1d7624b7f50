package com.renletro.utils.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

/**
 * Writes an object as XML, either to a stream, a writer, a StringBuilder or onto an
 * {@link XMLSerializer} already in use.
 *
 * @see DefaultXMLWriter
 * @see ToXML
 * @see XMLReader
 */
public interface XMLWriter {

    /**
     * Configuration key, read from xmlwriter.properties, for the default of pretty printing.
     */
    public static final String OPTION_PRETTY_PRINT = "xml.pretty.print";

    /**
     * @return the serializer used by the last write, or null.
     */
    public XMLSerializer getSerializer();

    /**
     * @return true if each write flushes the serializer.
     */
    public boolean isAutoFlush();

    public void setAutoFlush(boolean flag);

    /**
     * @return true if the output is indented.
     */
    public boolean isPrettyPrint();

    public void setPrettyPrint(boolean flag);

    /**
     * @param names attributes that are not to be written.
     */
    public void setSkipAttributes(String... names);

    /**
     * Force any data in the pipeline to be flushed.
     */
    public void flush() throws IOException, XMLStreamException;

    /**
     * Write the object as XML to System.out.
     */
    public void write(Object data);

    public void write(Object data, OutputStream out) throws IOException;

    public void write(Object data, OutputStream out, String encoding) throws IOException;

    public void write(Object data, Writer writer) throws IOException, XMLStreamException;

    /**
     * Append the XML of the object to the StringBuilder.
     *
     * @return the StringBuilder passed in.
     */
    public StringBuilder write(Object data, StringBuilder out);

    /**
     * Write the object onto a serializer already in use.
     */
    public void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException;
}
