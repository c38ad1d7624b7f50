package com.renletro.utils.text;

import java.io.IOException;

/**
 * Base64 encoding and decoding, on the JDK's standard alphabet.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * @throws IOException when the text is null or not valid Base64
	 */
	public static byte[] decode(String encoded) throws IOException {
		if (null == encoded) {
			throw new IOException("No Base64 text to decode");
		}
		try {
			return java.util.Base64.getMimeDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not valid Base64: " + e.getMessage(), e);
		}
	}
}
