/*
 * Writes one data object to an output stream through a Writer, using the encoding overload when a
 * character set is given, and times the write. Failures are logged rather than rethrown, writes
 * slower than DURATION_LONG are warned about, and the stream is closed afterwards only when
 * autoclose is set. Subclasses use the protected constructor and must assign out themselves before
 * run().
 */
package com.renletro.utils.net;

import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.Writer;
import com.renletro.utils.monitor.StopWatch;

import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An output worker Task which serialises nominated source
 * of data to a nominated OutputStream. Optional this data can be
 * encoded via a nominated character set.
 */
public class StreamOutputTask implements Runnable
{

	public static final double DURATION_LONG = 250; // 250 msec

	private static final Logger logger =
	LogManager.getLogger(StreamOutputTask.class);


	protected final Writer writer;

	protected final Object data;

	protected final String encoding;

	protected OutputStream out;

	/**
	 * Defaults to false; setAutoClose returns this so it can be chained.
	 */
	protected boolean autoclose;

	protected StreamOutputTask(Writer writer,
	 Object data, String characterset)
	{
		this.writer = writer;
		this.data = data;
		this.encoding = characterset;
	}

	public StreamOutputTask(
	 OutputStream out, Writer writer,
	 Object data, String characterset)
	{
		this(writer, data, characterset);
		this.out = out;
	}

	public StreamOutputTask(
	 OutputStream out, Writer writer, Object data)
	{
		this(out, writer, data, null);
	}

	public void run()
	{
		StopWatch timer = new StopWatch().start();
		try
		{
			// A null encoding selects the two-argument write.
			if( null == encoding )
				writer.write(data, out);
			else
				writer.write(data, out, encoding);
		}
		catch(Exception logAndTerminate)
		{
			logger.error(
				"Failed to write object: "+
				new ClassSerialiser().toString(data)+
				" to output stream: "+logAndTerminate,
				logAndTerminate);
		}
		finally
		{
			// Runs even after a failed write, so slow failures are warned about too.
			if( timer.elapsedTime() > DURATION_LONG )
			{
				logger.warn(
					"Serialising object: "+data+
					" to output stream took longer than "+
					"hoped: "+timer.toString(0)+" msec");
			}
			else if( logger.isInfoEnabled() )
			{
				logger.debug(
					"Object serialised to output stream in "
					+timer+" msec");
			}
			// Exceptions from close are ignored, so a close failure is never logged.
			if( autoclose && null != out )
				try { out.close(); }catch(Exception supress){}
		}
	}

	public StreamOutputTask setAutoClose(boolean flag)
	{
		this.autoclose = flag;
		return this;
	}

}
