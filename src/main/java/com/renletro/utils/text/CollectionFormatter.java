/*
 * Adapts ArrayFormatter to Collections: format turns the collection into an array and delegates,
 * and parseObject copies the parsed String array into an ArrayList. The NEW_LINE and PIPE
 * instances override getSeparator, so calling setSeparator on them changes neither their output
 * nor their parsing.
 */
package com.renletro.utils.text;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;

public class CollectionFormatter extends ArrayFormatter {

	private static final long serialVersionUID = 1L;

	public static final CollectionFormatter DEFAULT = new CollectionFormatter();

	public static final CollectionFormatter NEW_LINE = new CollectionFormatter() {

		private static final long serialVersionUID = 1L;

		@Override
		public String getSeparator() {
			return Strings.NEW_LINE;
		}
	};

	public static final CollectionFormatter PIPE = new CollectionFormatter() {

		private static final long serialVersionUID = 1L;

		@Override
		public String getSeparator() {
			return "|";
		}
	};

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// A null object appends nothing; any object that is not a Collection fails the cast with a
		// ClassCastException.
		if(null == obj) return toAppendTo;
		@SuppressWarnings("unchecked")
		Collection<Object> collection = (Collection<Object>) obj;
		return super.format(collection.toArray(), toAppendTo, pos);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		ArrayList<String> collection = new ArrayList<>();
		// When the parent returns null, because of a null source or an out-of-range position, the
		// result is an empty list rather than null.
		String[] values = (String[]) super.parseObject(source, pos);
		if(null != values) {
			for(int i = 0; i < values.length; i++) {
				collection.add(values[i]);
			}
		}
		return collection;
	}

}
