/*
 * Reads and writes byte values with the integer serialiser's formatter, narrowing values on output
 * and checking their range on input.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.Strings;

import java.text.ParseException;

public class ByteSerialiser extends IntegerSerialiser {

	private static final long serialVersionUID = 1L;

	public ByteSerialiser(String format) {
		super(format);
	}
	
	public ByteSerialiser() {
		super();
	}
	
	public ByteSerialiser(String open, String close) {
		super(open, close);
	}
	
	@Override
	protected String format(Object value) {
		if(value instanceof Number) {
			// Narrowing keeps only the low eight bits, so 300 formats as 44 and 200 as -56.
			byte val = ((Number)value).byteValue();
			return getFormatter().format(val);
		}
		
		return super.format(value);
	}
	
	@Override
	protected Object read(String serialized) {
				
		// Leverages behaviour of integer / number format:
		if(null == serialized) return null;
		
		try {
			
			Number n = getFormatter().parse(serialized);
			
			// The check runs on the parsed value before narrowing, so 127 and -128 pass while 128
			// or -129 fail; the NumberFormatException thrown here is caught below and wrapped.
			if(n.doubleValue() < Byte.MIN_VALUE || n.doubleValue() > Byte.MAX_VALUE)
				throw new NumberFormatException("Value out of byte range: " + serialized);
			
			// Determine the appropriate response:
			return n instanceof Byte ? n : Byte.valueOf(n.byteValue());
			
		} catch(ParseException escalate) {
			
			// Unparseable text that Strings.isNull treats as null yields null instead of an error.
			if(Strings.isNull(serialized)) return null;
			
			throw new RenletroRuntimeException("String " + serialized + " is not a valid Byte value of format: " + this.format, escalate);
		} catch(NumberFormatException escalate) {
			
			throw new RenletroRuntimeException("String " + serialized + " is not a valid Byte value of format: " + this.format, escalate);
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		// Fresh instance carrying over escapes, format, null synonyms and locale.
		ByteSerialiser copy = new ByteSerialiser();
		
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		copy.locale = locale;
		
		return copy;
	}
}
