package com.renletro.test;

import com.renletro.error.RenletroRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A null output stream that also calculates the length and MD5 hash of the incoming data.
 * 
 */
public class DevNull extends OutputStream {
	private MessageDigest md5;
	private long written;

	public DevNull() {
		try {
			this.md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RenletroRuntimeException("Fatal error, JVM does not have access to core security libraries", e);
		}
	}
	/**
	 * Each byte is discarded but still counted and fed to the MD5 digest.
	 */
	@Override
	public void write(int b) throws IOException {
		written += 1L;
		md5.update( (byte)b );
	}


	public long written() {
		return written;
	}

	/**
	 * digest() resets the MessageDigest, so a second call without new writes gives the hash of
	 * empty input. The written() count is not reset.
	 */
	public byte[] calculateMD5() {
		return md5.digest();
	}
}
