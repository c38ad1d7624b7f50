/*
 * Pins down the rules of JsonMatcher and XMLElementMatcher by pairing matches with near misses,
 * and checks that DevNull counts and hashes what is written to it.
 */
package com.renletro.test;

import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.security.MessageDigest;

import org.junit.Test;

public class MatchersTest {

	@Test
	public void jsonFieldsMatch() {
		String json = "{\"name\":\"Demo\",\"n\":3,\"r\":1.5,\"z\":null,\"inner\":{\"b\":true}}";
		// "Demo" matches "demo", so string values are compared without regard to case.
		assertThat(json, JsonMatcher.hasField("name", "demo"));
		assertThat(json, JsonMatcher.hasField("n", 3));
		assertThat(json, not(JsonMatcher.hasField("n", 4)));
		assertThat(json, JsonMatcher.hasIntegerField("n"));
		assertThat(json, JsonMatcher.hasDecimalField("r"));
		assertThat(json, JsonMatcher.hasNullField("z"));
		// "b" sits inside the nested "inner" object and is still found by name.
		assertThat(json, JsonMatcher.hasField("b", true));
		assertThat(json, JsonMatcher.hasFieldLike("name", "D.*o"));
		assertThat(json, not(JsonMatcher.hasStringField("n")));
		// A value of 1.7 matches neither int 1 nor long 1, so numbers are not truncated before
		// comparing.
		assertThat("{\"n\":1.7}", not(JsonMatcher.hasField("n", 1)));
		assertThat("{\"n\":1.7}", not(JsonMatcher.hasField("n", 1L)));
	}

	@Test
	public void xmlElementsMatch() {
		// " 42 " matches 42, so element text is trimmed before it is converted.
		String xml = "<a><n> 42 </n><r>3.5</r><s>text</s><b>true</b></a>";
		assertThat(xml, XMLElementMatcher.hasElement("n", 42));
		assertThat(xml, XMLElementMatcher.hasElement("r", 3.5));
		assertThat(xml, XMLElementMatcher.hasElement("s", "TEXT"));
		assertThat(xml, XMLElementMatcher.hasElement("b", true));
		assertThat(xml, XMLElementMatcher.hasElementLike("s", "t.*t"));
		assertThat(xml, XMLElementMatcher.hasIntegerElement("n"));
		assertThat(xml, XMLElementMatcher.hasDecimalElement("r"));
		assertThat(xml, not(XMLElementMatcher.hasElement("x")));
	}

	@Test
	public void typeMatchersRejectOtherText() {
		String xml = "<a><r>3.7</r><s>12abc</s><t>text</t></a>";
		// "3.7" and "12abc" are both rejected as integers, so the whole text must parse and not
		// just a leading number.
		assertThat(xml, not(XMLElementMatcher.hasIntegerElement("r")));
		assertThat(xml, not(XMLElementMatcher.hasIntegerElement("s")));
		assertThat(xml, not(XMLElementMatcher.hasNumericElement("t")));
	}

	@Test
	public void devNullCountsAndHashes() throws Exception {
		DevNull sink = new DevNull();
		sink.write("abc".getBytes("UTF-8"));
		assertEquals(3, sink.written());
		// The sink must yield the same MD5 as digesting the three bytes directly.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("abc".getBytes("UTF-8")), sink.calculateMD5());
	}
}
