/*
 * Converts tables to and from a JSON object holding a type marker, optional metadata (a properties
 * block and a columns array) and a rows array of objects keyed by column name. marshal(Object)
 * sends a Table straight through, a Response through its table view, iterables and arrays as a
 * JSON array of table objects, and anything else to the parent marshaler. While writing rows, one
 * serialiser per column is looked up once and picked by column index. unmarshal reads either an
 * array of table objects into a list or one object into an ArrayTable, handing each top-level
 * field to the properties, columns or rows parser; fields seen only in row data become new
 * columns, with types inferred from the JSON token kind. Metadata output can be switched off for
 * the whole instance by a constructor option, or per table through a table property with the same
 * name.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.IterableArray;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.Table.Cell;
import com.renletro.utils.data.Table.Column;
import com.renletro.utils.data.Table.Row;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonReader.JsonToken;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.json.ToJSON;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A utility class for marshaling a Table into JSON format
 *
 */
public class JsonChartMarshaler extends DefaultJsonMarshaler {
    // ==================== Constants =========================================
    public static final String OPTION_WRITE_METADATA = SystemContext.getOptionName("write", "metadata");
    
    // === internal JSON format constants ===
    private static final String COLUMN_TYPE = "type";

    /**
     * Field names inside each column descriptor; "type" is also the top-level field that carries
     * the type marker, which parseFields reads back through readTransformerType.
     */
    private static final String COLUMN_ALIAS = "alias";

    private static final String COLUMN_NAME = "name";

    private static final String COLUMN_KEY = "key";

    /**
     * Used both for the table-level and the column-level property blocks.
     */
    private static final String PROPERTIES_FIELD_NAME = "properties";
    
    private static final String COLUMNS_FIELD_NAME = "columns";
    
    private static final String ROWS_FIELD_NAME = "rows";
    
    // ==================== Variables =========================================
    private static final Serialiser CLASS_WRITER = ToString.getDefaultWriter(Class.class);
    
    /**
     * When false, the properties and columns sections are left out for every table this instance
     * writes; when true, each table can still opt out through its own property (see skipMetadata).
     */
    private final boolean writeMetadata;
    
    // ==================== Constructors ======================================
    public JsonChartMarshaler(PropertyBag options) {
        options.getBooleanProperty(OPTION_WRITE_METADATA, true);// TODO Implement boolean Option and use it!
        
        // Defaults to true when the option is absent, the same as the no-argument constructor.
        writeMetadata = options.getBooleanProperty(OPTION_WRITE_METADATA, true);
    }

    /**
     * Create a new JsonChartMarshaler with default behaviour.
     */
    public JsonChartMarshaler() {
        writeMetadata = true;
    }
    
    // ==================== Operations ========================================

    @Override
    public void marshal(Object object, JsonWriter writer) throws IOException, MarshalerException {
        // Order matters: a Table is itself iterable over its rows, so it has to be matched before
        // the Iterable branch, which would otherwise treat its rows as tables.
        if (object instanceof Table) {
            marshal((Table)object, writer);
        } else if (object instanceof Response) {
            marshal(((Response)object).dataAsTable(), writer);            
        } else if (object instanceof Iterable) {
            // Elements are cast to Table one by one while looping, so a non-Table element fails at
            // that point with whatever has already been written left in the output.
            marshal((Iterable<Table>)object, writer);
        } else if (object.getClass().isArray()) {
            // Wrapping the array lets it take the iterable path, so it produces a JSON array of
            // table objects.
            marshal(new IterableArray(object), writer);                        
        } else {
            super.marshal(object, writer);
        }
    }
    
    /**
     * Marshal a table into JSON format. The marshaled output is in SImple Tabular Format
     * 
     * @param table table is the table to marshal
     * @param w output writer
     * @throws IOException if an I/O error occurred 
     */
    public void marshal(Table table, JsonWriter w) throws IOException {       
        // Field order in the output is the type marker, then properties and columns when metadata
        // is written, then rows.
        w.writeStartObject();
        
        writeMetadata(table, w);
        writeData(table, w);        
        
        w.writeEndObject();
        // Flushed after each table as well, so inside a multi-table array each table's output is
        // pushed out as soon as it is complete.
        w.flush();
    }

    /**
     * Marshal multiple tables into an array in JSON format.    
     * 
     * @param tables is a list of tables to marshal
     * @param writer output writer
     * @throws IOException if an I/O error occurred 
     * @throws MarshalerException 
     */
    public void marshal(Iterable<Table> tables, JsonWriter writer) throws IOException, MarshalerException {
        // An empty iterable produces [].
        writer.writeStartArray();        
        for (Table table : tables) {
            marshal(table, writer);
        }        
        writer.writeEndArray();
        writer.flush();
    }
    
