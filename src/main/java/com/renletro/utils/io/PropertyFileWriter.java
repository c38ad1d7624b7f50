package com.renletro.utils.io;

import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Property Writer that produces a text file styled as a "properties" file.
 * Implementation writes an output of byte sequences in clear text form.
 * This class is not thread-safe; no concurrency control is implemented.
 */
public class PropertyFileWriter implements Writer {
	/**
	 * Static Logger utility.
	 */
    private static Logger logger = LogManager.getLogger (PropertyFileWriter.class);

    private static final String DEFAULT_DESCRIPTION = "Renletro Properties File";
   
    private static final byte SPACE_CHAR = 0x20;
    /**
     * Only the first byte of the line separator is used, so every newline written is a single
     * byte.
     */
    private static final byte NEW_LINE_CHAR = Strings.NEW_LINE.getBytes() [0];
    private static final byte START_COMMENT = 0x23;
    private static final byte EQUALS = 0x3D;
    private static final byte DASH = 0x2D;
    
    /**
     * Each rule line is 80 bytes: '#', 78 fill bytes and a newline.
     */
    private static final byte [] DOUBLE_LINE = new byte [80];
    private static final byte [] SINGLE_LINE = new byte [80];
	
    static {
    	DOUBLE_LINE[0] = START_COMMENT;
    	SINGLE_LINE[0] = START_COMMENT;
    	
	    for (int i =  1; i < (DOUBLE_LINE.length -  1); ++i) {
	    	DOUBLE_LINE[i] = EQUALS;
	    	SINGLE_LINE[i] = DASH;
	    }
	    
	    DOUBLE_LINE[DOUBLE_LINE.length - 1] = NEW_LINE_CHAR;
	    SINGLE_LINE[SINGLE_LINE.length - 1] = NEW_LINE_CHAR;
    }
    
    
	private OutputStream stream;
	
    private String description = DEFAULT_DESCRIPTION;
    
    private boolean autoFlush = true;
    
	public PropertyFileWriter() {
		this(System.out);
	}

	public PropertyFileWriter(OutputStream stream) {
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
	
	
	private void writeProperties(Iterable<Property<?>> properties, OutputStream out) throws IOException {
        // Null or empty input writes nothing here, and the header is skipped too, yet the footer
        // is still written.
        if (null == properties || !properties.iterator().hasNext()) {
        	return;
        }
		
		for (Property<?> property : properties) {
            out.write(escape(property.getName(), true));
            out.write("=".getBytes());
            // Non-ASCII characters are escaped as backslash-u escapes that Properties.load reads
            // back whatever the charset, and each value must be non-null.
            out.write(escape(property.getStringValue(), false));
            out.write(NEW_LINE_CHAR);
        }
    }

    private static byte[] escape(String text, boolean name) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Backslashes, and in names the separators Properties.load reads, are escaped too, as
            // are line breaks and leading whitespace.
            if (c == '\n' || c == '\r') {
                escaped.append(c == '\n' ? "\\n" : "\\r");
                continue;
            }
            if (c == '\\' || (name && "=: \t\f".indexOf(c) >= 0)
                    || (escaped.length() == 0 && " \t\f".indexOf(c) >= 0)) {
                escaped.append('\\');
            }
            escaped.append(c > 0x7f ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return escaped.toString().getBytes();
    }
	
    private void writeHeader(Iterable<Property<?>> properties, OutputStream out) throws IOException {
        if (null == properties || !properties.iterator().hasNext()) {
        	return;
        }

        out.write(DOUBLE_LINE);
        
        out.write(START_COMMENT);
        
        // The first description line starts "# " unless it already begins with a space.
        if (description.isEmpty() || description.charAt(0) != ' ') {
        	out.write(' ');
        }
        
        // every description line is written as a comment line
        for (int i=0; i < description.length(); ++i) {
        	out.write(description.charAt(i));
        	
        	// After a newline, the next line gets "# " unless it already starts with '#'. After a
        	// '#' at line start, a space is added if missing. So "A\nB" and "A\n#B" both give "#
        	// A\n# B". Each char is written as its low-order byte.
        	if (description.charAt(i) == NEW_LINE_CHAR) {
        		if (i + 1 < description.length() && description.charAt(i+1) != '#') {
        			out.write('#');
                	if (description.charAt(i+1)!= ' ') {
                    	out.write(' ');
                	}
        		}
        	}
        	else if (description.charAt(i) == '#' && i > 0 && description.charAt(i-1) == NEW_LINE_CHAR) {
        		if (i + 1 < description.length() && description.charAt(i+1) != ' ') {
                	out.write(' ');
        		}
        	}
        }
        
        out.write(NEW_LINE_CHAR);
        out.write(DOUBLE_LINE);
    }
    
    /**
     * Footer is a blank line, a dash rule, "# EOF : timestamp: " with the current date-time, and
     * another dash rule.
     */
    private void writeFooter(OutputStream out) throws IOException {
    	out.write(NEW_LINE_CHAR);
    	out.write(SINGLE_LINE);
        out.write('#');
        out.write(" EOF : timestamp: ".getBytes());
        out.write(DateFormatter.DEFAULT_DATETIME.format (new Date()).getBytes());
        out.write(NEW_LINE_CHAR);
        out.write(SINGLE_LINE);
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
		// PropertyBag is itself an Iterable of properties, since it is passed to writeHeader, so
		// it is tested first to reach its own overload. data must be non-null, and arrays other
		// than Property[] fail the cast.
		if (data instanceof PropertyBag) {
			write ((PropertyBag)data, out);
		}
		else if (data.getClass().isArray()) {
			write ((Property [])data, out);
		}
		else if (data instanceof Iterable) {
			write ((Iterable<Property<?>>)data, out);
		}
		else if (data instanceof HasProperties) {
			write ((HasProperties)data, out);
		}
	}

	private BufferedOutputStream buffer(OutputStream target) {
		return new BufferedOutputStream(autoFlush ? target : new FilterOutputStream(target) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void flush() {
			}
		});
	}

	public void write(PropertyBag data, OutputStream out) throws IOException {
		BufferedOutputStream bufferedOut = buffer(out);
		
		writeHeader(data, bufferedOut);
		
		writeProperties(data, bufferedOut);
		
		writeFooter(bufferedOut);
		
		bufferedOut.flush();
	}
	
	public void write(Property<?> [] data, OutputStream out) throws IOException {
		BufferedOutputStream bufferedOut = buffer(out);

		// Arrays.asList wraps the array without copying, so the Iterable-based helpers can be
		// reused.
		List<Property<?>> wrapped = Arrays.asList(data);

		writeHeader(wrapped, bufferedOut);
		
		writeProperties(wrapped, bufferedOut);
		
		writeFooter(bufferedOut);
		
		bufferedOut.flush();
	}
	
	public void write(Iterable<Property<?>> data, OutputStream out) throws IOException {
		BufferedOutputStream bufferedOut = buffer(out);
		
		writeHeader(data, bufferedOut);
		
		writeProperties(data, bufferedOut);
		
		writeFooter(bufferedOut);
		
		bufferedOut.flush();
	}
	
	public void write(HasProperties data, OutputStream out) throws IOException {
		BufferedOutputStream bufferedOut = buffer(out);
		
		writeHeader(data.getProperties(), bufferedOut);
		
		writeProperties(data.getProperties(), bufferedOut);
		
		writeFooter(bufferedOut);
		
		bufferedOut.flush();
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
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
