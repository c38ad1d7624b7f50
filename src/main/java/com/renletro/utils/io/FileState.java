/*
 * Captures a file's name, last-modified time and size when constructed, and derives from them a
 * hash, a text description and an ETag, which is the hex form of `Strings.MD5` over the quoted
 * description. Equality, the hash and the ETag all rest on those three values only. So a later
 * snapshot of the same file matches an earlier one until the name, timestamp or length changes.
 */
package com.renletro.utils.io;

import com.renletro.utils.http.ETag;
import com.renletro.utils.text.Strings;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/**
 * Immutable representation of the state of a file
 *
 */
public class FileState implements ETag
{
	private final long lastModified, size;

	private final String name;

	private final int hash;

	private final String description;

	private final String etag;

	private final byte[] etagBytes;

	/**
	 * @param f
	 *            The file
	 */
	public FileState(final File f)
	{
		this.lastModified = f.lastModified();
		this.size = f.length();
		this.name = f.getName();
		// The `(int)` casts keep only the low 32 bits of the two longs before XOR-ing them with 37
		// and the name's hash.
		this.hash = 37 ^ (int) this.lastModified ^ (int) this.size ^ this.name.hashCode();
		this.description = "File Status:{name:" + name + ", " + "lastModified:" + lastModified
				+ ", " + "size:" + size + "}";
		// The double quotes are part of the digest input, not only of the description.
		etagBytes = Strings.MD5('"' + description + '"');
		etag = Strings.encodeAsHex(etagBytes);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj) { return true; }
		if (null == obj) { return false; }
		// A hash mismatch rejects the object before any type check or field comparison.
		if (obj.hashCode() != this.hash) { return false; }
		if (obj instanceof FileState)
		{
			final FileState s = (FileState) obj;
			return ((s.name.equals(this.name)) && (s.lastModified == this.lastModified) && (s.size == this.size));
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return this.hash;
	}

	@Override
	public String toString()
	{
		return this.description;
	}

	public long size()
	{
		return size;
	}

	public long lastModified()
	{
		return lastModified;
	}

	@Override
	public String getETag()
	{
		return etag;
	}

	@Override
	public void buildETag(final DataOutput output) throws IOException
	{
		// Writes the raw digest bytes, not the hex text that `getETag` returns.
		output.write(etagBytes);
	}

}
