/*
 * Checks the base64 helpers in Strings and the Basic Authorization header that Headers builds and
 * parses. The password contains ": ", and it comes back whole, so only the first colon in the
 * decoded text separates user from password.
 */
package com.renletro.utils.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renletro.utils.text.Strings;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BasicAuthorisationTest {

  @Test
  public void basicHeaderEncodesAndDecodesThroughBase64() {
    assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", Strings.encodeAsBase64("Aladdin:open sesame".getBytes()));
    // 0, -1, 127 and -128 include bytes that have the sign bit set, so the round trip must keep
    // raw bytes and not just ASCII text.
    byte[] raw = { 0, -1, 62, 63, 127, -128 };
    assertArrayEquals(raw, Strings.decodeFromBase64(Strings.encodeAsBase64(raw)));
    // A single character cannot make a full base64 group, and the decoder returns null for it
    // instead of throwing.
    assertNull(Strings.decodeFromBase64("Q"));

    String header = Headers.createBasicAuthorisationHeader("Aladdin", "open: sesame");
    assertEquals("Basic QWxhZGRpbjpvcGVuOiBzZXNhbWU=", header);
    // The third argument becomes the realm of the credentials, and toHttpBasicString rebuilds the
    // same header value from user and password.
    Credentials read = Headers.decodeBasicAuthorisationHeader(header, StandardCharsets.UTF_8, "shop");
    assertEquals("Aladdin", read.username());
    assertEquals("open: sesame", read.password);
    assertEquals("shop", read.realm());
    assertEquals(header, read.toHttpBasicString());

    assertNull(Headers.decodeBasicAuthorisationHeader("Bearer abc", StandardCharsets.UTF_8));
    // Null comes back both for a scheme other than Basic and for a Basic value whose username
    // before the colon is empty, read here with a null charset.
    assertNull(Headers.decodeBasicAuthorisationHeader("Basic " + Strings.encodeAsBase64(":pw".getBytes()), null));
  }
}
