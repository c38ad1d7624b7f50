package com.renletro.test;

import static com.renletro.utils.json.JsonReader.JsonToken.FIELD_NAME;
import static com.renletro.utils.json.JsonReader.JsonToken.VALUE_FALSE;
import static com.renletro.utils.json.JsonReader.JsonToken.VALUE_NULL;
import static com.renletro.utils.json.JsonReader.JsonToken.VALUE_NUMBER_FLOAT;
import static com.renletro.utils.json.JsonReader.JsonToken.VALUE_NUMBER_INT;
import static com.renletro.utils.json.JsonReader.JsonToken.VALUE_STRING;
import static com.renletro.utils.json.JsonReader.JsonToken.VALUE_TRUE;

import com.renletro.utils.json.JsonJacksonReader;
import com.renletro.utils.json.JsonReader.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;

/**
 * Checks the content of JSON implemented as JUnit Hamcrest matchers.
 * 
 */
public class JsonMatcher extends BaseMatcher<String> {
	/**
	 * The name is compared to JSON field names ignoring case.
	 */
	private final String name;
	/**
	 * The type of value selects the check. Null means a JSON null. Number, Boolean, ANY and
	 * Pattern each have their own rule. Any other object is compared as a case-insensitive string
	 * via toString().
	 */
	private final Object value;

	/**
	 * Matches on a JSON document containing a property with name {@code name} that has a null type.
	 * @param name the name of the field that will be checked in the JSON string
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasNullField(String name)			{ return new JsonMatcher(name, null); }


	/**
	 * Matches on a JSON document containing a property with name {@code name} that has a string type.
	 * @param name the name of the field that will be checked in the JSON string
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasStringField(String name) 		{ return new JsonMatcher(name, ANY.STRING); }

	/**
	 * Matches on a JSON document containing a property with name {@code name} that has a numeric type.
	 * @param name the name of the field that will be checked in the JSON string
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasNumericField(String name) 		{ return new JsonMatcher(name, ANY.NUMBER); }
	/**
	 * Matches on a JSON document containing a property with name {@code name} that has a integer type.
	 * @param name the name of the field that will be checked in the JSON string
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasIntegerField(String name) 		{ return new JsonMatcher(name, ANY.INTEGER); }

	/**
	 * Matches on a JSON document containing a property with name {@code name} that has a float type.
	 * @param name the name of the field that will be checked in the JSON string
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasDecimalField(String name) 		{ return new JsonMatcher(name, ANY.FLOAT); }

	/**
	 * Matches on a JSON document containing a property with name {@code name} that has a boolean type.
	 * @param name the name of the field that will be checked in the JSON string
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasBooleanField(String name) 		{ return new JsonMatcher(name, ANY.BOOLEAN); }

	/**
	 * Matches on a JSON document containing a property with name {@code name} that has an integer value.
	 * @param name the name of the field that will be checked in the JSON string
	 * @param value the integer value
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasField(String name, int value)	{ return new JsonMatcher(name, value); }

	/**
	 * Matches on a JSON document containing a property with name {@code name} that has a long value.
	 * @param name the name of the field that will be checked in the JSON string
	 * @param value the long value
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasField(String name, long value)	{ return new JsonMatcher(name, value); }

	/**
	 * Matches on a JSON document containing a property with name {@code name} that has a double value.
	 * @param name the name of the field that will be checked in the JSON string
	 * @param value the double value
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasField(String name, double value)	{ return new JsonMatcher(name, value); }


	/**
	 * Matches on a JSON document containing a property with name {@code name} that has a boolean value.
	 * @param name the name of the field that will be checked in the JSON string
	 * @param value the boolean value
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasField(String name, boolean value){ return new JsonMatcher(name, value); }

	/**
	 * Matches on a JSON document field in which the value is a string with the given value.
	 * @param name the name of the field that will be checked in the JSON string
	 * @param value the string value
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasField(String name, String value)	{ return new JsonMatcher(name, value); }

	/**
	 * Matches if the value of a JSON document field matches the regular expression given in {@code value}.
	 * @param name the name of the field that will be checked in the JSON string
	 * @param value the string value representing a regular expression
	 * @return the matcher instance
	 */
	public static final JsonMatcher hasFieldLike(String name, String value) { return new JsonMatcher(name, Pattern.compile(value)); }


	/**
	 * These markers check only the token type. Their toString() text appears in describeTo output.
	 */
	private enum ANY {
		BOOLEAN  {@Override public String toString() { return "<a boolean>"; } },
		NUMBER   {@Override public String toString() { return "<some number>"; } },
		STRING   {@Override public String toString() { return "<some string>"; } },
		INTEGER {@Override public String toString() { return "<an integer value>"; } },
		FLOAT {@Override public String toString() { return "<a double value>"; } };
	}

