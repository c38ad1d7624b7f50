/*
 * Keeps a growable list of non-empty strings where each added value is first normalised: a quoted
 * value is unquoted, otherwise a value holding a comma, or failing that a pipe, is split, and null
 * or empty pieces are dropped. The addAll methods and the CharSequence and File constructors all
 * go through add, while set unquotes without splitting. contains takes a wildcard expression or a
 * Pattern and tests whole entries, and files are read line by line with blank and '#' lines
 * skipped.
 */
package com.renletro.utils.data;

import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.text.CollectionFormatter;
import com.renletro.utils.text.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

public class StringList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	public StringList() {
		super();
	}

	public StringList(Collection<? extends String> c) {
		super(c);
	}

	public StringList(int initialCapacity) {
		super(initialCapacity);
	}

	public StringList(CharSequence... contents) {
		super();

		// Null arguments are skipped, and each other value goes through add, so it is unquoted or
		// split.
		if (null != contents) {
			for (int i = 0; i < contents.length; i++) {
				if (null != contents[i]) {
					add(contents[i].toString());
				}
			}
		}
	}

	public StringList(File load) throws MalformedURLException, IOException {
		super();

		addAll(load);

	}

	@Override
	public void add(int index, String element) {

		if ((null != element) && (0 != element.length())) {

			int i = index;
			String[] toAdd = new String[] {
				element,
			};

			// The quote check comes first, so a quoted value keeps any commas or pipes inside it
			// as one entry; a comma takes precedence, so the pipe is only looked at when no comma
			// is present.
			if (Strings.isQuoted(element)) {
				toAdd[0] = Strings.stripQuotes(element);

			} else if (-1 != element.indexOf(',')) {
				toAdd = Strings.split(toAdd[0], ',');

			} else if (-1 != element.indexOf('|')) {
				toAdd = Strings.split(toAdd[0], '|');
			}

			for (String value : toAdd) {
				if ((null != value) && (0 != value.length())) {
					// i advances once per piece, so the pieces land in order at consecutive
					// positions starting at index.
					super.add(i++, value);

				}
			}
		}

		return;
	}

	@Override
	public String set(int index, String element) {

		if ((null == element) || (0 == element.length())) {
			// An empty or null value removes the element instead, so the list shrinks by one and
			// the old value is returned.
			return remove(index);

		} else {
			return super.set(index, Strings.stripQuotes(element));
		}
	}

	@Override
	public boolean add(String e) {

		if ((null == e) || (0 == e.length())) {
			return false;
		}

		String[] toAdd = new String[] {
			e,
		};

		boolean result = false;

		if (Strings.isQuoted(e)) {
			toAdd[0] = Strings.stripQuotes(e);

		} else if (-1 != e.indexOf(',')) {
			toAdd = Strings.split(toAdd[0], ',');

		} else if (-1 != e.indexOf('|')) {
			toAdd = Strings.split(toAdd[0], '|');
		}

		for (String value : toAdd) {
			if ((null != value) && (0 != value.length())) {
				result |= super.add(value);

			}
		}

		return result;
	}

	@Override
	public boolean addAll(Collection<? extends String> c) {
		boolean result = false;

		for (String string : c) {
			result |= add(string);
		}
		return result;
	}

	public boolean addAll(String[] a) {

		boolean result = false;

		for (String string : a) {
			result |= add(string);
		}

		return result;
	}

	@Override
	public boolean addAll(int index, Collection<? extends String> c) {

		int i = index;
		int size = size();

		for (String string : c) {
			add(i, string);
			// index plus the growth so far places each string's pieces after the previous ones;
			// e.g. from index 2, a first string giving two pieces makes the next insert start at
			// 4.
			i = index + (size() - size);
		}

		// True only if the list grew; a collection of only empty strings leaves the size unchanged
		// and gives false.
		return (size != size());
	}

	public boolean contains(String expression) {
		if (IsLike.containsWildCard(expression)) {
			// Only this overload looks for wildcards; contains(Object) given a String does a plain
			// equality lookup, so which one runs depends on the argument's static type.
			return this.contains(Pattern.compile(IsLike.toRegex(expression)));

		} else {
			return super.contains(expression);
		}
	}

	@Override
	public boolean contains(Object o) {

		if (o instanceof String) {
			return super.contains(o);

		} else if (o instanceof Pattern) {
			return this.contains((Pattern) o);
		}

		// Any other argument, null included, is never found.
		return false;
	}

	public boolean contains(Pattern p) {

		for (String test : this) {
			// matches() requires the whole entry to match the pattern, not just a substring.
			if (p.matcher(test).matches()) {
				return true;
			}
		}

		return false;

	}

	private boolean addAll(URL sourceFile) throws IOException {
		// try-with-resources closes the reader, and with it the stream, even when reading throws;
		// bytes are decoded with the platform default charset.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(sourceFile.openStream()))) {
			return addAll(in);
		}
	}

	public boolean addAll(File sourceFile) throws IOException {
		return addAll(sourceFile.toURI().toURL());
	}

	private boolean addAll(BufferedReader in) throws IOException {
		String entry = null;
		boolean added = false;

		while ((entry = in.readLine()) != null) {
			entry = entry.trim();
			// skip blank lines and '#' comment lines
			if ((0 == entry.length()) || ('#' == entry.charAt(0))) {
				continue;

			} else {
				// Each kept line goes through add, so it is unquoted or split like any other
				// value.
				added |= add(entry);
			}
		}

		return added;

	}

	@Override
	public String toString() {
		CollectionFormatter formatter = new CollectionFormatter();
		return formatter.format(this);
	}

	/**
	 * The copy is a new StringList holding the same String objects.
	 */
	@Override
	public Object clone() {
		return new StringList(this);
	}
}
