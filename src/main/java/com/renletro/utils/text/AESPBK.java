package com.renletro.utils.text;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.commandline.Parameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Performs symmetric key AES encryption and decryption of arbitrary text.
 * The key is used as the hash is setup as the public encryption key is not determined on initialisation.
 * Each encryption operation generates a new salt, and the secret can be used multiple times.
 * The IV is prepended and the salt appended to the ciphertext, and the result is hex encoded.
 *
 */
public class AESPBK implements Cypher {

	/** The configuration option that gives the password to use. */
	public static final String OPTION_AES_PASSWORD = "aes.password";

	/** The AES cypher flavour for the JDK encryptor. */
	private static final String AES_FLAVOUR = "AES/CBC/PKCS5Padding";

	/** Bytes size for the initialisation vector. */
	private static final int IV_BYTES = 16;

	/** Bytes size for the salt value. */
	private static final int SALT_BYTES = 8;

	public static final int FAST = 128;
	public static final int DEFAULT = 512;
	public static final int SLOW = 4096;
	public static final int SAFE = 8192;

	/** Random byte generator to use for the IV and salt. */
	private static final SecureRandom RAND = new SecureRandom();

	private final int iterations;

	private final char[] secret;

	public static void main(String[] args) {
		Parameters params = new Parameters(args);
		String password = params.getProperty("p");
		if(null == password) {
			System.err.println("Password required. Usage: sh encrypt.sh -p=<password> <string to encrypt>");
			System.exit(1);
		}
		boolean dcrypt = false;
		for(String arg : args) {
			if("-d".equals(arg)) {
				dcrypt = true;
				break;
			}
		}
		String text = null;
		if(args.length > params.size() + (dcrypt ? 1 : 0) && null != Strings.emptyToNull(args[args.length-1])) {
			text = args[args.length-1];
		} else {
			text = readInput();
		}
		if(null == Strings.emptyToNull(text)) {
			System.err.println("Expected text to encrypt, got nothing, pass it as the last argument or pipe it in from StdIn");
			System.exit(2);
		}
		if(Strings.isQuoted(text)) {
			text = Strings.stripQuotes(text);
		}
		AESPBK aes = new AESPBK(password.toCharArray());
		if(dcrypt) {
			System.out.println(aes.decrypt(text.trim()));
		} else {
			System.out.println(aes.encrypt(text));
		}
	}

	private static String readInput() {
		StringWriter writer = new StringWriter();
		char[] buffer = new char[128];
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(System.in));
			int read = 0;
			while(0 < (read = in.read(buffer))) {
				writer.write(buffer, 0, read);
			}
		} catch (Exception all) {
			all.printStackTrace();
			System.exit(2);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (Exception ignore) {	}
			}
		}
		return writer.toString();
	}

	public AESPBK(char[] secret, int stretch) {
		this.secret = secret;
		this.iterations = stretch;
	}

	public AESPBK(char[] secret) {
		this.secret = secret;
		this.iterations = DEFAULT;
	}

	/**
	 * Creates the key.
	 *
	 * @param salt The salt to derive the key with.
	 *
	 * @return The generated key.
	 */
	private SecretKeySpec generateKey(byte[] salt) {
		SecretKeyFactory factory = null;
		try {
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		} catch (NoSuchAlgorithmException e) {
			throw new RenletroRuntimeException("JVM is not configured with the expected standard encryption libraries: " + e, e);
		}
		KeySpec spec = new PBEKeySpec(secret, salt, iterations(), 256);
		SecretKey tmp = null;
		try {
			tmp = factory.generateSecret(spec);
		} catch (InvalidKeySpecException e) {
			throw new RenletroRuntimeException("Unexpected failure generating key from PBE Spec: " + e, e);
		}
		return new SecretKeySpec(tmp.getEncoded(), "AES");
	}

	private int iterations() {
		return iterations;
	}

	@Override
	public String encrypt(String plainText) {
		byte[] seed = new byte[IV_BYTES];
		RAND.nextBytes(seed);
		IvParameterSpec iv = new IvParameterSpec(seed);
		byte[] salt = new byte[SALT_BYTES];
		RAND.nextBytes(salt);
		// Create the key from the salt with the user secret
		SecretKeySpec privateKey = generateKey(salt);
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(AES_FLAVOUR);
		} catch (Exception e) {
			throw new RenletroRuntimeException("Required Java encryption libraries not available or not "
					+  "configured corretly: " + e, e);
		}
		byte[] encrypted = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, privateKey, iv);
		} catch (Exception e) {
			throw new RenletroRuntimeException("Failed to initialise encryption with supplied secret: " + e, e);
		}
		try {
			encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
		} catch (Exception e) {
			if(null == plainText) {
				throw new RenletroRuntimeException("Cannot encrypt 'null' plain text");
			}
			throw new RenletroRuntimeException("Failed to encrypt text: " + e, e);
		}
		return combine(iv, encrypted, salt);
	}

	protected String combine(IvParameterSpec iv, byte[] encrypted, byte[] salt) {
		byte[] combined = new byte[IV_BYTES + encrypted.length + SALT_BYTES];
		System.arraycopy(iv.getIV(), 0, combined, 0, IV_BYTES);
		System.arraycopy(encrypted, 0, combined, IV_BYTES, encrypted.length);
		System.arraycopy(salt, 0, combined, IV_BYTES + encrypted.length, SALT_BYTES);
		return Strings.encodeAsHex(combined);
	}

	@Override
	public String decrypt(String encryptedText) {
		byte[][] components = split(encryptedText);
		IvParameterSpec iv = new IvParameterSpec(components[0]);
		byte[] data = components[1];
		SecretKeySpec privateKey = generateKey(components[2]);
		String plaintext = null;
		try {
			Cipher decrypt = Cipher.getInstance(AES_FLAVOUR);
			decrypt.init(Cipher.DECRYPT_MODE, privateKey, iv);
			plaintext = new String(decrypt.doFinal(data), Strings.UTF8_CHARACTERSET);
		} catch (Exception e) {
			throw new RenletroRuntimeException("Failed to decrypt text: " + e, e);
		}
		return plaintext;
	}

	protected byte[][] split(String encryptedText) {
		byte[] raw = Strings.decodeFromHex(encryptedText);
		byte[] iv = new byte[IV_BYTES];
		byte[] data = new byte[raw.length - IV_BYTES - SALT_BYTES];
		byte[] salt = new byte[SALT_BYTES];
		System.arraycopy(raw, 0, iv, 0, IV_BYTES);
		System.arraycopy(raw, IV_BYTES, data, 0, data.length);
		System.arraycopy(raw, raw.length - SALT_BYTES, salt, 0, SALT_BYTES);
		return new byte[][] { iv, data, salt };
	}

}
