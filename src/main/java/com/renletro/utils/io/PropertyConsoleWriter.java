package com.renletro.utils.io;

import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Property Writer that produces a simple two-column table representing the collection of properties
 * contained in some {@link HasProperties}.
 * Implementation writes an ASCII table with column headings for property "name" and "value".
 * This class is not thread-safe; no concurrency control is implemented.
 */
public class PropertyConsoleWriter implements Writer {
	/**
	 * Static Logger utility.
	 */
    private static Logger logger = LogManager.getLogger (PropertyConsoleWriter.class);

    protected static final String COLUMN_TWO_HEADER = "value ";
    protected static final String COLUMN_ONE_HEADER = "name ";
    protected static final char [] SEPARATOR = " | ".toCharArray();
    protected static final char CAP_CHAR = '.';
    protected static final char DASH_CHAR = '-';
    protected static final char [] NULL = {'n', 'u', 'l', 'l' };
   
    /**
     * Caps the name column. MAX_DISPLAY_SIZE caps name, separator and value together.
     */
    private final static int MAX_NAME_SIZE = 60;
    protected final static int MAX_DISPLAY_SIZE = 110;
    
    
	private OutputStream stream;
    /**
     * Dash line maxWidth long, rebuilt by createLine for each table.
     */
    protected char [] singleLine;
    protected int maxName;
    protected int maxValue;
    protected int maxWidth;
    
    protected boolean autoFlush = true;
		    
	public PropertyConsoleWriter() {
		this(System.out);
	}

	public PropertyConsoleWriter(OutputStream stream) {
		this.stream = stream;
	}
	
	/**
	 * Checks the auto-flush status (default <code>true</code>).
	 * @return auto-flush status.
	 */
	public boolean isAutoFlush() {
		return autoFlush;
	}
	
	/**
	 * Changes the auto-flush status.
	 * @param flag if <code>true</code> output is flushed directly to the stream.
	 */
	public void setAutoFlush(boolean flag) {
		this.autoFlush = flag;
	}
	
	/**
	 * Writes the next data object to the writer's own stream (standard out by default).
	 * @param data next data object to write.
	 */
	public void write(Object data) {
		try {
			write(data, stream);
		}
		catch (IOException ignore) {
			logger.error("Error writing to stdOut because...", ignore);
		}
	}
	
	/**
	 * Writes the next data object to the stream.
	 * @param data next data object to write.
	 * @param out output stream of the receiver.
	 */
	public void write(Object data, OutputStream out) throws IOException {
		// data must be non-null. Any array is cast to Property[], so arrays of other element types
		// fail with ClassCastException. An object of none of these types writes nothing.
		if (data.getClass().isArray()) {
			write ((Property [])data, out);
		}
		else if (data instanceof Iterable) {
			write ((Iterable<Property<?>>)data, out);
		}
		else if (data instanceof HasProperties) {
			write ((HasProperties)data, out);
		}
	}
	
	public void write(Iterable<Property<?>> data, OutputStream out) throws IOException {
		PrintWriter charOutput = new PrintWriter(out);
		
		// Widths must be computed before createLine, which sizes the dash line from maxWidth.
		calculateDimensions(data);
		createLine();
		
		writeHeader(charOutput, COLUMN_ONE_HEADER, COLUMN_TWO_HEADER);
		
		writeProperties(charOutput, data);
		
		writeFooter(charOutput);
		
		if (autoFlush) {
			charOutput.flush();
		}
	}

	public void write(HasProperties data, OutputStream out) throws IOException {
		PrintWriter charOutput = new PrintWriter(out);
		
		calculateDimensions(data.getProperties());
		createLine();
		
		writeHeader(charOutput, COLUMN_ONE_HEADER, COLUMN_TWO_HEADER);
		
		writeProperties(charOutput, data.getProperties());
		
		writeFooter(charOutput);
		
		if (autoFlush) {
			charOutput.flush();
		}
	}

	public void write(Property<?> [] data, OutputStream out) throws IOException {
		PrintWriter charOutput = new PrintWriter(out);
		
		calculateDimensions(data);
		createLine();
		
		writeHeader(charOutput, COLUMN_ONE_HEADER, COLUMN_TWO_HEADER);
		
		writeProperties(charOutput, data);
		
		writeFooter(charOutput);
		
		if (autoFlush) {
			charOutput.flush();
		}
	}

	/**
	 * Writes the next data object to the stream; the encoding is ignored.
	 * 
	 * @param data next data object to write.
	 * @param out output stream of the receiver.
	 * @param encoding of the file output.
	 */
	public void write(Object data, OutputStream out, String encoding)
			throws IOException {
		write(data, out);
	}
	
	/**
	 * Writes the next data object to the builder.
	 * @param data next data object to write.
	 * @param out builder receiving the output.
	 */
	public StringBuilder write(Object data, StringBuilder out) {
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			write(data, outStream);
			out.append(new String (outStream.toByteArray()));
		}
		catch (IOException ignore) {
			logger.error("Error writing to stdOut because...", ignore);
		}
		
