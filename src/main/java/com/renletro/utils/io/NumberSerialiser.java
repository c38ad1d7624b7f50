/*
 * Formats and parses any Number by passing each value to a delegate serialiser for its type, with
 * the integer delegates sharing one format and the decimal delegates another. Writing picks the
 * delegate from the value's runtime class. Reading picks by whether the text contains the local
 * decimal separator: whole values come back as Integer when they fit in an int and as Long
 * otherwise, and decimals try the plain decimal reader before the BigDecimal one. Because the
 * delegates do the work, every format setter must update all five of them.
 */
package com.renletro.utils.io;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberSerialiser extends Serialiser {

	private static final long serialVersionUID = 1L;

	private IntegerSerialiser delegateInts;
	private LongSerialiser delegateLongs;
	private DecimalSerialiser delegateDecimals;
	private BigIntegerSerialiser delegateBigInts;
	private BigDecimalSerialiser delegateBigDecimals;

	public NumberSerialiser(String decimalFormat, String integerFormat) {

		this.delegateInts = new IntegerSerialiser(integerFormat);
		this.delegateLongs = new LongSerialiser(integerFormat);
		this.delegateDecimals = new DecimalSerialiser(decimalFormat);
		this.delegateBigDecimals = new BigDecimalSerialiser(decimalFormat);
		this.delegateBigInts = new BigIntegerSerialiser(integerFormat);
		super.setFormat(decimalFormat);
	}

	public NumberSerialiser() {

		this.delegateInts = new IntegerSerialiser();
		this.delegateLongs = new LongSerialiser();
		this.delegateDecimals = new DecimalSerialiser();
		this.delegateBigDecimals = new BigDecimalSerialiser();
		this.delegateBigInts = new BigIntegerSerialiser();
		super.setFormat(DecimalSerialiser.DEFAULT_FORMAT);
	}

	public void setFormat(String decimalFormat, String integerFormat) {
		this.delegateInts.setFormat(integerFormat);
		this.delegateLongs.setFormat(integerFormat);
		this.delegateDecimals.setFormat(decimalFormat);
		this.delegateBigDecimals.setFormat(decimalFormat);
		this.delegateBigInts.setFormat(integerFormat);
		super.setFormat(decimalFormat);
	}

	/**
	 * The single-format setter gives integer and decimal delegates the same pattern.
	 */
	@Override
	public void setFormat(String format) {
		super.setFormat(format);
		this.delegateInts.setFormat(format);
		this.delegateLongs.setFormat(format);
		this.delegateDecimals.setFormat(format);
		this.delegateBigDecimals.setFormat(format);
		this.delegateBigInts.setFormat(format);
	}

	@Override
	protected String format(Object value) {

		// Exact types are tested before the catch-all Number branch, so other Number subclasses
		// fall through to the int delegate.
		if (value instanceof Integer) {
			return delegateInts.format(value);
		}
		else if (value instanceof Double) {
			return delegateDecimals.format(value);
		}
		else if (value instanceof Long) {
			return delegateLongs.format(value);
		}
		else if (value instanceof Float) {
			return delegateDecimals.format(value);
		}
		else if (value instanceof BigDecimal) {
			return delegateBigDecimals.format(value);
		}
		else if (value instanceof BigInteger) {
			return delegateBigInts.format(value);
		}
		else if (value instanceof Number) {
			return delegateInts.format(value);
		}
		else {
			return super.format(value);
		}
	}

	@Override
	protected boolean isSerializable(Object data) {
		return data instanceof Number;
	}

	@Override
	protected Object read(String serialized) {
		if (null == serialized) {
			return null;
		}
		else if (-1 == serialized.indexOf(LOCAL_DECIMAL_FORMATS.getDecimalSeparator())) {
			return readIntegerValue(serialized);
		}
		else {
			return readDecimalValue(serialized);
		}
	}

	private Object readIntegerValue(String serialized) {

		Number parsed = (Number) delegateLongs.read(serialized);
		// Comparing longValue with intValue detects overflow: 5000000000 narrows to a different
		// int, so the Long is kept.
		if ((null != parsed) && (parsed.longValue() ==  parsed.intValue())) {
			return parsed.intValue();
		}

		return parsed;
	}

	private Object readDecimalValue(String serialized) {

		Object parsed = null;
		// Any exception from the plain decimal reader triggers the BigDecimal attempt, which sits
		// outside the try, so its own failure propagates.
		try {
			parsed = delegateDecimals.read(serialized);
		}
		catch (Exception e) {
			// not readable as a plain decimal, try the arbitrary precision reader
			parsed = delegateBigDecimals.read(serialized);
		}

		return parsed;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		// Rebuilding from the delegates' formats creates fresh delegates, and only the base fields
		// below are copied on top.
		NumberSerialiser copy = new NumberSerialiser(delegateDecimals.getFormat(), delegateInts.getFormat());
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		copy.locale = locale;

		return copy;
	}

}
