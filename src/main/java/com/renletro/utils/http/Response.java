/*
 * Holds the outcome of an operation: a status code kept in an atomic reference, an arbitrary data
 * payload, an optional source string and a list of links, and derives size and caching metadata
 * from the payload. The size and cardinality checks branch on the payload's shape: Table,
 * Collection, array, or anything else. The last-modified and ETag lookups first use the stored
 * field when set, then the payload itself, then a payload collection judged by its first element.
 * XML and JSON output go through ResponseWriter and JsonResponseMarshaler, and the static parse
 * methods build instances through ResponseReader.
 */
package com.renletro.utils.http;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.json.JsonResponseMarshaler;
import com.renletro.utils.http.xml.ResponseReader;
import com.renletro.utils.http.xml.ResponseWriter;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;

public class Response implements ToXML, ToJSON, ETag, LastModified {

    private static final long serialVersionUID = 1L;

    public static final String XML_NAME = "response";

    /**
     * Returned by cardinality when there is no payload, so callers can tell "no data" apart from
     * an empty collection (0).
     */
    public static final int CARDINALITY_UNDEFINED = -1;

    public static final String TAG_DATA = "data";

    public static final String ATTR_SOURCE = "id";
    public static final String ATTR_ERROR = "error";
    public static final String ATTR_SUCCESS = "success";

    /**
     * The unit thresholds are compared with cell, element or array counts; the byte thresholds are
     * compared with an estimated byte size for any other payload.
     */
    public static final int LARGE_UNIT_SIZE_PAYLOAD = 1000;

    public static final int LARGE_BYTE_SIZE_PAYLOAD = 40 * 1024;

    public static final int VERY_LARGE_UNIT_SIZE_PAYLOAD = 10000;

    public static final int VERY_LARGE_BYTE_SIZE_PAYLOAD = 400 * 1024;

    /**
     * Multiplied by the payload's toString length to estimate its bytes, e.g. 20,481 chars gives
     * 40,962, which is above the 40,960 large threshold, while 20,480 chars is exactly 40,960 and
     * is not.
     */
    private static final int UTF8_FACTOR = 2;

    /**
     * Kept in an AtomicReference so status changes can be made with compare-and-set. Every
     * response starts as NOT_SET until a code is applied.
     */
    protected AtomicReference<Code> code = new AtomicReference<Code>(Code.NOT_SET);

    protected String source;

    protected Object data;

    protected List<Link> links;

    protected byte[] etagBytes;

    protected String etag;

    protected DateTime lastModified;

    public Response(Code code, Object data) {
        // Routed through code(Code) so that a null argument is stored as NOT_SET rather than null.
        code(code);
        data(data);
    }

    public Response(Code code) {
        this(code, null);
    }

    public Response(Object data) {
        this(Code.NOT_SET, data);
    }

    public Response() {
    }

    public Response source(String sourceURL) {
        this.source = sourceURL;
        return this;
    }

    public String source() {
        return source;
    }

    public Object data() {
        return data;
    }

    public void data(Object obj) {
        data = obj;
    }

    /**
     * Returns null for no payload and returns a Table payload unchanged. Any other payload is
     * wrapped in a new ArrayTable whose first column takes the source as its name when one is set
     * and is populated from the payload.
     */
    public Table dataAsTable() {
        if (null == data) {
            return null;
        }
        if (data instanceof Table) {
            return (Table) data;
        }
        Table tableData = new ArrayTable(0, 1);
        if (null != source) {
            tableData.getColumn(0).setName(source);
        }
        tableData.getColumn(0).populate(data);
        return tableData;
    }

    public Code code() {
        return code.get();
    }

    public boolean code(int codeValue) {
        // The int is converted with Code.valueOf before the same compare-and-set path is used.
        return code(Code.valueOf(codeValue));
    }

