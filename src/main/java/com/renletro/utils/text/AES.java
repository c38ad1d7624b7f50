package com.renletro.utils.text;

import com.renletro.error.RenletroRuntimeException;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Performs symmetric key AES encryption and decryption of arbitrary text.
 * As each encryption operation generates a new initialisation vector, the
 * secret can be used multiple times, the IV is prepended to the ciphertext
 * and the result is hex encoded.
 *
 */
public class AES implements Cypher {
	
	/** The configuration option that gives the secret to use. */
	public static final String OPTION_AES_SECRET = "aes.secret";
	
	/** The AES cypher flavour for the JDK encryptor. */
	private static final String AES_FLAVOUR = "AES/CBC/PKCS5Padding";
	
	/** Bytes size for the initialisation vector. */
	private static final int IV_BYTES = 16;
	
	/** Random byte generator to use for the IV. */
	private static final SecureRandom RAND = new SecureRandom();
	
	/**
	 * The private key for the encryption or decryption operation, which is
	 * fixed at construction.
	 */
	private final SecretKeySpec privateKey;
	
	public AES(byte[] privateKey) {
		this.privateKey = new SecretKeySpec(privateKey, "AES");
	}
	
	@Override
	public String encrypt(String plainText) {
		byte[] seed = new byte[IV_BYTES];
		RAND.nextBytes(seed);
		IvParameterSpec iv = new IvParameterSpec(seed);	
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
			throw new RenletroRuntimeException("Failed to encrypt text: " + e, e);
		}
		return combine(iv, encrypted);
	}

	protected String combine(IvParameterSpec iv, byte[] encrypted) {
		byte[] combined = new byte[IV_BYTES + encrypted.length];
		System.arraycopy(iv.getIV(), 0, combined, 0, IV_BYTES);
		System.arraycopy(encrypted, 0, combined, IV_BYTES, encrypted.length);
		return Strings.encodeAsHex(combined);
	}

	@Override
	public String decrypt(String encryptedText) {
		byte[][] components = split(encryptedText);
		IvParameterSpec iv = new IvParameterSpec(components[0]);
		byte[] data = components[1];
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
		byte[] data = new byte[raw.length - IV_BYTES];
		System.arraycopy(raw, 0, iv, 0, IV_BYTES);
		System.arraycopy(raw, IV_BYTES, data, 0, data.length);
		return new byte[][] { iv, data };
	}

}
