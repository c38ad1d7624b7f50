/*
 * Serialises a Table, or a single Table.Row, as delimited text: an optional header line of column
 * qualified names, then one line per row with cells joined by the delimiter. Each non-null cell is
 * written by the serialiser registered for its column, else the one for the column's type in the
 * shared TypeMap, else the Object serialiser. The format and escape setters change those shared
 * type serialisers, so they affect every later write of every column of that type. The
 * OutputStream and StringBuilder overloads wrap the target in an encoding writer and all funnel
 * into the java.io.Writer overload.
 */
package com.renletro.utils.csv;

import com.renletro.utils.data.Table;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.TypeMap;
import com.renletro.utils.io.Writer;
import com.renletro.utils.text.Strings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSVWriter implements Writer {

  private final static Logger logger = LogManager.getLogger(CSVWriter.class);

  private char escape = CSVScanner.DEFAULT_ESCAPE;
  private char delimiter = CSVScanner.DEFAULT_DELIMITER;
  private boolean includeHeader = true;
  private boolean useEscape;
  private TypeMap cellWriters = new TypeMap();
  /**
   * Per-column serialisers; writeRow consults these before the per-type ones in cellWriters.
   */
  private Map<Table.Column, Serialiser> columnWriters = new HashMap<Table.Column, Serialiser>();
  private boolean autoFlush = true;

  public CSVWriter() {
  }

  @Override
  public boolean isAutoFlush() {
    return autoFlush;
  }

  @Override
  public void setAutoFlush(boolean flag) {
    this.autoFlush = flag;
  }

  public CSVWriter setColumnFormatter(Table.Column column, Serialiser formatter) {
    columnWriters.put(column, formatter);
    return this;
  }

  public Serialiser getColumnFormatter(Table.Column column) {
    return columnWriters.get(column);
  }

  public boolean isIncludeHeader() {
    return includeHeader;
  }

  public CSVWriter setIncludeHeader(boolean includeHeader) {
    this.includeHeader = includeHeader;
    return this;
  }

  public CSVWriter setEscape(char escape) {
    this.escape = escape;
    return this;
  }

  public char getEscape() {
    return escape;
  }

  /**
   * Uses the column's own formatter, else the shared serialiser for its type, so the second case
   * changes escaping for every column of that type; if neither exists nothing changes. The escape
   * char is copied when this runs, so call setEscape first.
   */
  public CSVWriter setEscapedColumn(Table.Column column, boolean flag) {
    Serialiser columnHandler = getColumnFormatter(column);
    if (null == columnHandler) {
      columnHandler = cellWriters.get(column.getType());
    }
    if (null != columnHandler) {
      columnHandler.setEscape(flag ? (escape + "") : null);
    }
    return this;
  }

  /**
   * When enabled, the String serialiser also doubles the escape char, e.g. with '"' the value a"b
   * is written with a"" b's quote doubled as a""b. The escape char is read now, so setEscape must
   * come before this call.
   */
  public CSVWriter setIsEscaped(boolean flag) {
    this.useEscape = flag;
    if (flag) {
      cellWriters.setGlobalEscape(escape + "");
      cellWriters.get(String.class).substitute(escape, escape + "" + escape);
    } else if (null != cellWriters.getGlobalEscape()) {
      cellWriters.setGlobalEscape(null);
    }
    return this;
  }

  public boolean isEscaped() {
    return useEscape;
  }

  public CSVWriter setDelimiter(char delimiter) {
    this.delimiter = delimiter;
    return this;
  }

  public char getDelimiter() {
    return delimiter;
  }

  /**
   * Byte is not included; only these four integer types get the format.
   */
  public CSVWriter setIntegerFormat(String intFormat) {
    cellWriters.get(Short.class).setFormat(intFormat);
    cellWriters.get(Integer.class).setFormat(intFormat);
    cellWriters.get(Long.class).setFormat(intFormat);
    cellWriters.get(BigInteger.class).setFormat(intFormat);
    return this;
  }

  public CSVWriter setDecimalFormat(String decimalFormat) {
    cellWriters.get(Double.class).setFormat(decimalFormat);
    cellWriters.get(Float.class).setFormat(decimalFormat);
    cellWriters.get(BigDecimal.class).setFormat(decimalFormat);
    return this;
  }

  public CSVWriter setDateFormat(String dateFormat) {
    cellWriters.get(Date.class).setFormat(dateFormat);
    return this;
  }

  public CSVWriter setTimeFormat(String timeFormat) {
    cellWriters.get(Time.class).setFormat(timeFormat);
    return this;
  }

  public CSVWriter setTimeStampFormat(String timeStampFormat) {
    cellWriters.get(Timestamp.class).setFormat(timeStampFormat);
    return this;
  }

  @Override
  public void write(Object data) {
    // IOException is logged and swallowed, so callers of this overload never see write failures.
    try {
      write(data, System.out);
    } catch (IOException ignore) {
      logger.error("Error writing to System.out", ignore);
    }
  }

  @Override
  public StringBuilder write(Object data, StringBuilder out) {
    try {
      // Encoded as UTF-8 by the stream overload and decoded as UTF-8 here, so the text round-trips
      // unchanged.
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      this.write(data, stream);
      out.append(stream.toString("UTF-8"));
    } catch (IOException ignore) {
      logger.error("Error writing to OutputStream because...", ignore);
    }
    return out;
  }

  @Override
  public void write(Object data, OutputStream out) throws IOException {
    write(data, out, "UTF-8");
  }

  @Override
  public void write(Object data, OutputStream out, String encoding) throws IOException {
    // The caller's stream is flushed but never closed, so its owner must close it; the flush is
    // needed even when autoFlush is off, or bytes would stay in the BufferedOutputStream.
    OutputStreamWriter output = new OutputStreamWriter(new BufferedOutputStream(out), encoding);
    write(data, (java.io.Writer)output);
    output.flush();
  }

  public void write(Object data, java.io.Writer output) throws IOException {
    // Data that is neither a Table nor a Row produces no output and no error.
    if (data instanceof Table) {
      write((Table)data, output);
      
    } else if (data instanceof Table.Row) {
      this.write((Table.Row)data, output);
    }
  }

  public void write(Table data, java.io.Writer output) throws IOException {
    // Write the header
    if (includeHeader) {
      Iterator<? extends Table.Column> forEach = data.getColumnIterator();
      Table.Column header = null;
      // Header names go through the String serialiser, so string escaping settings apply to them
      // too.
      Serialiser writer = cellWriters.get(String.class);
      while (forEach.hasNext()) {
        header = forEach.next();
        writer.write(header.getQName(), output);
        if (forEach.hasNext()) {
          output.write(getDelimiter());
        }
      }
    }

    Iterator<Table.Row> forEachRow = data.iterator();
    Table.Row row = null;
    // Lines are separated, not terminated: two columns and two rows give "a,b", NEW_LINE, "1,2",
    // NEW_LINE, "3,4" with no final line break, and a header with no rows gets none either.
    if (includeHeader && forEachRow.hasNext()) {
      output.write(Strings.NEW_LINE);
    }
    while (forEachRow.hasNext()) {
      row = forEachRow.next();
      writeRow(row, output);

      if (forEachRow.hasNext()) {
        output.write(Strings.NEW_LINE);
      }
    }
    if (autoFlush) {
      output.flush();
    }
  }

  /**
   * Writes the row without any line break; callers writing several rows must add separators
   * themselves.
   */
  public void write(Table.Row data, java.io.Writer output) throws IOException {
    writeRow(data, output);
    if (autoFlush) {
      output.flush();
    }
  }
  
  private void writeRow(Table.Row row, java.io.Writer output) throws IOException {
    // An empty row writes nothing at all, not even delimiters.
    if (!row.isEmpty()) {
      Iterator<Table.Cell> forEach = row.iterator();
      Table.Cell cell = null;
      Serialiser writer;
      while (forEach.hasNext()) {
        cell = forEach.next();
        // A null cell leaves its slot empty while the delimiter is still written, e.g. cells 1,
        // null, 3 give "1,,3".
        if (null != cell.getData()) {
          // Column formatter first, then the type's writer, then the generic one
          writer = columnWriters.get(cell.getColumn());
          if (null == writer) {
            writer = cellWriters.get(cell.getColumn().getType());
          }
          if (null == writer) {
            writer = cellWriters.get(Object.class);
          }
          writer.write(cell.getData(), output);
        }
        if (forEach.hasNext()) {
          output.write(getDelimiter());
        }
      }
    }
  }

}