    public boolean code(Code responseCode) {
        if (null == responseCode) {
            responseCode = Code.NOT_SET;
        }
        // Reads the current code and then swaps it. If another thread changes the code between the
        // two steps, the swap fails and false is returned instead of overwriting that change.
        Code initial = code.get();
        return code.compareAndSet(initial, responseCode);
    }

    /**
     * Changes the code only when the stored code is currentCode, compared by reference identity.
     * It returns false and leaves the code alone otherwise, which lets callers guard a specific
     * transition.
     */
    public boolean code(Code currentCode, Code newCode) {
        return code.compareAndSet(currentCode, newCode);
    }

    @Override
    public String toString() {
        if (null == data) {
            return code().name();
        }
        StringBuilder buffer = new StringBuilder(1024);
        buffer.append(code().name()).append(" data [").append(data()).append("]");
        return buffer.toString();
    }

    /**
     * For example, a Table gives its row count, an int[5] gives 5, a single String gives 1, and a
     * null payload gives -1.
     */
    public int cardinality() {
        if (null == data) {
            return CARDINALITY_UNDEFINED;
        }
        if (data instanceof Table) {
            return ((Table) data).getRowCount();
        }
        if (data instanceof Collection) {
            return ((Collection<?>) data).size();
        }
        if (data.getClass().isArray()) {
            return Array.getLength(data);
        }
        return 1;
    }

    /**
     * All comparisons are strict, so a Table with exactly 1,000 cells is not large but one with
     * 1,001 is. For payloads that are not containers, toString is called once per check.
     */
    public boolean hasLargePayload() {
        if (null == data) {
            return false;
        }
        if (data instanceof Table) {
            return LARGE_UNIT_SIZE_PAYLOAD < ((Table) data).getCellCount();
        }
        if (data instanceof Collection) {
            return LARGE_UNIT_SIZE_PAYLOAD < ((Collection<?>) data).size();
        }
        if (data.getClass().isArray()) {
            return LARGE_UNIT_SIZE_PAYLOAD < Array.getLength(data);
        }
        return LARGE_BYTE_SIZE_PAYLOAD < data.toString().length() * UTF8_FACTOR;
    }

    /**
     * The same shape rules as hasLargePayload apply with ten-times thresholds. For example, a
     * 204,801-char string estimates to 409,602 bytes, which is above 409,600.
     */
    public boolean hasVeryLargePayload() {
        if (null == data) {
            return false;
        }
        if (data instanceof Table) {
            return VERY_LARGE_UNIT_SIZE_PAYLOAD < ((Table) data).getCellCount();
        }
        if (data instanceof Collection) {
            return VERY_LARGE_UNIT_SIZE_PAYLOAD < ((Collection<?>) data).size();
        }
        if (data.getClass().isArray()) {
            return VERY_LARGE_UNIT_SIZE_PAYLOAD < Array.getLength(data);
        }
        return VERY_LARGE_BYTE_SIZE_PAYLOAD < data.toString().length() * UTF8_FACTOR;
    }

    public boolean isSuccess() {
        return code().isSuccess();
    }

    public boolean isFailure() {
        return code().isFailure();
    }

    public boolean isComplete() {
        return code().isComplete();
    }

    /**
     * "Not set" maps to the code's pending state and "waiting" maps to its paused state.
     */
    public boolean isNotSet() {
        return code().isPending();
    }

    public boolean isInProgress() {
        return code().isInProgress();
    }

    public boolean isWaiting() {
        return code().isPaused();
    }

    public String xmlName() {
        return XML_NAME;
    }

    public Class<? extends XMLReader<?>> xmlReaderClass() {
        return ResponseReader.class;
    }

    public Class<? extends XMLWriter> xmlWriterClass() {
        return ResponseWriter.class;
    }

    public String toXML() {
        // A new ResponseWriter is created on every call, and the output is built in a
        // StringBuilder sized at 1,024 chars to start.
        return createXMLWriter().write(this, new StringBuilder(1024)).toString();
    }

    public XMLWriter createXMLWriter() {
        return new ResponseWriter();
    }