	JsonMatcher(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public boolean matches(Object item) {
		if (null == item) return false;

		String json = item.toString();
		StringReader reader = new StringReader(json);
		try {
			JsonJacksonReader jsonReader = new JsonJacksonReader(reader);
			return matchJson(jsonReader);
		}catch (IOException e) {
			// matches() cannot throw IOException, so malformed JSON surfaces as an unchecked
			// exception rather than a plain false.
			throw new RuntimeException(e);
		}
	}

	private boolean matchJson(JsonJacksonReader jsonReader) throws IOException {
		JsonToken token = null;
		// Every token is scanned at any nesting depth. The first field whose name and value both
		// match wins, so a same-named field in a nested object can satisfy the match. A same-named
		// field with the wrong value does not stop the search.
		while( null != (token = jsonReader.nextToken())) {
			if (token == FIELD_NAME) {
				if (matchJsonField(jsonReader)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean matchJsonField(JsonJacksonReader jsonReader) throws IOException {
		String fieldName = jsonReader.getCurrentName();
		if (name.equalsIgnoreCase(fieldName)) {
			// This moves the reader onto the field's value token. The helpers below read that
			// token through getCurrentToken().
			JsonToken token  = jsonReader.nextToken();

			if (null == value) {
				return token == VALUE_NULL;

			} else if(value instanceof Number) {
				return matchNumberValue(jsonReader);

			} else if (value instanceof Boolean) {
				// Only JSON true and false tokens match. The string "true" does not.
				if (token == VALUE_TRUE || token == VALUE_FALSE) {
					boolean fieldValue = jsonReader.getBooleanValue();
					return value.equals(fieldValue);
				}

			} else if (value instanceof ANY) {
				// ANY and Pattern must be tested before the final branch, which treats any other
				// value as a string.
				return matchAnyValue(jsonReader);

			} else if (value instanceof Pattern) {
				return matchRegexValue(jsonReader);

			} else if (token == VALUE_STRING) {
				// Only string tokens are compared, ignoring case: "ABC" matches "abc". A numeric
				// field never matches a string value.
				String fieldValue = jsonReader.getText();
				return value.toString().equalsIgnoreCase(fieldValue);
			}
		}
		return false;
	}

	private boolean matchRegexValue(JsonJacksonReader jsonReader) throws IOException {
		JsonToken token = jsonReader.getCurrentToken();
		if (token == VALUE_STRING) {
			String fieldValue = jsonReader.getText();
			Pattern regex = (Pattern) this.value;

			// matches() requires the whole field text to match the pattern, not just a substring.
			return regex.matcher(fieldValue).matches();
		}

		return false;
	}

	private boolean matchAnyValue(JsonJacksonReader jsonReader) {
		JsonToken token = jsonReader.getCurrentToken();
		if (value == ANY.STRING) {
			return VALUE_STRING == token;

		} else if (value == ANY.BOOLEAN) {
			return VALUE_FALSE == token || VALUE_TRUE == token;

		} else if (value == ANY.NUMBER) {
			return VALUE_NUMBER_FLOAT == token || VALUE_NUMBER_INT == token;

		} else if (value == ANY.INTEGER) {
			return VALUE_NUMBER_INT == token;

		} else if (value == ANY.FLOAT) {
			return VALUE_NUMBER_FLOAT == token;
		}
		
		return false;
	}

	private boolean matchNumberValue(JsonJacksonReader jsonReader) throws IOException {
		// Both integer and float tokens are accepted, so the expected type decides which getter
		// reads the value.
		if (jsonReader.getCurrentToken() != VALUE_NUMBER_INT && jsonReader.getCurrentToken() != VALUE_NUMBER_FLOAT) {
			return false;
		}

		Number n = (Number) value;
		if (n instanceof Long) {
			long l = n.longValue();
			return l == jsonReader.getDoubleValue() && l == jsonReader.getLongValue();
		} else if (n instanceof Double) {
			double d = n.doubleValue();
			double actual = jsonReader.getDoubleValue();

			// The tolerance is 0.1% of the expected value: expected 200.0 accepts 199.8 to 200.2.
			// Expected 0.0 gives a delta of 0, so only an exact match passes. The == test covers
			// equal infinities, where the difference would be NaN.
			double delta = Math.abs(0.001 * d);
			return d == actual || Math.abs(d - actual) <= delta;
		} else {
			// Integer and any Number other than Long or Double are compared by their int value.
			int i = n.intValue();
			return i == jsonReader.getDoubleValue();
		}
	}

	@Override
	public void describeTo(Description description) {
		if (value instanceof Pattern) {
			description .appendText("JSON to include a field matching pattern ")
						.appendValue(name + " : " + value);
		
		} else if (null != value) { 
			description.appendText("JSON to include a field ")
						.appendValue(name + " : " + value);

		} else {
			description.appendText("JSON to include some field ")
						.appendValue(name);
			}
	}
}