    /**
     * Writes "rows" as an array of objects, one per row, in which each cell becomes a field named
     * after its column's name.
     */
    private void writeData(Table table, JsonWriter w) throws IOException {
        /* The fact to cache the cell writers, is to improve efficiency when looking for the right serialiser */
        Serialiser[] cache = createCellWriters(table);
        
        w.writeFieldName(ROWS_FIELD_NAME);
        w.writeStartArray();
        
        for (Row row : table) {
            w.writeStartObject();
            
            for (Cell cell : row) {
                w.writeFieldName(cell.getColumn().getName());
                // The serialiser is picked by column index, so the same one is used for every
                // element of an array or collection cell.
                Serialiser writer = cache[cell.getColumnIndex()]; 
                
                // A null cell is written explicitly as null rather than being left out of the row
                // object.
                if (null == cell.getData()) {
                    w.writeNull();
                } else if (cell.getData().getClass().isArray()) {
                    // TODO What if it's a ToJSON element?
                    writeDataArray(w, cell.getData(), cell.getColumn().getType(), writer);
                } else if (cell.getData() instanceof Collection) {
                    // Collections become JSON arrays, and each element is written with the
                    // column's declared type.
                    writeDataCollection(w, cell.getData(), cell.getColumn().getType(), writer);                    
                } else {
                    // Scalar cells are formatted according to the column type, not the value's own
                    // class (see the scalar writeData).
                    writeData(w, cell.getData(), cell.getColumn().getType(), writer);
                }                
            }
            
            w.writeEndObject();
        }
        
        w.writeEndArray();        
    }

    /**
     * Entry i matches the getColumnIndex() of cells in column i, so the array has exactly one
     * entry per column, in column order.
     */
    private Serialiser[] createCellWriters(Table table) {
        Serialiser[] cachable = new Serialiser[table.getColumnCount()];
        
        for (int i = 0; i < cachable.length; i++) {
            cachable[i] = ToString.getDefaultWriter(table.getColumn(i).getType());
        }
        return cachable;
    }
    
    /**
     * Collection cells are written in iteration order, each element as a scalar of the column
     * type, and null elements become JSON null.
     */
    private void writeDataCollection(JsonWriter w, Object data, Class<?> type, Serialiser writer) throws IOException {
        w.writeStartArray();
        Collection<?> col = (Collection<?>) data;
        for (Object o : col) {
            writeData(w, o, type, writer);
        }
        w.writeEndArray();        
    }

    /**
     * Reflective access covers primitive arrays too: Array.get boxes each element, so an int[] {1,
     * 2} is written as the Integers 1 and 2.
     */
    private void writeDataArray(JsonWriter w, Object data, Class<?> type, Serialiser writer) throws IOException {
        w.writeStartArray();
        int length = Array.getLength(data);
        
        for (int i = 0; i < length; i++) {
            writeData(w, Array.get(data, i), type, writer);
        }
        w.writeEndArray();
    }

    /**
     * The output form is chosen by the column's declared type, with only Boolean values checked by
     * their runtime class. For example, with column type Long and value 42 the serialiser gives
     * "42", which is written as the raw number 42; with column type String the same text becomes
     * the string "42".
     */
    private void writeData(JsonWriter w, Object data, Class<?> type, Serialiser writer) throws IOException {
        if (null == data) {
            w.writeNull();
            return;
        }
        
        // A Boolean value is always written as JSON true or false, whatever the column type.
        if (data instanceof Boolean) {
            w.writeBoolean((Boolean)data);
            return;
        }
        
        StringBuilder builder = new StringBuilder(24);
        // The text is produced for every non-null, non-Boolean value, including ToJSON values,
        // even though the ToJSON branch does not use it.
        writer.write(data, builder);
        
        if (Number.class.isAssignableFrom(type)) {
            //TODO Writing raw JSON or a String?
            w.writeNumber(builder.toString());
        } else if (ToJSON.class.isAssignableFrom(type)) {
            // The value is cast on the basis of the column type, so a ToJSON column needs its
            // non-null cells to implement ToJSON; the object then writes itself through its own
            // marshaller.
            ToJSON obj = (ToJSON)data;            
            obj.createMarshaller().marshal(obj, w);
        } else {
            w.writeString(builder.toString());
        }
    }

