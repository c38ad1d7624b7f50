/*
 * Exception for marshaling failures that adds nothing to RenletroRuntimeException; each
 * constructor passes its message and cause straight to the parent.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;

public class MarshalerException extends RenletroRuntimeException {

	private static final long serialVersionUID = 1L;

	public MarshalerException() {

	}

	public MarshalerException(String message, Throwable cause) {

		super(message, cause);

	}

	public MarshalerException(String message) {

		super(message);

	}

	public MarshalerException(Throwable cause) {

		super(cause);

	}


}
