/*
 * Formats any Java array, primitive or object, as separator-joined text and parses such text back
 * into a String array. format reads elements through reflection, wraps each in the escape
 * character when that is on, and renders it with elementFormatter if one is set, else with
 * ToString. parseObject splits the rest of the source on getSeparator(), so a subclass that
 * overrides getSeparator changes both directions at once.
 */
package com.renletro.utils.text;

import com.renletro.utils.io.ToString;

import java.lang.reflect.Array;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class ArrayFormatter extends Format {

	private static final long serialVersionUID = 1L;

	public static final ArrayFormatter DEFAULT = new ArrayFormatter();

	protected String separator = ",";

	protected boolean useEscape = false;

	protected char escape = '\'';

	protected Format elementFormatter = null;

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if(null != obj) {
			int startIndex = 0;
			int endIndex = -1;
			String separator = getSeparator();
			// A positive FieldPosition field picks out one element by 1-based index, so field 3
			// formats only element 2 with no separator; pos gets that element index as both its
			// begin and end index, not a character offset.
			if(null != pos && 0 < pos.getField()) {
				startIndex = pos.getField()-1;
				endIndex = pos.getField()-1;
				pos.setBeginIndex(startIndex);
				pos.setEndIndex(endIndex);
			} else {
				// Without a field every element is formatted; an empty array gives endIndex -1, so
				// nothing is appended.
				endIndex = Array.getLength(obj)-1;
			}
			for(int i = startIndex; i <= endIndex; i++) {
				if(i != startIndex) {
					toAppendTo.append(separator);
				}
				// The escape character goes both before and after each element; parseObject does
				// not remove it.
				if(useEscape) {
					toAppendTo.append(escape);
				}
				if(null != elementFormatter) {
					toAppendTo.append(elementFormatter.format(Array.get(obj, i)));
				} else {
					// A null result from ToString appends nothing, leaving only the escape
					// characters if those are on.
					String val = new ToString().toString(Array.get(obj, i));
					if(null != val) {
						toAppendTo.append(val);
					}
				}
				if(useEscape) {
					toAppendTo.append(escape);
				}
			}
		}
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Returns null and leaves pos unchanged when the index falls outside the source, which
		// includes any empty source.
		if(null == source
		|| null == pos
		|| pos.getIndex() < 0
		|| pos.getIndex() >= source.length()) return null;
		String[] split = Strings.split(source.substring(pos.getIndex()), getSeparator());
		for(int i = 0; i < split.length; i++) {
			if("null".equals(split[i])) {
				// a literal 'null' entry is resolved to a null value
				split[i] = null;
			}
		}
		// The whole rest of the source is taken as one list, so pos always moves to its end.
		pos.setIndex(source.length()); // reached the end of the string
		return split;
	}

	public void useEscape(boolean flag, char escapeChar) {
		this.useEscape = flag;
		this.escape = escapeChar;
	}

	public void useEscape(boolean flag) {
		useEscape(flag, '\'');
	}

	public void elementFormatter(Format formatter) {
		this.elementFormatter = formatter;
	}

	public String getSeparator() {
		return this.separator;
	}

	public ArrayFormatter setSeparator(String separator) {
		this.separator = separator;
		return this;
	}

}
