package com.renletro.utils.data.mime.csv;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.csv.CSVScanner;
import com.renletro.utils.csv.CSVWriter;
import com.renletro.utils.data.ListTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Marshaler fixed to the text/csv MIME type. It reads CSV into a ListTable whose first row
 * supplies the column names, and it always writes with escaping enabled.
 */
public class CSVMarshaler implements Marshaler {

	/**
	 * Unmarshals data from an Input Stream returning the parsed data as an object based
	 * on this classes MIME type. This level unmarshals using the UTF-8
	 * character set
	 * @param is {@link InputStream} to read data from
	 * @return Parsed data as an {@link Object}
	 * @throws IOException on error reading data from the stream
	 * @throws MarshalerException on error parsing the data in the stream
	 * @see #unmarshal(InputStream,String)
	 */
	@Override
	public Object unmarshal(InputStream is) throws IOException, MarshalerException {
		// UTF-8 is always assumed here, not the platform default.
		return unmarshal(is, "UTF-8");
		}

	/**
	 * Unmarshals data from a reader returning the parsed data as an object based
	 * on this classes MIME type.
	 * @param reader {@link Reader} to read data from
	 * @return Parsed data as an {@link Object}
	 * @throws IOException on error reading data from the stream
	 * @throws MarshalerException on error parsing the data in the stream
	 * @see #unmarshal(InputStream,String)
	 */
	@Override
	public Object unmarshal(Reader reader) throws IOException, MarshalerException {
		ListTable t = new ListTable();
		Table.Row row = null;
		int cellIndex = 0;
		CSVScanner scan = new CSVScanner(reader);
		// The first event read always goes to readHeader, which consumes the whole first row.
		// Empty input ends at the first END and returns a table with no columns or rows.
		boolean headerRead = false;

		CSVScanner.Event event = null;
		while ((CSVScanner.Event.END != (event = scan.next()))) {
			if (!headerRead) {
				readHeader(scan, t);
				headerRead = true;
				}
			else {
				// A NEW_LINE ends the current row and restarts cell numbering at column 0;
				// the next field starts a new row.
				if (CSVScanner.Event.NEW_LINE == event) {
					row = null;
					cellIndex = 0;
					}
				else {
					// readHeader consumes the NEW_LINE that ends the header, so the first data
					// field arrives with no row yet.
					if (null == row) {
						row = t.newRow();
						}

					// A row with more fields than the table has columns adds an unnamed column
					// before the cell is written.
					if (row.getCellCount() < (cellIndex+1)) {
						t.newColumn();
						}
					row.getCell(cellIndex).setData(scan.getField());
					cellIndex++;
					}
				}
			}

		return t;
		}


	/**
	 * Unmarshals data from an Input Stream returning the parsed data as an object based
	 * on this classes MIME type.
	 * @param is {@link InputStream} to read data from
	 * @param characterSet {@link String} representing the Character Set to assume
	 * while unmarshaling the data
	 * @return Parsed data as an {@link Object}
	 * @throws IOException on error reading data from the stream
	 * @throws MarshalerException on error parsing the data in the stream
	 */
	@Override
	public Object unmarshal(InputStream is, String characterSet) throws IOException, MarshalerException {
		// An unknown character set name throws UnsupportedEncodingException, which is an
		// IOException.
		return unmarshal(new InputStreamReader(is, characterSet));
		}

	/**
	 * Reads the first row from the CSV file, which is assumed to be the Header Row
	 * containing the column names and populates the given {@link ListTable} with columns
	 * that have the same column names as the header row
	 * @param scan {@link CSVScanner} to read data from
	 * @param t {@link ListTable} to store the parsed data in
	 */
	private void readHeader(CSVScanner scan, ListTable t) {
		// The first header field is the one the caller's loop already fetched. The loop stops at
		// the first non-FIELD event, so the line break after the header is consumed here.
		t.newColumn().setName(scan.getField());
		try {
			while (CSVScanner.Event.FIELD == scan.next()) {
				t.newColumn().setName(scan.getField());
				}
			}
		catch (IOException e) {
			// readHeader declares no checked exceptions, so read failures are rethrown unchecked.
			throw new RenletroRuntimeException("Critical Error reading characters from Stream: " + e, e);
			}
		}

	/**
	 * Marshals the data in the given object to a Character Stream based on this
	 * Marshalers MIME type
	 * @param table {@link Object} to marshal into a stream
	 * @param os {@link OutputStream} to write the marshaled data to
	 * @param characterSet {@link String} representing the Character Set to assume
	 * while writing the data
	 * @throws IOException on error writting data to the stream
	 * @throws MarshalerException on error marshaling the data
	 */
	@Override
	public void marshal(Object table, OutputStream os, String characterSet) throws IOException, MarshalerException {
		CSVWriter writer = new CSVWriter();
		// All three marshal paths enable escaping, so they produce the same CSV form.
		writer.setIsEscaped(true);
		writer.write(table, os, characterSet);
		}


	/**
	 * Marshals the data in the given object to a Character Stream based on this
	 * Marshalers MIME type
	 * @param table {@link Object} to marshal into a stream
	 * @param writer {@link Writer} to write the marshaled data to
	 * @throws IOException on error writting data to the stream
	 * @throws MarshalerException on error marshaling the data
	 */
	@Override
	public void marshal(Object table, Writer writer) throws IOException, MarshalerException {
		CSVWriter csvWriter = new CSVWriter();
		csvWriter.setIsEscaped(true);
		csvWriter.write(table, writer);
		}


	/**
	 * Marshals the data in the given object to a Character Stream based on this
	 * Marshalers MIME type. Uses the default Character Set as defined for this platform
	 * @param table {@link Object} to marshal into a stream
	 * @param os {@link OutputStream} to write the marshaled data to
	 * @throws IOException on error writting data to the stream
	 * @throws MarshalerException on error marshaling the data
	 */
	@Override
	public void marshal(Object table, OutputStream os) throws IOException, MarshalerException {
		CSVWriter writer = new CSVWriter();
		writer.setIsEscaped(true);
		writer.write(table, os);
		}


	@Override
	public boolean isUnmarshalingSupported() {
		return true;
		}

	@Override
	public MIME getOutputMIME() {
		return MIME.TEXT_CSV;
		}

	@Override
	public String getContentType() {
		return getOutputMIME().toUTF8ContentType();
		}


	/**
	 * The output type is fixed to CSV, so both setters deliberately do nothing.
	 */
	@Override
	public void setMIME(MIME flavour) {
		/* NOOP - ignored */
		}

	@Override
	public void setContentType(String flavour) {
		/* NOOP - ignored */
		}

	}
