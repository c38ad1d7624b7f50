package com.renletro.utils.data.mime.json;

import com.renletro.utils.data.SingleEntryList;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.microformats.Link;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This class is responsible for transforming data from <code>Response</code> objects to/from JSON. This is an alternative view of the
 * data that is returned via <code>Response</code> objects, that does not require the use of XML schema to indicate links between data
 * that is returned.
 *
 * @see com.renletro.utils.http.Response
 *
 */
public class JsonResponseMarshaler extends DefaultJsonMarshaler {

    private static final String URL_FIELD_NAME = "url";

    private static final String CODE_FIELD_NAME = "code";

    private static final String DATA_FIELD_NAME = "data";

    private static final String LINKS_FIELD_NAME = "links";

    private static final String DATA_TYPE_FIELD_NAME = "json.parser";

    private final JsonMarshaler delegate;

    public JsonResponseMarshaler() {
        super();
        this.delegate = null;
    }

    public JsonResponseMarshaler(final JsonMarshaler payloadMarshaler) {
        super();
        this.delegate = payloadMarshaler;
    }

    public void marshal(final Response response, final JsonWriter w) throws IOException {
        w.writeStartObject();
        // write name of class used to transform this data, used for un-marshaling
        writeTransformerType(w, Response.class);
        // write the URL
        w.writeFieldName(URL_FIELD_NAME);
        w.writeString(response.source());
        w.writeFieldName(CODE_FIELD_NAME);
        w.writeString(response.code().toString());
        Object data = response.data();
        writeJsonMarshalerType(w, data);
        if (response.hasLinks()) {
            writeLinks(response, w);
        }
        // resource
        w.writeFieldName(DATA_FIELD_NAME);
        writeData(w, data);
        w.writeEndObject();
    }

    private void writeLinks(final Response response, final JsonWriter w) throws IOException {
        final JsonLinkMarshaler delegate = new JsonLinkMarshaler();
        Iterator<Link> itr = response.linkIterator();
        w.writeFieldName(LINKS_FIELD_NAME);
        w.writeStartArray();
        while (itr.hasNext()) {
            delegate.marshal(itr.next(), w);
        }
        w.writeEndArray();
    }

    /**
     * Writes out the data contained within the response. This method determines which class will be used to transform the data.
     *
     * @param w the JSON writer
     * @param data the data, may be null
     * @throws IOException if parsing of data failed
     */
    protected void writeData(final JsonWriter w, final Object data) throws IOException {

        JsonMarshaler marshaler;

        marshaler = getDataMarshaler(data);
        if (null != marshaler) {
            marshaler.marshal(data, w);
        }
        else if (null != data) {
            // special handling for iterable, as all elements must be the same type to recorded
            // in JSON as an array of objects
            if (data instanceof Iterable) {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                Iterator itr = ((Iterable) data).iterator();
                if (!itr.hasNext()) {
                    w.writeStartArray();
                    w.writeEndArray();
                }
                else {
                    writeArrayOfStrings(w, itr.next(), itr);
                }
            }
            else if (data.getClass().isArray()) {
                w.writeStartArray();
                for (int i = 0; i < Array.getLength(data); i++) {
                    Object element = Array.get(data, i);
                    if (null != element) {
                        w.writeString(element.toString());
                    }
                    else {
                        w.writeNull();
                    }
                }
                w.writeEndArray();
            }
            else {
                w.writeString(data.toString());
            }
        }
        else {
            w.writeNull();
        }
    }

    private void writeArrayOfStrings(final JsonWriter w, Object element, @SuppressWarnings("rawtypes") final Iterator itr) throws IOException {
        w.writeStartArray();
        if (null != element) {
            w.writeString(element.toString());
        }
        else {
            w.writeNull();
        }
        while (itr.hasNext()) {
            element = itr.next();
            if (null != element) {
                w.writeString(element.toString());
            }
            else {
                w.writeNull();
            }
        }
        w.writeEndArray();
    }

    /**
     * Helper method that, given the type of data wrapped in the response, selects the <code>JsonMarshaler</code> to use. When the object
     * is an array or iterable, the first object is tested to determine if a <code>ToJSON</code> instance exists that is capable of
     * handling it.
     *
     * @param data the data that needs to be written
     * @return the JsonMarshaler to use, or null if a simple marshaling method will work for the specified type
     */
    @SuppressWarnings("unchecked")
    protected JsonMarshaler getDataMarshaler(final Object data) {

        JsonMarshaler marshaler;

        if (null == data) {
            return null;
        }

        marshaler = null;
        if (data instanceof ToJSON) {
            marshaler = ((ToJSON)data).createMarshaller();
        }
        else {
            marshaler = getTransformer(data.getClass());
        }
        // check if an array of objects, possibly from c-style JSON parsing
        if (null == marshaler) {
            if (data.getClass().isArray()) {
                if (0 != Array.getLength(data)) {
                    marshaler = getDataMarshaler(Array.get(data, 0));
                }
            }
            else if (data instanceof Iterable) {
                @SuppressWarnings("rawtypes")
                Iterator itr = ((Iterable)data).iterator();
                Object element = (itr.hasNext() ? itr.next() : null);
                marshaler = getDataMarshaler(element);
            }

        }
        return marshaler;
    }

