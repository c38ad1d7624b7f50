/*
 * Writes booleans, and numbers treated as booleans, as two configurable words, and reads those
 * words back case-insensitively. The default words and escape characters are loaded once from the
 * Serialiser configuration when the class is initialised. Each instance then holds its own pair,
 * which setTrueValue and setFalseValue can replace.
 */
package com.renletro.utils.io;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.Strings;

import java.io.IOException;

/** Reader / writer for a boolean.
 */
public class BooleanSerialiser extends Serialiser {

	private static final long serialVersionUID = 1L;
	
	private static String TRUE = Boolean.TRUE.toString();
	private static String FALSE = Boolean.FALSE.toString();
	
	private static String OPEN = null;
	private static String CLOSE = null;
	
	static {
		
		Configuration config = SystemContext.get().getConfiguration(Serialiser.class);
		if(null != config.getProperty(BOOLEAN_TRUE)) TRUE = config.getProperty(BOOLEAN_TRUE);
		if(null != config.getProperty(BOOLEAN_FALSE)) FALSE = config.getProperty(BOOLEAN_FALSE);
		
		String[] chars = readEscapeCharacters(config.getProperty(BOOLEAN_ESCAPE), config.getProperty(BOOLEAN_ESCAPE_OPEN), config.getProperty(BOOLEAN_ESCAPE_CLOSE));
		OPEN = chars[0];
		CLOSE = chars[1];
		
	}
	
	/**
	 * Volatile so that a word changed by a setter on one thread is seen by writers and readers on
	 * other threads.
	 */
	private volatile String isTrue = TRUE;
	private volatile String isFalse = FALSE;
	
	/**
	 * Only this constructor applies the configured escape characters; the others take the ones
	 * passed in.
	 */
	public BooleanSerialiser() {
		super();
		setEscape(OPEN, CLOSE);
	}
	
	public BooleanSerialiser(String escape) {
		super(escape);
	}
	
	public BooleanSerialiser(String open, String close) {
		super(open, close);
	}
	
	public BooleanSerialiser setTrueValue(String isTrue) {
		this.isTrue = isTrue;
		return this;
	}
	
	public BooleanSerialiser setFalseValue(String isFalse) {
		this.isFalse = isFalse;
		return this;
	}
	
	@Override
	protected boolean isSerializable(Object data) {
		return data instanceof Boolean || data instanceof Number;
	}

	@Override
	public void write(Object data, java.io.Writer output) throws IOException {
		
		// Can convert a number to a standard boolean, positive values being true:
		
		if(data instanceof Number) {
			Number num = (Number)data;
			// Strictly positive means true: 3 and 0.5 write the true word, while 0, -2 and NaN
			// write the false word.
			if(num.doubleValue() > 0) {
				super.write(isTrue, output);
			} else {
				super.write(isFalse, output);
			}
		} else {
			Boolean cast = (Boolean)data;
			if(cast) {
				super.write(isTrue, output);
			} else {
				super.write(isFalse, output);
			}
		}
		// The StringBuilder variant below has no flush; this one flushes the writer after each
		// value.
		output.flush();
	}
	
	@Override
	public StringBuilder write(Object data, StringBuilder out) {
		if(data instanceof Number) {
			return super.write(((Number)data).doubleValue() > 0 ? isTrue : isFalse, out);
		}
		return super.write((Boolean)data ? isTrue : isFalse, out);
	}
	
	@Override
	public Object fromString(String serialized) {
		// Matching ignores case, so with the default words "TRUE" reads as true; text matching
		// neither word, null included, goes on to Strings.readAsStrictBoolean.
		if(isTrue.equalsIgnoreCase(serialized)) return Boolean.TRUE;
		if(isFalse.equalsIgnoreCase(serialized)) return Boolean.FALSE;
		
		// Otherwise: fall back to strict boolean parsing:
		return Strings.readAsStrictBoolean(serialized);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		BooleanSerialiser copy = new BooleanSerialiser();
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.isFalse = isFalse;
		copy.isTrue = isTrue;
		copy.nullSynonyms = nullSynonyms;
		return copy;
	}
}
