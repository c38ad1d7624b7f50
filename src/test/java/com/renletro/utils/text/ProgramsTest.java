/*
 * Runs PasswordHash and AESPBK as programs through the shared run helper, giving input as
 * arguments or as piped stdin. It checks the printed result and the exit line that run appends,
 * for good input and for each error case.
 */
package com.renletro.utils.text;

import static com.renletro.utils.ProgramsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgramsTest {

  @Test
  public void passwordHashHashesLastArgumentOrStdin() throws Exception {
    // With -e=SHA256 the last argument is hashed and printed as a fixed lowercase hex digest.
    assertEquals("b94f6f125c79e3a5ffaa826f584c10d52ada669e6762051b826b55776d05aed2\nexit=0",
        run(null, PasswordHash.class.getName(), "-e=SHA256", "some text"));
    // With no options and the text on stdin, the output is a BCrypt hash, checked by validating it
    // against the same text.
    String[] bcrypt = run("some text", PasswordHash.class.getName()).split("\n");
    assertEquals("exit=0", bcrypt[1]);
    assertTrue(bcrypt[0], PasswordHash.BCrypt.validate("some text", bcrypt[0]));
    // An unknown algorithm gives exit=1. Empty stdin for MD5 gives exit=2.
    assertEquals("exit=1", run(null, PasswordHash.class.getName(), "-e=Foo", "some text"));
    assertEquals("exit=2", run("", PasswordHash.class.getName(), "-e=MD5"));
  }

  @Test
  public void aesPbkEncryptsAndDecryptsItBack() throws Exception {
    String[] encrypted = run(null, AESPBK.class.getName(), "-p=secret", "some text").split("\n");
    assertEquals("exit=0", encrypted[1]);
    // 80 hex characters are 40 bytes of output for this 9-character text.
    assertTrue(encrypted[0], encrypted[0].matches("[0-9a-f]{80}"));
    // -d with the hex text piped in: the flag is not the text
    assertEquals("some text\nexit=0", run(encrypted[0], AESPBK.class.getName(), "-p=secret", "-d"));
    // as piped from the encrypting run's output, with its line end
    assertEquals("some text\nexit=0", run(encrypted[0] + "\n", AESPBK.class.getName(), "-p=secret", "-d"));
    // Without -p for the password the program ends with exit=1.
    assertEquals("exit=1", run(null, AESPBK.class.getName(), "some text"));
  }
}