    @Override
    public boolean isUnmarshalingSupported() {
        return true;
    }

    @Override
    public Object unmarshal(final JsonReader r) throws IOException, MarshalerException {

        /*
         * Expecting: { "url":"...", "code":"...", "data":{...object 1....}, "links":[ {"href":"...","rel":"..."}, {"href":"...","rel":"..."}, ... ]}
         */

        Response response = new Response();
        JsonMarshaler dataMarshaler = null;
        if (r.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) {
            while (r.nextToken() == JsonReader.JsonToken.FIELD_NAME) {
                if (LINKS_FIELD_NAME.equals(r.getCurrentName())) {
                    List<Link> links = readLinks(r);
                    if (!links.isEmpty()) {
                        response.addLinks(links);
                    }
                }
                else if (DATA_FIELD_NAME.equals(r.getCurrentName())) {
                    response.data(unmarshalData(r, dataMarshaler));
                }
                else if (DATA_TYPE_FIELD_NAME.equals(r.getCurrentName())) {
                    dataMarshaler = createPayloadMarshaler(r, dataMarshaler);
                }
                else if (CODE_FIELD_NAME.equals(r.getCurrentName())) {
                    r.nextToken();
                    response.code(Code.valueOf(r.getText()));
                }
                else if (URL_FIELD_NAME.equals(r.getCurrentName())) {
                    if (r.nextToken() != JsonReader.JsonToken.VALUE_NULL) {
                        response.source(r.getText());
                    }
                }
                else {
                    r.nextToken();
                }
            }
        }
        return response;
    }

    private List<Link> readLinks(final JsonReader r) throws IOException {
        Object o = new JsonLinkMarshaler().unmarshal(r);
        if (o instanceof Link) {
            return new SingleEntryList<Link>((Link)o);
        }
        else if (o instanceof List) {
            return (List<Link>)o;
        }
        else {
            return Collections.emptyList();
        }
    }

    protected Object unmarshalData(final JsonReader r, final JsonMarshaler dataMarshaler) throws IOException {

        r.nextToken();
        if (null == dataMarshaler) {
            // only support simple values: strings, numbers, booleans and null
            if (r.getCurrentToken() == JsonReader.JsonToken.VALUE_STRING ||
                r.getCurrentToken() == JsonReader.JsonToken.VALUE_NUMBER_INT ||
                r.getCurrentToken() == JsonReader.JsonToken.VALUE_NUMBER_FLOAT ||
                r.getCurrentToken() == JsonReader.JsonToken.VALUE_FALSE ||
                r.getCurrentToken() == JsonReader.JsonToken.VALUE_TRUE ||
                r.getCurrentToken() == JsonReader.JsonToken.VALUE_NULL) {
                return r.getText();
            }
            else {
                throw new MarshalerException("Invalid JSON, require a valid data type to parse contents of response");
            }

        }
        else {
            // invoke custom un-marshaller
            return dataMarshaler.unmarshal(r);
        }
    }

    @SuppressWarnings("rawtypes")
    protected JsonMarshaler createPayloadMarshaler(final JsonReader r, final JsonMarshaler dataMarshaler) throws IOException {

        JsonMarshaler marshaler;
        String className;

        r.nextToken();
        if (null != delegate) {
            return delegate;
        }
        else {
            className = r.getText();
            marshaler = dataMarshaler;
            try {
                Class clazz = Class.forName(className, false, JsonResponseMarshaler.class.getClassLoader());
                Constructor con;
                if (JsonMarshaler.class.isAssignableFrom(clazz)) {
                    con = clazz.getConstructor((Class[])null);
                    marshaler = (JsonMarshaler)con.newInstance((Object[])null);
                }
                else if (ToJSON.class.isAssignableFrom(clazz)) {
                    con = clazz.getConstructor((Class[])null);
                    marshaler = ((ToJSON)con.newInstance((Object[])null)).createMarshaller();
                }

            }
            catch (Exception e) {
                throw new MarshalerException("Invalid JSON, data type class is not a known ToJSON implementation: " + e, e);
            }
        }
        if (null != marshaler && !marshaler.isUnmarshalingSupported()) {
            throw new MarshalerException("Invalid JSON, wrapped data does not support un-marshaling using specified class: " + marshaler.getClass());
        }
        return marshaler;
    }

    @Override
    public void marshal(final Object object, final JsonWriter writer) throws IOException, MarshalerException {
        if (object instanceof Response) {
            marshal((Response)object, writer);
        }
        else {
            super.marshal(object, writer);
        }
    }

    @Override
    public MIME getOutputMIME() {
        return MIME.APPLICATION_JSON;
    }
}
