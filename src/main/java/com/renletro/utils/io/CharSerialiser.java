/*
 * Serialises single characters. Instances built by the no-arg constructor use escape characters
 * read once from the Serialiser configuration at class load.
 */
package com.renletro.utils.io;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;

public class CharSerialiser extends Serialiser {
	
	private static final long serialVersionUID = 1L;
	
	private static String OPEN = null;
	private static String CLOSE = null;
	
	static {
		Configuration config = SystemContext.get().getConfiguration(Serialiser.class);
		String[] chars = readEscapeCharacters(config.getProperty(CHAR_ESCAPE), config.getProperty(CHAR_ESCAPE_OPEN), config.getProperty(CHAR_ESCAPE_CLOSE));
		OPEN = chars[0];
		CLOSE = chars[1];
	}
	
	public CharSerialiser() {
		super();
		setEscape(OPEN, CLOSE);
	}
	
	public CharSerialiser(String escape) {
		super(escape);
	}
	
	public CharSerialiser(String open, String close) {
		super(open, close);
	}

	@Override
	protected Object read(String serialized) {
		
		// Text that isNull accepts, or empty text, yields null; otherwise only the first character
		// is kept, so "yes" reads as 'y'.
		if(isNull(serialized) || serialized.isEmpty()) return null;
				
		return serialized.charAt(0);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		// The copy starts from the configured escapes, which are then replaced by this instance's.
		CharSerialiser copy = new CharSerialiser();
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		
		return copy;
	}
}