    public void toXML(XMLSerializer serializerToUse) throws IOException, XMLStreamException {
        createXMLWriter().write(this, serializerToUse);
    }

    public JsonMarshaler createMarshaller() {
        return new JsonResponseMarshaler();
    }

    public boolean hasLinks() {
        if (null == links) {
            return false;
        }
        return !links.isEmpty();
    }

    /**
     * Returns a copy, so changes made by the caller do not affect this response. With no links it
     * returns the shared immutable empty list.
     */
    public List<Link> links() {
        if (null == links || links.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<Link>(links);
    }

    /**
     * A null link is ignored. The list is created on first use, and duplicates are kept because it
     * is a plain ArrayList.
     */
    public Response addLink(Link l) {
        if (null != l) {
            if (null == links) {
                links = new ArrayList<Link>();
            }
            links.add(l);
        }
        return this;
    }

    /**
     * With no list, the iterator yields nothing, next throws IndexOutOfBoundsException, and remove
     * does nothing. Otherwise this is the live list iterator, so remove changes this response's
     * links.
     */
    public Iterator<Link> linkIterator() {
        if (null == links) {
            return new Iterator<Link>() {
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public Link next() {
                    throw new IndexOutOfBoundsException("List is empty");
                }

                @Override
                public void remove() {
                }
            };
        }
        return links.iterator();
    }

    public Response addLinks(Collection<Link> all) {
        // A null or empty collection is ignored and does not create the list.
        if (null != all && !all.isEmpty()) {
            if (null == links) {
                links = new ArrayList<Link>();
            }
            links.addAll(all);
        }
        return this;
    }

    /**
     * Returns false when there is nothing to remove from; otherwise it reports whether the list
     * changed.
     */
    public boolean removeLink(Link l) {
        if (null != l && null != links) {
            return links.remove(l);
        }
        return false;
    }

    public boolean removeLinks(Collection<Link> all) {
        if (null != all && !all.isEmpty() && null != links) {
            return links.removeAll(all);
        }
        return false;
    }

    /**
     * A null test date counts as modified. A stored lastModified takes priority over the payload.
     * Any payload that cannot be dated, including an empty collection, also counts as modified, so
     * the response is never wrongly reported as unchanged.
     */
    public boolean isModifiedSince(DateTime test) {
        if (null == test) {
            return true;
        }
        if (null != lastModified) {
            return lastModified.isAfter(test);
        }
        // TODO this only obtains from top level entries - could go deeper
        if (data instanceof LastModified) {
            DateTime ts = ((LastModified) data).getLastModified();
            if (null == ts) {
                return true;
            }
            return ts.isAfter(test);
        }
        // Only the first element's type is checked before the whole collection is treated as
        // LastModified entries.
        if (data instanceof Collection<?>) {
            Collection<?> col = (Collection<?>) data;
            Object content;
            if (col.isEmpty()) {
                content = null;
            } else {
                content = col.iterator().next();
            }
            if (content instanceof LastModified) {
                return isModifiedSince(test, (Collection<LastModified>) data);
            }
        }
        return true;
    }

    /**
     * Entries without a timestamp are skipped, so an empty collection or one with no dated entries
     * gives false. This differs from a single undated payload, which gives true.
     */
    private boolean isModifiedSince(DateTime test, Collection<LastModified> col) {
        for (LastModified entry : col) {
            if (null == entry.getLastModified()) {
                continue;
            }
            if (entry.getLastModified().isAfter(test)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the payload's own max age when it can provide one, and otherwise 3,600 seconds.
     */
    public int getMaxAge() {
        if (data instanceof LastModified) {
            return ((LastModified) data).getMaxAge();
        }
        return 60 * 60; // allow cache for an hour
    }

    /**
     * Uses the same priority as isModifiedSince: the stored field, then the payload, then the
     * newest entry of a LastModified collection. It returns null when none applies.
     */
    public DateTime getLastModified() {
        if (null != lastModified) {
            return lastModified;
        }
        // TODO this only obtains from top level entries
        if (data instanceof LastModified) {
            return ((LastModified) data).getLastModified();
        }
        if (data instanceof Collection<?>) {
            Collection<?> col = (Collection<?>) data;
            Object content;
            if (col.isEmpty()) {
                content = null;
            } else {
                content = col.iterator().next();
            }
            if (content instanceof LastModified) {
                return getLastModified((Collection<LastModified>) data);
            }
        }
        return null;
    }

    /**
     * Keeps the latest timestamp across entries and ignores nulls. It returns null when no entry
     * has a timestamp.
     */
    private DateTime getLastModified(Collection<LastModified> col) {
        DateTime max = null;
        for (LastModified entry : col) {
            max = compareAndSwap(max, entry.getLastModified());
        }
        return max;
    }

    /**
     * Returns the later of the two dates, or the non-null one. On a tie the current max is kept;
     * for example, max 10:00 and test 09:00 gives 10:00.
     */
    private DateTime compareAndSwap(DateTime max, DateTime test) {
        if (null == max) {
            return test;
        }
        if (null == test) {
            return max;
        }
        if (test.isAfter(max)) {
            return test;
        }
        return max;
    }

    /**
     * A stored etag takes priority. A collection of ETag entries is combined by
     * ETag.Fnc.buildETag, and any other payload gives null.
     */
    public String getETag() {
        if (null != etag) {
            return etag;
        }
        // TODO this only obtains from top level entries
        if (data instanceof ETag) {
            return ((ETag) data).getETag();
        }
        if (data instanceof Collection<?>) {
            Collection<?> col = (Collection<?>) data;
            Object content;
            if (col.isEmpty()) {
                content = null;
            } else {
                content = col.iterator().next();
            }
            if (content instanceof ETag) {
                return ETag.Fnc.buildETag((Collection<ETag>) data);
            }
        }
        return null;
    }

    /**
     * Writes the stored bytes when present, otherwise the payload's own ETag material. It writes
     * nothing for other payloads or for empty collections.
     */
    public void buildETag(DataOutput output) throws IOException {
        if (null != etagBytes) {
            output.write(etagBytes);
        } else if (data instanceof ETag) {
            ((ETag) data).buildETag(output);
        } else if (data instanceof Collection<?>) {
            Collection<?> col = (Collection<?>) data;
            Object content;
            if (col.isEmpty()) {
                content = null;
            } else {
                content = col.iterator().next();
            }
            if (content instanceof ETag) {
                ETag.Fnc.buildETag(output, (Collection<ETag>) data);
            }
        }
    }

    /**
     * @param xml
     *            stream of utf-16 chars (unicode)
     */
    public static Response parse(String xml) throws XMLParserException, IOException {
        // The string is read as characters through a StringReader, so no byte decoding happens.
        Reader input = new StringReader(xml);
        ResponseReader parser = new ResponseReader();
        return parser.parse(input);
    }

    public static Response parse(InputStream xmlStream) throws XMLParserException, IOException {
        ResponseReader parser = new ResponseReader();
        return parser.parse(xmlStream);
    }

    public static Response parse(InputStream xmlStream, String encoding) throws XMLParserException, IOException {
        ResponseReader parser = new ResponseReader();
        return parser.parse(xmlStream, encoding);
    }

    /**
     * The name is resolved by ResourceFinder, and its URL is converted to a URI for parsing. A
     * URISyntaxException is rethrown as an IOException that names the file.
     */
    public static Response parseFile(String filename) throws XMLParserException, IOException {
        ResourceFinder cpReader = new ResourceFinder(filename);
        try {
            return parse(cpReader.getURL().toURI());
        }
        catch (URISyntaxException e) {
            throw new IOException(e.toString() + " occured reading file name:" + filename);
        }
    }

    public static Response parse(URI xmlLocation) throws XMLParserException, IOException {
        ResponseReader parser = new ResponseReader();
        return parser.parse(xmlLocation);
    }

}
