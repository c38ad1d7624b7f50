package com.renletro.utils.http;

import com.renletro.utils.text.Strings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;

/**
 * Content whose serialised bytes are hashed into a weak HTTP entity tag.
 */
public interface ETag {
	
	/**
	 * Implementations of this method should build the ETag as a hexadecimal
	 * representation of the MD5 checksum of the binary data produced
	 * by the {@link #buildETag(DataOutput) buildETag} method, prefixed by
	 * <code>W/"</code>
	 * @return the ETag
	 */
	String getETag();
	
	/**
	 * Write ETag data to output. Implementations of the {@link #getETag()} should
	 * call this method or one of the utility methods in the accompanying ETag.Fnc
	 * class
	 * @param output An output to write raw data to
	 * @throws IOException If unable to write data to output
	 */
	void buildETag(DataOutput output) throws IOException;
	
	public static final class Fnc {
		
		/**
		 * The closing quote is appended after the hex digest.
		 */
		private static final String WEAK_PREFIX = "W/\"";
		
		private Fnc() {}
		
		/**
		 * An IOException is swallowed, and any bytes written before it are still hashed; no bytes
		 * at all gives null, not a tag.
		 */
		public static String buildETag(ETag e) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			DataOutputStream stream = new DataOutputStream(buffer);
			try {
				e.buildETag(stream);
				stream.flush();
			} catch(IOException ignore) {} finally {
				// The buffer is read after this close, which is possible because closing a
				// ByteArrayOutputStream leaves its contents intact.
				try { stream.close(); } catch(Exception supress) {}
			}
			return (0 < buffer.size()) ? WEAK_PREFIX + Strings.encodeAsHex(Strings.MD5(buffer.toByteArray())) + '"' : null;
		}
		
		/**
		 * Tags are written in array order, so reordering the same items gives a different tag.
		 */
		public static String buildETag(ETag[] es) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			DataOutputStream stream = new DataOutputStream(buffer);
			try {
				for(ETag e : es) e.buildETag(stream);
				stream.flush();
			} catch(IOException ignore) {} finally {
				try { stream.close(); } catch(Exception supress) {}
			}
			return (0 < buffer.size()) ? WEAK_PREFIX + Strings.encodeAsHex(Strings.MD5(buffer.toByteArray())) + '"' : null;
		}
		
		public static String buildETag(Collection<? extends ETag> es) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			DataOutputStream stream = new DataOutputStream(buffer);
			try {
				for(ETag e : es) e.buildETag(stream);
				stream.flush();
			} catch(IOException ignore) {} finally {
				try { stream.close(); } catch(Exception supress) {}
			}
			return (0 < buffer.size()) ? WEAK_PREFIX + Strings.encodeAsHex(Strings.MD5(buffer.toByteArray())) + '"' : null;
		}
		
		/**
		 * Writes into the caller's output without hashing; the first IOException silently stops
		 * the remaining items.
		 */
		public static void buildETag(DataOutput output, ETag[] es) {
			try {
				for(ETag e : es) e.buildETag(output);
			} catch(IOException ignore) {}
		}
		
		public static void buildETag(DataOutput output, Collection<? extends ETag> es) {
			try {
				for(ETag e : es) e.buildETag(output);
			} catch(IOException ignore) {}
		}
	}

}