    /**
     * Write table's metadata to JSON format
     */
    private void writeMetadata(Table table, JsonWriter w) throws IOException {
        // The type marker is written before the skip check, so it is present even when the
        // metadata is left out.
        writeTransformerType(w, Table.class);
        
        /* If options have set not to write metadata, notify.*/
        if (skipMetadata(table)) {
            return;
        }
        
        // Table properties are written only when there are any (see writeProperties).
        writeProperties(table.getProperties(), w);
        
        w.writeFieldName(COLUMNS_FIELD_NAME);
        w.writeStartArray();        
        
        List<Column> cols = table.getColumns();
        for (Column column : cols) {
            w.writeStartObject();            
            
            w.writeFieldName(COLUMN_NAME);
            w.writeString(column.getName());            
            
            // An alias is written only when a qualified name exists and differs from the plain
            // name.
            if (null != column.getQName() && !column.getQName().equals(column.getName())) {
                w.writeFieldName(COLUMN_ALIAS);
                w.writeString(column.getQName());
            }
            
            // The type is left out for String columns; parseColumn defaults a missing type to
            // String, so the column type survives a write and read.
            if (!String.class.isAssignableFrom(column.getType())) {
                w.writeFieldName(COLUMN_TYPE);
                w.writeString(CLASS_WRITER.toString(column.getType()));
            }
            
            // The key flag is written only when true; when it is absent on reading, setPrimaryKey
            // is never called for that column.
            if (column.isPrimaryKey()) {
                w.writeFieldName(COLUMN_KEY);
                w.writeBoolean(true);
            }
            
            writeProperties(column.getProperties(), w);
            
            w.writeEndObject();
        }
        w.writeEndArray();
    }

    /**
     * Check if metadata should be written on Marshaling
     * 
     * @param table is the table to be marshaled into JSON format
     * @return true if metadata shouldn't me written, false otherwise
     */
    private boolean skipMetadata(Table table) {
        // The instance-wide switch wins: once it is off, the table property is not consulted.
        if (!writeMetadata) { // If not able to write metadata return
            return true;
        }
        
        // The table property decides next: false skips the metadata, true or absent writes it.
        Boolean value = table.getProperties().getValue(OPTION_WRITE_METADATA, Boolean.class);
        
        if (null != value) { 
            return !value;
        }
        
        return false;
    }
    
    /**
     * Writes properties (configuration variables) for this Table object to
     * json format.
     *
     */
    private void writeProperties(Collection<Property<?>> properties, JsonWriter w) throws IOException {
        // An empty collection produces no "properties" field at all, rather than an empty object.
        if (!properties.isEmpty()) {
            SimpleJsonPropertyMarshaler delegate = new SimpleJsonPropertyMarshaler();
            w.writeFieldName(PROPERTIES_FIELD_NAME);
            delegate.marshal(properties, w);
        }
    }

        
    @Override
    public Object unmarshal(JsonReader r) throws IOException, MarshalerException {
        // The table is created before the token check, so input that starts with neither an array
        // nor an object returns an empty table.
        Table table = new ArrayTable();
        // TODO OPTIMISE Add an optimised implementation when targeting an ArrayTable. It should be possible to do so, basically using the right functionality provided by Table, for instance Column.addCell(Object data)
        // TODO Remove this table parsing and use it as data for the ArrayTable!

        if (r.getCurrentToken() == JsonReader.JsonToken.START_ARRAY) {
            // An array input returns a List of tables; each element that starts an object is
            // parsed by a recursive call, which takes the object branch below.
            List<Table> tables = new ArrayList<Table>();
            // The loop stops at the first token that does not start an object, normally the
            // closing END_ARRAY.
            while (r.nextToken() == JsonReader.JsonToken.START_OBJECT) {
                tables.add((Table) unmarshal(r));
            }
            return tables;
        }

        if (r.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) {
            // Each field handler has to leave the reader on the last token of its value, so that
            // nextToken lands on the next field name or on END_OBJECT.
            while (r.nextToken() == JsonReader.JsonToken.FIELD_NAME) {
                parseFields(table, r);
            }
        }        
        
        return table; // TODO avoid Table
    }
    
