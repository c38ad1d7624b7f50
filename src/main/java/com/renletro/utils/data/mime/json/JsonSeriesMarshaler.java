/*
 * Writes a Table as one JSON object in column-major form. The object holds the marshaler type, the
 * table's non-empty properties, a "labels" array and a "types" array with one entry per column,
 * then "series", an array holding one inner array of row values per column. Numeric columns become
 * JSON numbers and all other columns become strings. Any object that is not a Table goes to the
 * superclass marshaler.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.Property;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.json.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public class JsonSeriesMarshaler extends DefaultJsonMarshaler {

    public static final String ATTR_PROPERTIES = "properties";

    public static final String ATTR_DATA = "data";

    public static final String ATTR_CODE = "code";

    public static final String ATTR_SERIES = "series";

    public static final String ATTR_TYPES = "types";

    public static final String ATTR_LABELS = "labels";

    /**
     * Order matters: the metadata fields come before "series", and the writer is flushed once the
     * closing brace is written.
     */
    public void marshal(final Table table, final JsonWriter w) throws IOException {
        w.writeStartObject();
        writeMetadata(table, w);
        writeData(table, w);
        w.writeEndObject();
        w.flush();
    }

    @Override
    public void marshal(final Object object, final JsonWriter writer) throws IOException, MarshalerException {
        if (object instanceof Table) {
            marshal((Table)object, writer);
        }
        else {
            super.marshal(object, writer);
        }
    }

    private void writeMetadata(final Table table, final JsonWriter w) throws IOException {
        // write marshaller class name
        writeTransformerType(w, Table.class);

        // write table properties
        writeProperties(table, w);

        // write columns labels
        w.writeFieldName(ATTR_LABELS);
        w.writeStartArray();
        List<Table.Column> cols = table.getColumns();
        for (Table.Column column: cols) {
            // The qualified name is used when the column has one; otherwise the plain name is
            // used, so each label array entry is non-null as long as getName is.
            if (null != column.getQName()) {
                w.writeString(column.getQName());
            }
            else {
                w.writeString(column.getName());
            }
        }
        w.writeEndArray();
        // write column types
        w.writeFieldName(ATTR_TYPES);
        w.writeStartArray();
        for (Table.Column column: cols) {
            // Each column type is a Class, written as text through the default ToString writer for
            // Class; entries line up by position with "labels".
            w.writeString(ToString.getDefaultWriter(Class.class).toString(column.getType()));
        }
        w.writeEndArray();
    }

    private void writeProperties(final Table table, final JsonWriter w) throws IOException {
        w.writeFieldName(ATTR_PROPERTIES);
        w.writeStartObject();
        for (Property<?> property: table.getProperties()) {
            // Properties whose string value is null or empty are left out entirely, so
            // "properties" may be an empty object.
            if (null!= property.getStringValue() && 0 != property.getStringValue().length()) {
                w.writeFieldName(property.getName());
                w.writeString(property.getStringValue());
            }
        }
        w.writeEndObject();
    }

    private void writeData(final Table table, final JsonWriter w) throws IOException {
        w.writeFieldName(ATTR_SERIES);
        w.writeStartArray();

        Table.Column column = null;
        Serialiser serialiser = null;
        // Transposes the table: a 2-column, 3-row table yields
        // [[c0r0,c0r1,c0r2],[c1r0,c1r1,c1r2]], one inner array per column.
        for (int i=0; i<table.getColumnCount(); i++) {
            column = table.getColumn(i);
            w.writeStartArray();
            // Any Number subtype goes down the numeric path; other types are written as strings
            // using the serialiser for the column's declared type.
            if (Number.class.isAssignableFrom(column.getType())) {
                writeNumericData(table, column, w);
            }
            else {
                for (int j=0; j<table.getRowCount(); j++) {
                    serialiser = ToString.getDefaultWriter(column.getType());
                    w.writeString(serialiser.toString(table.getData(j, i)));
                }
            }
            w.writeEndArray();
        }
        w.writeEndArray();
    }

    private void writeNumericData(final Table table, final Table.Column column, final JsonWriter w) throws IOException {
        Number data = null;
        for (int j=0; j<table.getRowCount(); j++) {
            // Cells are fetched by the column's own index rather than the caller's loop position,
            // and null cells become JSON null.
            data = (Number)table.getData(j, column.getColumnIndex());
            if (null == data) {
                w.writeNull();
            }
            else if (column.getType() == Integer.class) {
                w.writeNumber(data.intValue());
            }
            else if (column.getType() == Double.class) {
                w.writeNumber(data.doubleValue());
            }
            else if (column.getType() == Long.class) {
                w.writeNumber(data.longValue());
            }
            else if (column.getType() == Float.class) {
                w.writeNumber(data.floatValue());
            }
            else if (column.getType() == BigDecimal.class) {
                w.writeNumber((BigDecimal)data);
            }
            else {
                // Types not matched above are converted through their text form, so a large
                // integer type keeps all of its digits; when that text is not a valid decimal, the
                // double value is written instead.
                try {
                    w.writeNumber(new BigDecimal(data.toString()));
                }
                catch (NumberFormatException e) {
                    w.writeNumber(data.doubleValue());
                }
            }
        }
    }

    @Override
    public MIME getOutputMIME() {
        return MIME.APPLICATION_SERIES;
    }
}
