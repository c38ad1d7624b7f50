/*
 * Reads and writes BigInteger values on top of the integer serialiser. Any Number is formatted as
 * it is, and parsing goes through BigDecimal so values beyond the long range keep their digits
 * before the fraction is dropped.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.Strings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class BigIntegerSerialiser extends IntegerSerialiser {

	private static final long serialVersionUID = 1L;

	public BigIntegerSerialiser(String format) {
		super(format);
	}
	
	public BigIntegerSerialiser() {
		super();
	}
	
	public BigIntegerSerialiser(String open, String close) {
		super(open, close);
	}
	
	@Override
	protected String format(Object value) {
		// The Number goes to the formatter unchanged, so a BigInteger is not cut down to a
		// primitive here; non-numbers go to the inherited formatting.
		if(value instanceof Number) {
			return getFormatter().format(value);
		}
		
		return super.format(value);
	}
	
	@Override
	protected Object read(String serialized) {
				
		// Leverages behaviour of integer / number format:
		if(null == serialized) return null;
		
		try {
			
			// Parsed as BigDecimal on a copy of the shared formatter, so no digits are lost to a
			// double or a long.
			NumberFormat formatter = (NumberFormat) getFormatter().clone();
			if(formatter instanceof DecimalFormat) ((DecimalFormat) formatter).setParseBigDecimal(true);
			// toBigInteger drops any fraction, so "12.9" reads as 12 and "-12.9" as -12; a
			// BigInteger result is returned as is and any other Number goes through its long
			// value.
			Number n = formatter.parse(serialized);
			
			// Determine the appropriate response:
			return n instanceof BigDecimal ? ((BigDecimal) n).toBigInteger() : n instanceof BigInteger ? n : BigInteger.valueOf(n.longValue());
			
		} catch(ParseException escalate) {
			
			// Unparseable text that Strings.isNull accepts as null returns null; other failures,
			// including NumberFormatException, become a RenletroRuntimeException naming the
			// format.
			if(Strings.isNull(serialized)) return null;
			
			throw new RenletroRuntimeException("String " + serialized + " is not a valid BigInteger value of format: " + this.format, escalate);
		} catch(NumberFormatException escalate) {
			
			throw new RenletroRuntimeException("String " + serialized + " is not a valid BigInteger value of format: " + this.format, escalate);
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		// Fresh instance whose escapes, format, null synonyms and locale are overwritten with this
		// one's.
		BigIntegerSerialiser copy = new BigIntegerSerialiser();
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		copy.locale = locale;
		
		return copy;
	}
}
