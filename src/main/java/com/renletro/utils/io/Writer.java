package com.renletro.utils.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Responsible for the writing of serialisation of data into a more textual form, generally using text descriptors. 
 */
public interface Writer {
	/**
	 * Write this object to the default <b>sink</b>.
	 * @param data - The data object to be written.
	 */
	public void write( final Object data );

	/**
	 * Write this object to the given output stream.
	 * 
	 * @param data - The data object to be written.
	 * @param output
	 * @throws IOException
	 */
	public void write( final Object data, final OutputStream output ) throws IOException;
	
	/**
	 * Write this object to the given output stream using the given encoding.
	 * @param data - The data object to be written.
	 * @param output
	 * @param encoding Optional, may be null, or empty. May be ignored by implementation where inappropriate.
	 * @throws IOException
	 */
	public void write( final Object data, final OutputStream output, final String encoding ) throws IOException;

	/**
	 * Write this object to the given StringBuilder, and return that object.
	 * @param data
	 * @param out
	 * @return
	 */
	public StringBuilder write( final Object data, final StringBuilder out );

	
	/**
	 * Set whether output is flushed automatically.
	 * 
	 * @param autoFlush
	 */
	public void setAutoFlush( boolean autoFlush );
	/**
	 * Reports the auto-flush setting. The interface fixes no default, so what is returned before
	 * setAutoFlush is called depends on the implementation.
	 */
	public boolean isAutoFlush();
}
