package com.renletro.utils.xml;

import com.fasterxml.aalto.stax.OutputFactoryImpl;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * <p>
 * A streaming XML serializer in the style of an XMLPull serializer, handing on to a StAX
 * XMLStreamWriter. It keeps its own stack of open elements, so {@link #endTag()} closes the
 * last element started.
 * </p>
 * <p>
 * It is not namespace aware: element and attribute names are written as given, prefixes
 * included (e.g. "xs:schema", "xmlns:xs"), as {@link XMLParser} reads them. The StAX writer
 * checks names, so a prefixed name is handed on as prefix and local part, and no namespace
 * binding is checked. No XML declaration is written, and the output holds one root element: the
 * StAX writer refuses a second.
 * </p>
 * <p>
 * With pretty print on, each element starts on a new line, indented two spaces for each level,
 * except inside an element that holds text, so text content is written exactly as given.
 * </p>
 *
 * @see XMLWriter
 * @see DefaultXMLWriter
 */
public class XMLSerializer {

    private static final String INDENT = "  ";

    /**
     * One factory is shared by every serializer. Aalto, like the reader used by XMLParser.
     */
    private static final XMLOutputFactory factory = new OutputFactoryImpl();

    private final XMLStreamWriter staxWriter;

    private boolean prettyPrint = false;

    /**
     * Attributes with any of these names are not written; null for none.
     */
    private String[] skipAttributes;

    /**
     * The open elements, innermost first.
     */
    private final Deque<Element> elements = new ArrayDeque<Element>();

    /**
     * Write UTF-8 to the stream.
     */
    public XMLSerializer(OutputStream out) throws XMLStreamException {
        this(out, "UTF-8");
    }

    public XMLSerializer(OutputStream out, String encoding) throws XMLStreamException {
        staxWriter = factory.createXMLStreamWriter(out, encoding);
    }

    public XMLSerializer(Writer writer) throws XMLStreamException {
        staxWriter = factory.createXMLStreamWriter(writer);
    }

    /**
     * @param flag true to indent the elements.
     */
    public void setPrettyPrint(boolean flag) {
        this.prettyPrint = flag;
    }

    public boolean isPrettyPrint() {
        return prettyPrint;
    }

    /**
     * @param names Attributes with these names are not written, null for none.
     */
    public void setSkipAttributes(String... names) {
        this.skipAttributes = names;
    }

    /**
     * Start an element, its attributes follow.
     *
     * @param name The element name, written as given.
     */
    public void startTag(String name) throws XMLStreamException {
        Element parent = elements.peek();

        if (prettyPrint && null != parent && parent.indent) {
            newLine(elements.size());
        }

        if (null != parent) {
            parent.children = true;
        }

        int colon = name.indexOf(':');
        if (-1 == colon) {
            staxWriter.writeStartElement(name);
        } else {
            staxWriter.writeStartElement(name.substring(0, colon), name.substring(colon + 1), "");
        }
        elements.push(new Element(null == parent || parent.indent));
    }

    /**
     * Close the last element started.
     *
     * @throws IllegalStateException if no element is open.
     */
    public void endTag() throws XMLStreamException {
        if (elements.isEmpty()) {
            throw new IllegalStateException("endTag() called with no element open");
        }

        Element element = elements.pop();

        if (prettyPrint && element.indent && element.children) {
            newLine(elements.size());
        }

        staxWriter.writeEndElement();
    }

    /**
     * Add an attribute to the element just started, unless its name is to be skipped.
     */
    public void attribute(String name, String value) throws XMLStreamException {
        if (null != skipAttributes) {
            for (String skip : skipAttributes) {
                if (name.equals(skip)) {
                    return;
                }
            }
        }

        int colon = name.indexOf(':');
        if (-1 == colon) {
            staxWriter.writeAttribute(name, value);
        } else {
            staxWriter.writeAttribute(name.substring(0, colon), "", name.substring(colon + 1), value);
        }
    }

    /**
     * Write the text escaped, the element holding it is not indented.
     */
    public void text(String text) throws XMLStreamException {
        holdsText();
        staxWriter.writeCharacters(text);
    }

    /**
     * Write the text as a CDATA section, the element holding it is not indented. Each "]]" in
     * the text is split over two sections between its brackets, so no section holds "]]>" (and
     * the Aalto stream writer, which drops a ']' of a "]]" it is given, never sees one).
     */
    public void cdata(String text) throws XMLStreamException {
        holdsText();
        for (int end; -1 != (end = text.indexOf("]]")); text = text.substring(end + 1)) {
            staxWriter.writeCData(text.substring(0, end + 1));
        }
        staxWriter.writeCData(text);
    }

    /**
     * Write any buffered output and flush the underlying stream.
     */
    public void flush() throws XMLStreamException {
        staxWriter.flush();
    }

    private void holdsText() {
        Element element = elements.peek();
        if (null != element) {
            element.indent = false;
        }
    }

    private void newLine(int depth) throws XMLStreamException {
        StringBuilder indent = new StringBuilder(1 + depth * INDENT.length());
        indent.append('\n');
        for (int i = 0; i < depth; i++) {
            indent.append(INDENT);
        }
        staxWriter.writeCharacters(indent.toString());
    }

    /**
     * State of an open element.
     */
    private static class Element {

        /**
         * False once the element holds text, or is inside one that does.
         */
        boolean indent;

        /**
         * True once the element holds a child element.
         */
        boolean children;

        Element(boolean indent) {
            this.indent = indent;
        }
    }
}