    private void parseFields(Table table, JsonReader r) throws IOException, MarshalerException {
        // The properties value may be an object or null; null leaves the table's properties
        // unchanged.
        if (r.getCurrentName().equals(PROPERTIES_FIELD_NAME)) {
            // The table is a map of key-values (properties)
            if (r.nextToken() == JsonReader.JsonToken.START_OBJECT) {
                parseProperties(table, r);
            } else if (r.getCurrentToken() != JsonReader.JsonToken.VALUE_NULL) {
                throw new ParsingException("Incorrect format of the properties field, expecting a property Object at ", r.getCurrentLocation());
            }
        } else if (r.getCurrentName().equals(ROWS_FIELD_NAME)) {
            // This section defines a set of rows
            if (r.nextToken() != JsonReader.JsonToken.START_ARRAY) {
                // A rows value that is not an array is rejected; the error carries the reader's
                // current location.
                throw new ParsingException("Not correct format of the rows field in tabular, must be array.", r.getCurrentLocation());
            }
            // parsing all the rows
            parseRows(table, r);
            
        } else if (r.getCurrentName().equals(COLUMNS_FIELD_NAME)) {
            // This section defines a set of columns
            if (r.nextToken() != JsonReader.JsonToken.START_ARRAY) {
                throw new ParsingException("Not correct format of the columns field in tabular, must be array.", r.getCurrentLocation());
            }
            // parsing all the columns
            parseColumns(table, r);           
        } else if (r.getCurrentName().equals(COLUMN_TYPE)) {
            // The type marker is read and its value ignored.
            readTransformerType(r);
            // TODO Check if the read ToJSONTransformer type is compatible with the current implementation
        
        } else {
            // Any field other than properties, rows, columns or type stops parsing with a
            // ParsingException.
            throw new ParsingException("Table json representation has wrong format. Found: field '" + r.getCurrentName() + "' ", r.getCurrentLocation());
        }
    }

    /**
     * The delegate may return one Property or a collection of them; both cases are added to the
     * column's properties.
     */
    private void parseColumnProperties(Column column, JsonReader r) throws IOException, MarshalerException {
        SimpleJsonPropertyMarshaler delegate = new SimpleJsonPropertyMarshaler();
        
        Object p = delegate.unmarshal(r);
        
        if (p instanceof Property<?>) {
            column.getProperties().add((Property<?>)p);
        } else {
            column.getProperties().addAll((Collection<Property<?>>)p);
        }
    }
    
    
    /**
     * Same merge as parseColumnProperties, but into the table's properties.
     */
    private void parseProperties(Table table, JsonReader r) throws IOException, MarshalerException {
        SimpleJsonPropertyMarshaler delegate = new SimpleJsonPropertyMarshaler();
        
        Object p = delegate.unmarshal(r);
        
        if (p instanceof Property<?>) {
            table.getProperties().add((Property<?>)p);
        } else {
            table.getProperties().addAll((Collection<Property<?>>)p);
        }
    }

    private void parseRows(Table table, JsonReader r) throws IOException, MarshalerException {
        if (r.getCurrentToken() != JsonReader.JsonToken.START_ARRAY) { // Rows must be an array 
            throw new ParsingException("Incorrect format of rows field, expecting an Array of Rows.", r.getCurrentLocation());
        }
        
        // Each row object adds a new row; fields are matched to cells by name.
        while (r.nextToken() == JsonReader.JsonToken.START_OBJECT) {
            Table.Row row = table.newRow();
            while (r.nextToken() == JsonReader.JsonToken.FIELD_NAME) {                
                String name = r.getCurrentName();
                // getCell is looked up by the JSON field name; a name with no matching cell leads
                // to a new column below.
                Cell cell = row.getCell(name);                
                
                r.nextToken();
                if (r.getCurrentToken() == JsonReader.JsonToken.VALUE_NULL) {
                    // A null value is skipped, so the cell keeps whatever data the new row gave it
                    // and no column is created for an unknown name.
                    continue;
                } else if (null != cell) {
                    parseCellData(r, cell);
                } else { //Cell doesn't exist yet. Create the Column and set the data.
                    // An unknown name adds a column to the whole table, with the field name set as
                    // its qualified name.
                    cell = appendToTable(row, name);
                    parseCellData(r, cell);                
                }
            }
        }       
    }

    /**
     * Creates the column through the row's parent table and takes this row's last cell as the new
     * column's cell.
     */
    private Table.Cell appendToTable(Row row, String name) {
        // Create the Column and Cell
        row.getParent().newColumn().setQName(name);
        return row.getLastCell();
    }

    private void parseCellData(JsonReader r, Cell cell) throws IOException {
        
        Class<?> type = cell.getColumn().getType();
        // A column typed Object gets its type from the current token, for example 3.5 → Double, 7
        // → Long and "abc" → String; the column's own type stays unchanged.
        if (Object.class == type) { //Infer return type
            type = inferType(r.getCurrentToken());            
        } 
        
        if (r.getCurrentToken() == JsonReader.JsonToken.START_ARRAY) {
            // Array values are rejected with a runtime exception rather than a ParsingException.
            throw new RenletroRuntimeException("Support for unmarshalling Arrays is not yet implemented");
        }
        
        // This check uses the column's declared type, not the inferred one, so true or false in an
        // Object-typed column goes to the final branch and is converted from its text.
        if (cell.getColumn().getType() == Boolean.class) {
            cell.setData(r.getBooleanValue());
        } else if (Integer.class.isAssignableFrom(type)) {
            cell.setData(r.getIntValue());            
        } else if (Long.class.isAssignableFrom(type)) {
            cell.setData(r.getLongValue());            
        } else if (Double.class.isAssignableFrom(type)) {
            cell.setData(r.getDoubleValue());            
        } else if (String.class.isAssignableFrom(type)) {
            cell.setData(r.getText());            
        } else { 
            // Any other type is rebuilt from the token text by the default serialiser for that
            // type.
            Serialiser writer = ToString.getDefaultWriter(type);
            cell.setData(writer.fromString(r.getText()));            
        }
    }

