package com.renletro.error;

/**
 * Checked exception, so callers must catch or declare it, unlike RenletroRuntimeException.
 */
public class RenletroException extends Exception{
	private static final long serialVersionUID = 1L;

	public RenletroException(String message) {
		super(message);
	}

	public RenletroException(String message, Throwable cause) {
		super(message, cause);
	}

	public RenletroException(Throwable cause) {
		super(cause);
	}


}
