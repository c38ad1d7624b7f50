package com.renletro.utils.io;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ArraySerialiser extends Serialiser {
	
	private static final long serialVersionUID = 1L;
	
	private static String OPEN = null;
	private static String CLOSE = null;
	private static String DEFAULT_DELIMITER = ",";
	
	static {
		Configuration config = SystemContext.get().getConfiguration(Serialiser.class);
		String[] chars = readEscapeCharacters(config.getProperty(ENCLOSE_ARRAYS), config.getProperty(OPEN_ARRAYS), config.getProperty(CLOSE_ARRAYS));
		OPEN = chars[0];
		CLOSE = chars[1];
		if(null != config.getProperty(ARRAY_SEPARATOR)) DEFAULT_DELIMITER = config.getProperty(ARRAY_SEPARATOR); 
	}
	
	protected Serialiser elementWriter;
	String delimiter;
	
	protected Map<Class<?>, Serialiser> handlers = Collections.emptyMap();

	public ArraySerialiser() {
		super();
		setEscape(OPEN, CLOSE);
		this.delimiter = DEFAULT_DELIMITER;
	}
	
	public ArraySerialiser(Serialiser elementWriter) {
		this(elementWriter, DEFAULT_DELIMITER);
	}
	
	public ArraySerialiser(Serialiser elementWriter, String delimiter) {
		super();
		setEscape(OPEN, CLOSE);
		this.delimiter = delimiter;
		this.elementWriter = elementWriter;
	}
	
	public ArraySerialiser setHandlers(Map<Class<?>, Serialiser> handlers) {
		this.handlers = handlers;
		return this;
	}
	
	public ArraySerialiser setHandler(Class<?> target, Serialiser handler) {
		if(null == handlers || handlers.isEmpty()) handlers = new HashMap<>();
		handlers.remove(target);
		handlers.put(target, handler);
		return this;
	}

	@Override
	protected boolean isSerializable(Object data) {
		return null != data && data.getClass().isArray();
	}

	@Override
	public void write(Object data, java.io.Writer output) throws IOException {
		
		Serialiser customWriter = null;
		boolean delimit = false;
		
		Object next = null;
		Object previous = null;
		int length = Array.getLength(data);
		
		if(null != open) {
			output.write(open);
		}
			
		for(int i = 0; i < length; i++) {
				
			next = Array.get(data, i);
			
			// If there is only one writer, then write out the next item:
			if(null == elementWriter) {
				
				if(null != next) {
					customWriter = getWriter(next, previous, customWriter);
					delimit = customWriter.isSerializable(next) && i < length - 1;
					customWriter.write(next, output);
				} else {
					delimit = i < length - 1;
				}
				
			} else {
				
				delimit = i < length - 1;
				// We know the type so we already have the writer; convert the next value against that writer:
				elementWriter.write(next, output);
				
			}
			
			// If we have another item to serialise, then add the delimiter:
			if(delimit) {
				// Simple limiter in this case, not a complete encoder:
				output.write(this.delimiter);
				// Reset the flag:
				delimit = false;
			}
										
			previous = next;
		}
		
		if(null != close) {
			output.write(close);
		}
		output.flush();
	}
	
	@Override
	public StringBuilder write(Object data, StringBuilder out) {
	
		Serialiser customWriter = null;
		boolean delimit = false;
		
		Object next = null;
		Object previous = null;
		int length = Array.getLength(data);
		
		if(null != open) out.append(open);
		
		for(int i = 0; i < length; i++) {
				
			next = Array.get(data, i);

			// If there is only one writer, then write out the next item:
			if(null == elementWriter) {
				
				if(null != next) {
					customWriter = getWriter(next, previous, customWriter);
					delimit = customWriter.isSerializable(next) && i < length - 1;
					customWriter.write(next, out);
				} else {
					delimit = i < length - 1;
				}
			
			} else {
				
				delimit = i < length - 1;
				// We know the type so we already have the writer; convert the next value against that writer:
				elementWriter.write(next, out);
				
			}
			
			// If we have another item to serialise, then add the delimiter:
			if(delimit) {
				// Simple limiter in this case, not a complete encoder:
				out.append(this.delimiter);
				// Reset the flag:
				delimit = false;
			}
			
			previous = next;
		}
		
		if(null != close) out.append(close);
		
		return out;
	}
	
	/** Retrieves the writer for the specified value that was retrieved at position 'next'.
	 * If 'next' is an instance of the class of 'previous' and there was an existing writer
	 * found for the previous value then that writer will be used.
	 * @param next the next value in the sequence to be written
	 * @param previous the previous value
	 * @param existing the existing writer, if any
	 * @return the writer to use for the 'next' item in the sequence
	 */
	private Serialiser getWriter(Object next, Object previous, Serialiser existing) {
		
		Serialiser handler = null;
		
		if(null != existing && null != previous && previous.getClass().isAssignableFrom(next.getClass())) {
			
			handler = existing;
			
		} else {
			if(!handlers.isEmpty()) handler = ToString.getWriter(next.getClass(), handlers);
			// And if not overriden with a different serialiser, take the default:
			if(null == handler) handler = ToString.getDefaultWriter(next.getClass());
		}
		
		return handler;
	}
	
	/** Reads the specified string as a serialised representation of an array.
	 * 
	 * @see com.renletro.utils.io.Serialiser#read(java.lang.String)
	 * 
	 * @return an array typed by the class of the first element read, or a String array if that element was null.
	 */
	@Override
	protected Object read(String serialized) {
		
		String[] elements = Strings.split(serialized, delimiter);
		Serialiser reader = getReader();
		Object first = reader.fromString(elements[0]);
		Object output = null;
		
		if(null == first) {
			output = Array.newInstance(String.class, elements.length);
		} else {
			output = Array.newInstance(first.getClass(), elements.length);
		}
		
		for(int i = 0; i < elements.length; i++) {
			Array.set(output, i, reader.fromString(elements[i]));
		}
		
		return output;
	}
	
	protected Serialiser getReader() {
		
		Serialiser reader = elementWriter;
		
		if(null == reader) {
			// Look up a reader among the handlers:
			if(!handlers.isEmpty()) reader = ToString.getWriter(String.class, handlers);
			// And if not overriden with a different serialiser, take the default:
			if(null == reader) reader = ToString.getDefaultWriter(String.class);
		}
		
		return reader;
	}
	
	@Override
	public void setFormat(String format) {
		super.setFormat(format);
		// Pass along the information:
		if(null != elementWriter) elementWriter.setFormat(format);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		ArraySerialiser copy = new ArraySerialiser();
		
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.delimiter = delimiter;
		
		if(null != elementWriter) copy.elementWriter = (Serialiser)elementWriter.clone();
		
		if(null != handlers) {
		
			copy.handlers = new HashMap<>(handlers.size() / 3);
			for(Map.Entry<Class<?>, Serialiser> entry : handlers.entrySet()) {
				copy.handlers.put(entry.getKey(), (Serialiser)entry.getValue().clone());
			}
		}
		
		return copy;
	}
}
