package com.renletro.utils.data.mime;

import com.renletro.utils.io.MarshalerException;

/**
 * Exception thrown if a Marshaler cannot work with a given Mime Type
 */
public class UnsupportedMimeTypeException extends MarshalerException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message names the rejected type, for example "Mime Type [x] is not supported".
	 */
	public UnsupportedMimeTypeException(final String mimeType) {
		super("Mime Type [" + mimeType + "] is not supported");
		}


	}
