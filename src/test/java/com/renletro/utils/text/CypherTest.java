/*
 * Checks that AES with a raw 16-byte key and AESPBK with a password both decrypt their own
 * lowercase-hex output back to the text, give different output each time, and do not give the text
 * back under another key or password.
 */
package com.renletro.utils.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.renletro.error.RenletroRuntimeException;

import org.junit.Test;

public class CypherTest {

  /**
   * Umlauts, ß, quotes and digits check that non-ASCII characters survive encryption and
   * decryption.
   */
  private static final String TEXT = "Grüße, \"secret\" text 42";

  @Test
  public void cyphersDecryptWhatTheyEncryptButNotUnderAnotherSecret() {
    Cypher[] cyphers = { new AES("0123456789abcdef".getBytes()), new AESPBK("pass word".toCharArray()) };
    Cypher[] wrong = { new AES("fedcba9876543210".getBytes()), new AESPBK("password".toCharArray()) };
    for (int i = 0; i < cyphers.length; i++) {
      String once = cyphers[i].encrypt(TEXT);
      String twice = cyphers[i].encrypt(TEXT);
      assertTrue(once, once.matches("[0-9a-f]+"));
      // Two encryptions of the same text must differ, yet both must decrypt back to it.
      assertNotEquals(once, twice);
      assertEquals(TEXT, cyphers[i].decrypt(once));
      assertEquals(TEXT, cyphers[i].decrypt(twice));
      // Under the wrong secret, either an exception or some other text is accepted.
      try {
        assertNotEquals(TEXT, wrong[i].decrypt(once));
      } catch (RenletroRuntimeException expected) {
      }
    }
  }
}
