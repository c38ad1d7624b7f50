/*
 * Names the ways a stored password value can be produced, each constant supplying its own encrypt.
 * validate, by default, re-encrypts the plain text and compares it in constant time with the
 * stored value. BCrypt overrides this and delegates to a verify call. main is a command-line tool
 * that picks a method by name, reads the text from the last argument or stdin, and prints the
 * encrypted result.
 */
package com.renletro.utils.text;

import com.renletro.utils.commandline.Parameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public enum PasswordHash {
  
  None {
    @Override
    public String encrypt(String plainText) {
      // This constant stores the text unchanged, so validation compares the plain text directly
      // with the stored value.
      return plainText;
    }
  },
  
  BCrypt {
    @Override
    public boolean validate(String plainText, String hash) {
      if (null == hash)
        return null == plainText;
      // Re-encrypting and comparing would not match a salted BCrypt value, so checking goes
      // through the dedicated verifier.
      return Strings.verifyBCrypt(plainText, hash);
    }
    @Override
    public String encrypt(String plainText) {
      if (null == plainText)
        return null;
      return Strings.BCrypt(plainText);
    }
  },
  
  SHA256 {
    @Override
    public String encrypt(String plainText) {
      return Strings.encodeAsHex(Strings.SHA256(plainText));
    }
  },
  
  SHA1 {
    @Override
    public String encrypt(String plainText) {
      return Strings.encodeAsHex(Strings.SHA1(plainText));
    }
  },
  
  MD5 {
    @Override
    public String encrypt(String plainText) {
      return Strings.encodeAsHex(Strings.MD5(plainText));
    }
  };
  
  public static PasswordHash fromName(String name) {
    for (PasswordHash en : values()) {
      // Matching ignores case, so "sha256" gives SHA256. Unknown names and null give null.
      if (en.name().equalsIgnoreCase(name))
        return en;
    }
    return null;
  }
  
  public boolean validate(String plainText, String hash) {
    // A null stored value matches only a null plain text.
    if (null == hash)
      return null == plainText;
    String encrypted = this.encrypt(plainText);
    if (null == encrypted)
      return false;
    // MessageDigest.isEqual compares the UTF-8 bytes, and its time does not depend on where the
    // first difference is.
    return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), encrypted.getBytes(StandardCharsets.UTF_8));
  }
  
  public abstract String encrypt(String plainText);
  
  public static void main(String[] args) {
    Parameters params = new Parameters(args);
    String encryption = params.getProperty("e", "BCrypt");
    PasswordHash e = fromName(encryption);
    if (null == e) {
      System.err.println("Encryption method '"+encryption+"' not recognised, default is 'BCrypt'");
      System.exit(1);
    }
    String text = null;
    // The last argument is the text only when args holds more entries than Parameters reports and
    // that argument is non-empty. Otherwise stdin is read.
    if (args.length > params.size() && null != Strings.emptyToNull(args[args.length-1])) {
      text = args[args.length-1];
    }
    else {
      // This strips exactly one trailing LF or CRLF, so piped "secret\n" becomes "secret".
      text = readInput().replaceFirst("\\r?\\n\\z", "");
    }
    if (null == Strings.emptyToNull(text)) {
      System.err.println("Expected text to encrypt, got nothing, pass it as the last argument or pipe it in from StdIn");
      System.exit(2);
    }
    if (Strings.isQuoted(text))
      text = Strings.stripQuotes(text);
    System.out.println(e.encrypt(text));
  }
  
  private static String readInput() {
    StringWriter writer = new StringWriter();
    char buffer[] = new char[128];
    BufferedReader in = null;
    
    try {
      in = new BufferedReader(new InputStreamReader(System.in));
      int read = 0;
      // The loop reads 128-char chunks until read returns -1 at end of stream. It uses the
      // platform default charset.
      while(0 < (read = in.read(buffer)))
        writer.write(buffer, 0, read);
    }
    catch(Exception all) {
      all.printStackTrace();
      System.exit(2);
    }
    finally {
      if (in != null)
        try { in.close(); } catch (Exception ignore) {/*Ignore*/}
    }
    
    return writer.toString();
  }
}
