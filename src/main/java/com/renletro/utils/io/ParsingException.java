package com.renletro.utils.io;

/**
 * Thrown by the marshalers when their input is malformed. The location, where the parser gives one, is
 * added to the message.
 */
public class ParsingException extends MarshalerException {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {

		super(message);

	}

	public ParsingException(String message, String location) {

		super(message + " at " + location);

	}

}
