package com.renletro.utils.net;

import com.renletro.utils.io.Writer;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * A piped output worker Task which writes a nominated source
 * of data to a piped OutputStream. Optional this data can be encoded
 * via a nominated character set.
 */
public class PipedOutputTask extends StreamOutputTask
{

	public static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

	private final PipedInputStream pipeIn;

	private final PipedOutputStream pipeOut;

	public PipedOutputTask(
	 Writer writer, Object data,
	 String characterset, int buffer) throws IOException
	{
		// The pipe replaces the caller-supplied stream. Autoclose is set so that readers of
		// getPipeIn() see end of stream once run() finishes, whether it succeeded or failed.
		super(writer, data, characterset);
		this.pipeIn = new PipedInputStream(buffer);
		this.pipeOut = new PipedOutputStream(this.pipeIn);
		this.out = this.pipeOut;
		this.autoclose = true;
	}

	public PipedOutputTask(
	 Writer writer, Object data, int buffer) throws IOException
	{
		this(writer, data, null, buffer);
	}

	public PipedOutputTask(
	 Writer writer, Object data,
	 String characterset) throws IOException
	{
		this(writer, data, characterset, DEFAULT_BUFFER_SIZE);
	}

	public PipedOutputTask(
	 Writer writer, Object data) throws IOException
	{
		this(writer, data, null);
	}

	/**
	 * Read this from a different thread than the one running run(). Once the pipe buffer is full,
	 * writing blocks until the data is read.
	 */
	public PipedInputStream getPipeIn()
	{
		return pipeIn;
	}

	public PipedOutputStream getPipeOut()
	{
		return pipeOut;
	}

}