		return out;
	}
	
	/**
	 * Widths start at the header lengths so the headings always fit.
	 */
	protected void calculateDimensions(Iterable<Property<?>> data) {
	    maxWidth = 0;
	    maxName = COLUMN_ONE_HEADER.length();
	    maxValue = COLUMN_TWO_HEADER.length();
	    
	    for (Property<?> property : data) {
	    	calculateDimensions(property);
	    }
	    
	    // Total width is name plus the 3-char separator plus value. With only the headers this is
	    // 5 + 3 + 6 = 14. It sizes the dash lines and the footer timestamp.
	    maxWidth = maxName + SEPARATOR.length + maxValue;
	}
	
	protected void calculateDimensions(Property<?>[] data) {
	    maxWidth = 0;
	    maxName = COLUMN_ONE_HEADER.length();
	    maxValue = COLUMN_TWO_HEADER.length();
	    
	    for (Property<?> property : data) {
	    	calculateDimensions(property);
	    }
	    
	    maxWidth = maxName + SEPARATOR.length + maxValue;
	}
	
	
	/**
	 * Name width grows to the longest name, up to 60. Value width grows to the longest value but
	 * is capped so that name, separator and value fit in 110. For example, maxName 20 leaves 110 -
	 * (20 + 3) = 87 for values. Null values never widen the column.
	 */
	private void calculateDimensions(Property<?> val) {
	      if (maxName < val.getName().length()) {
	    	  if (MAX_NAME_SIZE >= val.getName().length()) {
	    		  maxName = val.getName().length();
	    	  }
	    	  else {
	    		  maxName = MAX_NAME_SIZE;
	    	  }
	      }
	      maxValue = Math.min(maxValue, MAX_DISPLAY_SIZE - (maxName + SEPARATOR.length));
	      
	      if (null != val.getStringValue() && maxValue < val.getStringValue().length()) {
	    	  if (MAX_DISPLAY_SIZE >= val.getStringValue().length() + maxName + SEPARATOR.length) {
	    		  maxValue = val.getStringValue().length();
	    	  }
	    	  else {
	    		  maxValue = (MAX_DISPLAY_SIZE - (maxName + SEPARATOR.length));
	    	  }
	      }
	    
	}	
	
	protected void writeProperties(PrintWriter pStream, Iterable<Property<?>> properties) throws IOException {
        if (null == properties) {
        	return;
        }
		
		for (Property<?> property : properties) {
            writeColumn (pStream, property.getName(), property.getStringValue());
        }
    }
	
	protected void writeProperties(PrintWriter pStream, Property<?> [] properties) throws IOException {
        if (null == properties || 0 == properties.length) {
        	return;
        }
		
		for (Property<?> property : properties) {
            writeColumn (pStream, property.getName(), property.getStringValue());
        }
    }
	
    protected void writeHeader(PrintWriter pStream, String left, String right) throws IOException {
    	writeLine (pStream);
        writeColumn (pStream, left, right);
    	writeLine (pStream);
    }
    
    protected void writeLine(PrintWriter pStream) {
        pStream.print (singleLine);
        pStream.print (Strings.NEW_LINE);
    }
    
    protected void writeColumn (PrintWriter pStream, String name, String value) throws IOException {
        writeColumn(pStream, name.toCharArray(), maxName);
        pStream.print (SEPARATOR);
        
        // Values whose property name contains "pass" (in any case) are masked as six asterisks.
        // A null value still prints as "null".
        if (name.toLowerCase().contains("pass")) {
            writeColumn(pStream, (null==value)?NULL:"******".toCharArray(), maxValue);
        }
        else {
            writeColumn(pStream, (null==value)?NULL:value.toCharArray(), maxValue);
        }
        pStream.write (Strings.NEW_LINE);
    }
    
    protected void writeColumn (PrintWriter pStream, String text) throws IOException {
        // Spans the full table width. The footer uses it for the timestamp.
        writeColumn(pStream, text.toCharArray(), maxWidth);  
        pStream.write (Strings.NEW_LINE);
    }
    
    
    /**
     * Text longer than colSize is cut to colSize, with its last four places replaced by '.', so
     * "abcdefghijkl" in 8 gives "abcd....". Shorter text is padded with spaces on the right. This
     * edits toWrite in place. Callers pass arrays from toCharArray, or NULL, whose four chars
     * never exceed the narrowest column of 5.
     */
    private void writeColumn (PrintWriter pStream, char [] toWrite, int colSize) throws IOException {
        if (colSize < toWrite.length) {
            for (int i = (colSize - 4); i < colSize; ++i) {
                toWrite[i] = CAP_CHAR;
            }
        }
        
        for (int i = 0; i < colSize; ++i) {
            if (i < toWrite.length) {
                pStream.print(toWrite[i]);
            }
            else {
                pStream.print (' ');
            }
        }
    }
    
    protected void writeFooter(PrintWriter pStream) throws IOException {
    	writeLine (pStream);
        writeColumn (pStream, DateFormatter.DEFAULT_DATETIME.format (new Date()));
        writeLine (pStream);
    }
    
    protected void createLine() {
        singleLine = new char[maxWidth];
        for (int i = 0; i < singleLine.length; ++i) {
            singleLine[i] = DASH_CHAR;
        }
    
    }
}
