/*
 * Reads and writes BigDecimal values through the inherited decimal formatting. When the formatter
 * is a DecimalFormat, text is parsed without going through a double, and clone copies this
 * instance's settings onto a new one.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.Strings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class BigDecimalSerialiser extends DecimalSerialiser {
	
	private static final long serialVersionUID = 1L;
	
	public BigDecimalSerialiser() {
		super();
	}
	
	public BigDecimalSerialiser(String open, String close) {
		super(open, close);
	}
	
	public BigDecimalSerialiser(String format) {
		super(format);
	}
	
	public BigDecimalSerialiser(String format, String open, String close) {
		super(format, open, close);
	}
	
	@Override
	protected Object read(String serialized) {
		
		if(null == serialized) return null;
		
		try {
			
			// Parsed straight to BigDecimal on a copy of the shared formatter, so the text's own
			// digits come back rather than a double's.
			NumberFormat formatter = (NumberFormat) getFormatter().clone();
			// Turning BigDecimal parsing on in the copy leaves the formatter used for writing
			// untouched, and "0.1" comes back as exactly 0.1; a formatter that isn't a
			// DecimalFormat goes to the double path below.
			if(formatter instanceof DecimalFormat) ((DecimalFormat) formatter).setParseBigDecimal(true);
			Number n = formatter.parse(serialized);
			
			if(n instanceof BigDecimal) return n;
			if(n instanceof BigInteger) return new BigDecimal((BigInteger)n);
			
			// Only other Number types reach here, and they are widened through their double value.
			return new BigDecimal(n.doubleValue());
			
		} catch(ParseException escalate) {
			
			// Text that Strings.isNull treats as null yields null rather than an error; any other
			// unparseable text is wrapped in a RenletroRuntimeException.
			if(Strings.isNull(serialized)) return null;
			
			throw new RenletroRuntimeException("String " + serialized + " is not a valid BigDecimal value of format: " + this.format, escalate);
		} catch(NumberFormatException escalate) {
			
			throw new RenletroRuntimeException("String " + serialized + " is not a valid BigDecimal value of format: " + this.format, escalate);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		
		// Starts from the no-arg constructor, then overwrites escapes, format, rounding, null
		// synonyms and locale with this instance's values.
		BigDecimalSerialiser copy = new BigDecimalSerialiser();
		
		copy.close = close;
		copy.format = format;
		copy.rounding = rounding;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		copy.locale = locale;
		
		return copy;
	}
}
