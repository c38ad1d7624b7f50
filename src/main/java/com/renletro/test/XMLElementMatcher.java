package com.renletro.test;

import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;

/**
 * Checks the content of XML implemented as JUnit Hamcrest matchers.
 * 
 */
public class XMLElementMatcher extends BaseMatcher<String> {
	/**
	 * Element names are compared ignoring case.
	 */
	private final String name;
	/**
	 * A null value checks only that the element exists. Otherwise the type of value selects how
	 * the element text is compared.
	 */
	private final Object value;

	/**
	 * Matches if the XML contains the named element.
	 * @param name the name of the XML element to look for
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasElement(String name)		{ return new XMLElementMatcher(name, null); }

	/**
	 * Matches if the XML contains an element of the given name that contains a String value.
	 * @param name the name of the XML element to look for
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasStringElement(String name)	{ return new XMLElementMatcher(name, ANY.STRING); }

	/**
	 * Matches if the XML contains an element of the given name that contains some numeric value.
	 * @param name the name of the XML element to look for
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasNumericElement(String name){ return new XMLElementMatcher(name, ANY.NUMBER); }

	/**
	 * Matches if the XML contains an element of the given name that contains an integer value.
	 * @param name the name of the XML element to look for
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasIntegerElement(String name){ return new XMLElementMatcher(name, ANY.INTEGER); }

	/**
	 * Matches if the XML contains an element of the given name that contains a floating point numeric value.
	 * @param name the name of the XML element to look for
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasDecimalElement(String name){ return new XMLElementMatcher(name, ANY.FLOAT); }

	/**
	 * Matches if the XML contains an element of the given name that contains a boolean value.
	 * @param name the name of the XML element to look for
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasBooleanElement(String name){ return new XMLElementMatcher(name, ANY.BOOLEAN); }


	/**
	 * Matches if the XML contains an element of the given name containing an integer value equal to {@code value}.
	 * @param name the name of the XML element to look for
	 * @param value the element contents to match in the XML
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasElement(String name, int value) 		{ return new XMLElementMatcher(name, value); }

	/**
	 * Matches if the XML contains an element of the given name containing a long integer value equal to {@code value}.
	 * @param name the name of the XML element to look for
	 * @param value the element contents to match in the XML
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasElement(String name, long value)			{ return new XMLElementMatcher(name, value); }

	/**
	 * Matches if the XML contains an element of the given name containing a floating point value equal to {@code value}.
	 * @param name the name of the XML element to look for
	 * @param value the element contents to match in the XML
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasElement(String name, double value) 		{ return new XMLElementMatcher(name, value); }

	/**
	 * Matches if the XML contains an element of the given name containing a boolean value equal to {@code value}.
	 * @param name the name of the XML element to look for
	 * @param value the element contents to match in the XML
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasElement(String name, boolean value)	{ return new XMLElementMatcher(name, value); }

	/**
	 * Matches if the XML contains an element of the given name containing a string value equal to {@code value}.
	 * @param name the name of the XML element to look for
	 * @param value the element contents to match in the XML
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasElement(String name, String value)		{ return new XMLElementMatcher(name, value); }

	/**
	 * Matches if the XML contains an element of the given name containing a string value that matches the
	 * given regular expression.
	 * @param name the name of the XML element to look for
	 * @param value the element contents, expressed as a regular expression
	 * @return the matcher instance
	 */
	public static final XMLElementMatcher hasElementLike(String name, String value)	{ return new XMLElementMatcher(name, Pattern.compile(value)); }

	private enum ANY {
		BOOLEAN  {@Override public String toString() { return "{a boolean}"; } },
		NUMBER   {@Override public String toString() { return "{some number}"; } },
		STRING   {@Override public String toString() { return "{some string}"; } },
		INTEGER {@Override public String toString() { return "{an integer value}"; } },
		FLOAT {@Override public String toString() { return "{a double value}"; } };
	}