    /**
     * Null and array tokens map to Object, so no concrete type is inferred for them; every other
     * token not listed, such as a string, maps to String.
     */
    private Class<?> inferType(JsonToken currentToken) {        
        switch (currentToken) {            
            case VALUE_NUMBER_FLOAT:
                return Double.class;
            case VALUE_NUMBER_INT:
                return Long.class;
            case VALUE_TRUE:
                return Boolean.class;                                
            case VALUE_FALSE:
                return Boolean.class;
                
            case VALUE_NULL:
                return Object.class;
            case START_ARRAY:
                return Object.class;
                
            default:
                return String.class;
        }
    }

    /**
     * Expects the reader on the first field name of a column descriptor and reads until that
     * object's END_OBJECT.
     */
    private void parseColumn(Column column, JsonReader r) throws IOException, MarshalerException {
        boolean setDefaultType = true;
        while (r.getCurrentToken() != JsonToken.END_OBJECT) { // Fields of the column descriptor
            if (r.getCurrentName() == COLUMN_TYPE) {
                r.nextToken();
                try {
                    // The type field holds a class name loaded with Class.forName; an unknown name
                    // becomes a ParsingException that reports the reader location.
                    Class<?> clazz = Class.forName(r.getText());
                    column.setType(clazz);
                    setDefaultType = false;
                } catch (ClassNotFoundException e) {
                    // If the class name is wrong throw an exception
                    throw new ParsingException("Wrong class name [" + r.getText() + "] for column.", r.getCurrentLocation());                    
                }
            } else if (r.getCurrentName() == COLUMN_NAME) {
                r.nextToken();
                column.setName(r.getText());
            } else if (r.getCurrentName() == COLUMN_ALIAS) {
                r.nextToken();
                column.setQName(r.getText());
            } else if (r.getCurrentName() == COLUMN_KEY) {
                r.nextToken();
                column.setPrimaryKey(r.getBooleanValue());
            } else if (r.getCurrentName() == PROPERTIES_FIELD_NAME) {
                if (r.nextToken() == JsonReader.JsonToken.START_OBJECT) {
                    parseColumnProperties(column, r);
                } else if (r.getCurrentToken() != JsonReader.JsonToken.VALUE_NULL) {
                    throw new ParsingException("Incorrect format of properties field, expecting an property Object.", r.getCurrentLocation());
                }
            } else {
                throw new ParsingException("Not correct format of the columns field. Found: "+ r.getCurrentName() + " at", r.getCurrentLocation());
            }
            
            // After a scalar value the reader still sits on that value, so it steps on to the next
            // field name or to END_OBJECT; for other tokens the handler has already moved the
            // reader.
            if (r.getCurrentToken().isValue() || r.getCurrentToken() == JsonReader.JsonToken.END_ARRAY) {
                r.nextToken();
            }
        }
        
        // A descriptor with no type gets String, matching the writer, which leaves the type out
        // for String columns.
        if (setDefaultType) { //If column type not set use default
            column.setType(String.class);
        }
    }

    private void parseColumns(Table table, JsonReader r) throws IOException, MarshalerException {
        // Reads column descriptors until the array closes, adding one table column per descriptor.
        while (r.nextToken() != JsonReader.JsonToken.END_ARRAY) {
            // END_OBJECT tokens met between descriptors are stepped over without creating a
            // column.
            if (r.getCurrentToken() ==  JsonReader.JsonToken.END_OBJECT) {
                //TODO Have a look at it. There's an issue somewhere 
                continue;
            }
            
            // Create a new column and start to parse(if the column is detected) 
            if (r.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) {
                // Moves from the opening brace to the first field name, which is where parseColumn
                // expects the reader to be.
                r.nextToken();
            }
            
            parseColumn(table.newColumn(), r);
        }
    }

    @Override
    public boolean isUnmarshalingSupported() {
        // Reading is supported; see unmarshal.
        return true;
    }
}
