/*
 * Writes a Map as an open marker, then key, pair separator and value for each entry, joined by a
 * delimiter, then a close marker, and reads such text back into a HashMap. createFromTemplate
 * infers this layout from a sample string in a fixed order: first the enclosing brackets, then the
 * key/value separator, then quote writers for keys and values, and last the entry delimiter, whose
 * search start depends on what the earlier steps set. Without a fixed element writer, the writer
 * for each key and value is picked by getWriter from that object and the one before it; with one,
 * every pair uses the key writer and the element writer.
 */
package com.renletro.utils.io;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MapSerialiser extends CollectionSerialiser {

	private static final long serialVersionUID = 1L;
	/**
	 * Public and mutable: each instance copies this value into pairSeparator when it is built, so
	 * a later change affects only instances built afterwards.
	 */
	public static String DEFAULT_KEYVALUE_SEPARATOR = "=";


	static {
		// Runs once at class load; a configured PAIR_SEPARATOR replaces "=" as the default for
		// every MapSerialiser.
		Configuration config = SystemContext.get().getConfiguration(Serialiser.class);
		if (null != config.getProperty(PAIR_SEPARATOR)) {
			DEFAULT_KEYVALUE_SEPARATOR = config.getProperty(PAIR_SEPARATOR);
		}
	}

	public static MapSerialiser createFromTemplate(String template) {

		MapSerialiser output = new MapSerialiser();

		// Templates shorter than two characters keep every default.
		if ((null != template) && (2 <= template.length())) {

			// Order matters, because setEntryDelimiter measures with the open marker, pair
			// separator and quote writers set by the three earlier calls.
			setEnclosingCharacter(template, output);

			setKeyValuePairSeparator(template, output);

			setEscapeCharacters(template, output);

			setEntryDelimiter(template, output);

		}

		return output;
	}

	private static void setEntryDelimiter(String template, MapSerialiser parser) {

		// delimiter = open + key + pairSeparator + elem + close
		int index = 2 + parser.pairSeparator.length();
		// index counts two one-character placeholders plus the separator, the open marker and
		// twice each quote writer's open length. It marks the earliest point where a delimiter can
		// follow a minimal first entry.
		if (null != parser.open) {
			index += parser.open.length();
		}
		if ((null != parser.keyWriter) && (null != parser.getKeyWriter().open)) {
			index += 2 * parser.getKeyWriter().open.length();;
		}
		if ((null != parser.elementWriter) && (null != parser.elementWriter.open)) {
			index += 2 * parser.elementWriter.open.length();;
		}

		// Each indexOf finds only the first occurrence, so a candidate found before index rejects
		// that delimiter and the next one is tried; "\r\n" is tried before its lone characters.
		if (index <= template.indexOf("\r\n")) {
			parser.setDelimiter("\r\n");
		}
		else if (index <= template.indexOf('\n')) {
			parser.setDelimiter("\n");
		}
		else if (index <= template.indexOf('\r')) {
			parser.setDelimiter("\r");
		}
		else if (index <= template.indexOf('|')) {
			parser.setDelimiter("|");
		}
		else if (index <= template.indexOf(';')) {
			parser.setDelimiter(";");
		}
	}

	/**
	 * Looks at the characters on either side of the first pair separator for a matching quote.
	 * A quoted side gets a new escaped writer, so the shared default String writer is not changed.
	 */
	public static void setEscapeCharacters(String template, MapSerialiser parser) {

		int index = template.indexOf(parser.pairSeparator);

		// For the template {'k'='v'}, the separator is at 4: the quote at 3 gives a quoted key
		// writer, and the quote at 5 a quoted value writer.
		if (2 < index) { // at least -> 1x quote char + 1x pair separator

			if ('"' == template.charAt(index - 1)) {
				parser.keyWriter = new Serialiser("\"|\"");
			}
			else if ('\'' == template.charAt(index - 1)) {
				parser.keyWriter = new Serialiser("\'|\'");
			}

			if (index < (template.length() - 2)) { // at least -> 1x pair separator + 1x quote char

				if ('"' == template.charAt(index + 1)) {
					parser.elementWriter = new Serialiser("\"|\"");
				}
				else if ('\'' == template.charAt(index + 1)) {
					parser.elementWriter = new Serialiser("\'|\'");
				}
			}
		}
	}

	public static void setKeyValuePairSeparator(String template, MapSerialiser parser) {

		// ":=" is tried before its own '=' and ':' so it is not split. 0 < excludes a separator at
		// position 0, and no match keeps the current separator.
		if (0 < template.indexOf(":=")) {
			parser.setKeyValueSeparator(":=");
		}
		else if (0 < template.indexOf('=')) {
			parser.setKeyValueSeparator("=");
		}
		else if (0 < template.indexOf(':')) {
			parser.setKeyValueSeparator(":");
		}
		else if (0 < template.indexOf("->")) {
			parser.setKeyValueSeparator("->");
		}
	}

	public static void setEnclosingCharacter(String template, MapSerialiser parser) {

		// Only the first and last characters are checked, and they must form a matching pair;
		// otherwise the enclosing markers are left unchanged.
		if (('{' == template.charAt(0)) && ('}' == template.charAt(template.length() - 1))) {
			parser.setEscape("{|}");
		}
		else if (('(' == template.charAt(0)) && (')' == template.charAt(template.length() - 1))) {
			parser.setEscape("(|)");
		}
		else if (('[' == template.charAt(0)) && (']' == template.charAt(template.length() - 1))) {
			parser.setEscape("[|]");
		}
	}

	/**
	 * Copied from the static default when the instance is built.
	 */
	private String pairSeparator = DEFAULT_KEYVALUE_SEPARATOR;
	/**
	 * Null until getKeyWriter fills it with a fallback String writer.
	 */
	private Serialiser keyWriter;

	public MapSerialiser() {

	}

	public MapSerialiser(String delimiter, String keyValueSeparator) {

		this.delimiter = delimiter;
		this.pairSeparator = keyValueSeparator;
	}

	public MapSerialiser(Serialiser keyWriter, Serialiser elementWriter) {

		super(elementWriter);

		this.keyWriter = keyWriter;
	}

	public MapSerialiser(Serialiser keyWriter, Serialiser elementWriter, String delimiter) {

		super(elementWriter, delimiter);
		this.keyWriter = keyWriter;
	}

	public MapSerialiser(Serialiser keyWriter, Serialiser elementWriter, String delimiter, String keyValueSeparator) {

		super(elementWriter, delimiter);
		this.keyWriter = keyWriter;
		this.pairSeparator = keyValueSeparator;
	}

	public MapSerialiser setKeyValueSeparator(String separator) {

		this.pairSeparator = separator;
		return this;
	}

	@Override
	protected boolean isSerializable(Object data) {
		return data instanceof Map;
	}


	/**
	 * Writes open, then the pairs, then close, and flushes the Writer at the end.
	 */
	@Override
	public void write(Object data, java.io.Writer output) throws IOException {


		Serialiser customKeyWriter = getKeyWriter();
		Serialiser customWriter = elementWriter;

		Map<?,?> elements = (Map<?,?>) data;
		boolean delimit = false;

		Object nextKey = null;
		Object next = null;
		Object previousKey = null;
		Object  previous = null;

		if (null != open) {
			output.write(open);
		}

		int index = elements.size();
		boolean pending = false;

		for (Map.Entry<?,?> forEach : elements.entrySet()) {

			-- index;

			nextKey = forEach.getKey();
			next = forEach.getValue();

			// With no fixed element writer, entries with a null key or value are skipped. The
			// delimiter goes before an entry only if the previous written value was one its writer
			// reports as serialisable, so no delimiter trails the last pair.
			if (null == elementWriter) {

				if ((null != next) && (null != nextKey)) {

					customKeyWriter = getWriter(nextKey, previousKey, customKeyWriter);

					customWriter = getWriter(next, previous, customWriter);

					if (pending) {
						output.write(delimiter);
					}
					pending = customWriter.isSerializable(next);

					customKeyWriter.write(nextKey, output);
					output.write(pairSeparator);
					customWriter.write(next, output);
				}

			}
			else {

				// With a fixed writer, every entry is written, nulls included, and a delimiter
				// follows all but the last: for three entries index runs 2, 1, 0, giving two
				// delimiters.
				delimit = (0 < index);

				getKeyWriter().write(nextKey, output);
				output.write(pairSeparator);
				elementWriter.write(next, output);
			}

			if (delimit) {
				output.write(delimiter);
				delimit = false;
			}

			// Passed to getWriter on the next entry as its predecessor.
			previous = next;
			previousKey = nextKey;
		}

		if (null != close) {
			output.write(close);
		}

		output.flush();
	}

	/**
	 * Mirrors the Writer version step for step, appending to the same builder and returning it, so
	 * both must change together.
	 */
	@Override
	public StringBuilder write(Object data, StringBuilder out) {

		Serialiser customKeyWriter = getKeyWriter();
		Serialiser customWriter = elementWriter;

		Map<?,?> elements = (Map<?,?>) data;
		boolean delimit = false;

		Object nextKey = null;
		Object next = null;
		Object previousKey = null;
		Object  previous = null;

		if (null != open) {
			out.append(open);
		}

		int index = elements.size();
		boolean pending = false;

		for (Map.Entry<?,?> forEach : elements.entrySet()) {

			-- index;

			nextKey = forEach.getKey();
			next = forEach.getValue();

			if (null == elementWriter) {

				if ((null != next) && (null != nextKey)) {

					customKeyWriter = getWriter(nextKey, previousKey, customKeyWriter);

					customWriter = getWriter(next, previous, customWriter);

					if (pending) {
						out.append(delimiter);
					}
					pending = customWriter.isSerializable(next);

					customKeyWriter.write(nextKey, out);
					out.append(pairSeparator);
					customWriter.write(next, out);
				}

			}
			else {

				delimit = (0 < index);

				getKeyWriter().write(nextKey, out);
				out.append(pairSeparator);
				elementWriter.write(next, out);
			}

			if (delimit) {
				out.append(delimiter);
				delimit = false;
			}

			previous = next;
			previousKey = nextKey;
		}

		if (null != close) {
			out.append(close);
		}

		return out;
	}

	@Override
	protected Object read(String serialized) {

		// Entries whose split gives null or a missing half are dropped. Keys are read with the key
		// writer, or the fallback from getReader, and a repeated key keeps the last value put.
		String[] elements = Strings.split(serialized, delimiter);
		Serialiser keyReader = getReader(keyWriter);
		Serialiser valueReader = getReader(elementWriter);
		HashMap<Object, Object> output = new HashMap<Object, Object>();
		String[] pair;
		for(String value: elements) {
			pair = Strings.splitPair(value, pairSeparator);
			if ((null != pair) && (null != pair[0]) && (null != pair[1])) {
				output.put(keyReader.fromString(pair[0]), valueReader.fromString(pair[1]));
			}
		}

		return output;
	}

	/**
	 * Returns the given writer if set; otherwise the String writer registered in handlers, and
	 * failing that the default String writer.
	 */
	private Serialiser getReader(Serialiser writer) {

		Serialiser reader = writer;

		if (null == reader) {

			if (!handlers.isEmpty()) {
				reader = ToString.getWriter(String.class, handlers);
			}

			if (null == reader) {
				reader = ToString.getDefaultWriter(String.class);
			}
		}

		return reader;
	}

	/**
	 * Stores the fallback in keyWriter, so later writes and clone reuse the same object.
	 */
	private Serialiser getKeyWriter() {

		if (null == keyWriter) {
			keyWriter = getReader(keyWriter);
		}

		return keyWriter;
	}

	/**
	 * Same lazy fallback for elementWriter.
	 */
	private Serialiser getElementWriter() {

		if (null == elementWriter) {
			elementWriter = getReader(elementWriter);
		}
		return elementWriter;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		// Writers and handlers are cloned one by one, so changing the copy's writers leaves this
		// instance untouched.
		MapSerialiser copy = new MapSerialiser();
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.delimiter = delimiter;
		if (null != elementWriter) {
			copy.elementWriter = (Serialiser) elementWriter.clone();
		}
		if (null != keyWriter) {
			copy.keyWriter = (Serialiser) keyWriter.clone();
		}
		copy.pairSeparator = pairSeparator;

		if (null != handlers) {
			// handlers.size() / 3 is only an initial capacity; the map grows as entries are put.
			copy.handlers = new HashMap<Class<?>, Serialiser>(handlers.size() / 3);
			for (Map.Entry<Class<?>, Serialiser> entry : handlers.entrySet()) {
				copy.handlers.put(entry.getKey(), (Serialiser) entry.getValue().clone());
			}
		}
		copy.nullSynonyms = nullSynonyms;

		return copy;
	}


}
