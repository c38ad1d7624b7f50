/*
 * Represents a failed response whose data is the error text, built from a message, an exception or
 * both. When an exception is given, its text is a full stack trace, a short summary or its plain
 * string form, depending on which logger level is enabled. Unless a code is passed in, the code
 * comes from the exception's cause chain. The code setters accept only failure codes, isFailure
 * and isSuccess return fixed values, and dataAsTable lays out the code and detail as a one-row
 * table.
 */
package com.renletro.utils.http;

import com.renletro.error.RenletroException;
import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.data.ListTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.text.Strings;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorResponse extends Response {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger(ErrorResponse.class);
	public static final String UNKNOWN = "Details not available";

	private String title;

	public ErrorResponse(String message, Exception error) {
		// Message and exception text are joined by a newline; with a null error the text ends in
		// the UNKNOWN placeholder and the code is internal server error.
		this(message + '\n' + convertException(error), convertExceptionCode(error));
	}

	public ErrorResponse(String message, Exception error, Code errorCode) {
		this(message + '\n' + convertException(error), errorCode);
	}

	public ErrorResponse(String message, Code errorCode) {
		super(errorCode, message);
	}

	public ErrorResponse(Exception error, Code errorCode) {
		this(convertException(error), errorCode);
	}

	public ErrorResponse(Exception error) {
		this(convertException(error), convertExceptionCode(error));
	}

	public ErrorResponse(String message) {
		this(message, Code.SERVER_ERROR_INTERNAL);
	}

	public ErrorResponse() {
		// Only the placeholder text is passed; the code is left to Response's one-argument
		// constructor.
		super(UNKNOWN);
	}

	public String error() {
		// Null data gives null rather than the text null.
		return null == data() ? null : data().toString();
	}

	public void error(String error) {
		data(error);
	}

	/**
	 * Similar to Response method, but ensures that this code is indicative of a
	 * failure
	 */
	@Override
	public boolean code(Code errorCode) {
		// A code that is not a failure is refused: the current code stays and false is returned.
		if (errorCode.isFailure()) {
			return super.code(errorCode);
		}
		return false;
	}
	
	/**
	 * Similar to Response method, but ensures that this is indicative of a
	 * failure
	 */
	@Override
	public boolean code(int codeValue) {
		// The int is converted first so the same failure test applies as for a Code.
		Code converted = Code.valueOf(codeValue);
		if (converted.isFailure()) {
			return super.code(converted);
		}
		return false;
	}

	@Override
	public boolean code(Code currentCode, Code errorCode) {
		// Only the new code is tested; currentCode goes to the superclass unchecked.
		if (errorCode.isFailure()) {
			return super.code(currentCode, errorCode);
		}
		return false;
	}

	/**
	 * Always <code>true</code> for instances of this class
	 */
	@Override
	public boolean isFailure() {
		return true;
	}

	/**
	 * Always <code>false</code> for instances of this class
	 */
	@Override
	public boolean isSuccess() {
		return false;
	}

	public String getTitle() {
		// With no title set, the code's constant name is used.
		if (null != this.title) {
			return this.title;
		}

		// If no title then return code
		return code().name();
	}

	public ErrorResponse setTitle(String title) {
		this.title = title;
		return this;
	}

	@Override
	public Table dataAsTable() {
		ListTable table = new ListTable(new Table.Column[] { new Th("Error", String.class), new Th("Error Code", Integer.class) });

		// The detail column is added only for non-null data and typed by its runtime class, which
		// is why cell 2 is filled under the same test below.
		if(null != data) {
			Table.Column col = table.newColumn();
			col.setName("Error Detail");
			col.setType(data.getClass());
		}

		Table.Row row = table.newRow();
		row.getCell(0).setData(code.get().toString());
		row.getCell(1).setData(code.get().value());
		
		if(null != data) {
			row.getCell(2).setData(data);
		}

		
		return table;
	}

	/**
	 * Walks the cause chain: an Renletro exception at any depth gives bad request, otherwise
	 * internal server error.
	 */
	private static Code convertExceptionCode(Throwable error) {

		if (null == error) {

			return Code.SERVER_ERROR_INTERNAL;

		} else if (error instanceof RenletroException || error instanceof RenletroRuntimeException) {

			return Code.CLIENT_ERROR_BAD_REQUEST;

		} else if (null != error.getCause()) {

			// E.g. an IOException whose cause is a RenletroRuntimeException gives bad request; a
			// chain that ends without one gives internal server error.
			return convertExceptionCode(error.getCause());

		} else {

			return Code.SERVER_ERROR_INTERNAL;
		}

	}

	private static String convertException(Exception error) {
		StringBuilder errorMessage = new StringBuilder(512);

		if (null == error) {
			errorMessage.append(UNKNOWN);
		} else if (logger.isDebugEnabled()) {
			errorMessage.append(stackTraceToString(error));
		} else if (logger.isInfoEnabled()) {
			errorMessage.append(errorSummary(error));
		} else {
			errorMessage.append(error);
		}

		return errorMessage.toString();
	}

	private static CharSequence errorSummary(Exception error) {

		StringBuilder output = new StringBuilder(512);
		StackTraceElement[] stack = error.getStackTrace();
		output.append(error);
		// At most four frames are listed, and the ellipsis is appended even when the stack is
		// shorter, e.g. two frames followed by ...
		for (int i = 0; i < 4 && i < stack.length; i++) {
			output.append(Strings.NEW_LINE).append("\t");
			output.append(stack[i].getClassName()).append(".").append(stack[i].getMethodName()).append(" [line:").append(stack[i].getLineNumber())
					.append("]");
		}
		output.append(Strings.NEW_LINE).append("...");

		return output;
	}

	public static String stackTraceToString(Exception error) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		PrintWriter output = new PrintWriter(stream);
		error.printStackTrace(output);
		// PrintWriter buffers, so without the flush the byte array could miss the end of the
		// trace; the bytes are decoded with the platform default charset, the same one the writer
		// encoded with.
		output.flush();
		return new String(stream.toByteArray());
	}

}