	XMLElementMatcher(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public boolean matches(Object item) {
		if (null == item) return false;

		// Any failure while parsing, whether in IO or XML, is rethrown unchecked, so malformed XML
		// fails the assertion instead of returning false.
		String json = item.toString();
		StringReader reader = new StringReader(json);
		try {
			XMLParser xmlReader = new XMLParser(reader);
			return matchXML(xmlReader);

		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private boolean matchXML(XMLParser xmlReader) throws IOException, XMLParserException {
		int event = XMLStreamConstants.END_DOCUMENT;
		// Every start element is visited in document order. The first one whose name and text both
		// match returns true. Same-named elements with other content do not stop the search.
		while( XMLStreamConstants.END_DOCUMENT != (event = xmlReader.next())) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				if (matchXMLElement(xmlReader)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean matchXMLElement(XMLParser xmlReader) throws IOException, XMLParserException {
		String element = xmlReader.getName();
		if (name.equalsIgnoreCase(element)) {
			if (null == value) {

				return true;

			} else if (XMLStreamConstants.CHARACTERS == xmlReader.next()){
				// Only the event straight after the start tag is examined. An empty element, or
				// one whose first child is another element, never matches a value.
				String content = xmlReader.getText();
				if (value instanceof Number) {

					return matchNumberValue(content);
				} else if (value instanceof Boolean) {

					return matchBooleanValue(content);
				} else if (value instanceof ANY) {

					return matchAnyValue(content);
				} else if (value instanceof Pattern) {

					return matchRegExValue(content);
				} else {

					return matchStringValue(content);
				}
			}
		}
		return false;
	}

	private boolean matchNumberValue(String content) {
		if (null == content) return false;
		Number n = (Number) value;
		
		// Whitespace is trimmed before parsing, so " 42 " matches 42. Text that does not parse,
		// such as "42.0" for an int or long, is reported as no match.
		content = content.trim();
		try {
			if (n instanceof Long) {
				long l = Long.parseLong(content);
				return l == n.longValue();
			} else if (n instanceof Double) {
				double d = n.doubleValue();
				double actual = Double.parseDouble(content);
	
				// The same 0.1% relative tolerance applies: expected 200.0 accepts 199.8 to 200.2,
				// and expected 0.0 needs an exact value.
				double delta = Math.abs(0.001 * d);
				return d == actual || Math.abs(d - actual) <= delta;
			} else {
				int i = Integer.parseInt(content);
				return i == n.intValue();
			}
		} catch (NumberFormatException suppress) {
			return false;
		}
	}

	private boolean matchBooleanValue(String fieldValue) {
		Boolean expected = (Boolean) value;
		// A null from readAsStrictBoolean is treated as no match, whatever the expected value.
		Boolean actual = Strings.readAsStrictBoolean(fieldValue);

		if (null != actual) {
			return expected.equals(actual);
		}

		return false;
	}

	private boolean matchAnyValue(String content) {
		if (null == content) return false;
		if (value == ANY.STRING) {
			// Text that Strings.emptyToNull turns into null does not count as a string.
			return Strings.emptyToNull(content) != null;

		} else if (value == ANY.BOOLEAN) {
			return Strings.readAsStrictBoolean(content) != null;

		} else if (value == ANY.INTEGER || value == ANY.FLOAT || value == ANY.NUMBER ) {
			// The whole trimmed text must parse, as in matchNumberValue; other text is no match.
			try {
				if (value == ANY.INTEGER) {
					Long.parseLong(content.trim());
				} else {
					Double.parseDouble(content.trim());
				}
				return true;
			} catch (NumberFormatException suppress) {
				return false;
			}
		}
		
		return false;
	}

	private boolean matchRegExValue(String content) {
		if (null == content) return false;
		Pattern regex = (Pattern) this.value;

		// The whole trimmed text must match the pattern.
		return regex.matcher(content.trim()).matches();
	}

	private boolean matchStringValue(String content) {
		if (null == content) return false;
		// The comparison ignores case and surrounding whitespace.
		return value.toString().equalsIgnoreCase(content.trim());
	}


	@Override
	public void describeTo(Description description) {
		// The expected value is shown as an element, for example <name>value</name>.
		if (value instanceof Pattern) {
			description .appendText("XML to include an element matching pattern ")
						.appendText("<" + name + ">" + value + "</" + name + ">");
		
		} else if (null != value) { 
			description .appendText("XML to include an element ")
						.appendText("<" + name  + ">" + value + "</" + name + ">");
		} else {
			description .appendText("XML to include an element ")
			.appendText("<" + name  + ">...</" + name + ">");
		}
	}
}
