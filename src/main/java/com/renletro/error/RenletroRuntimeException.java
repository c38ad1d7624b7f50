package com.renletro.error;

/**
 * Unchecked counterpart of RenletroException. UserReport throws it when given a null name or a null
 * logger.
 */
public class RenletroRuntimeException extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public RenletroRuntimeException(){
		super();
	}
	
	public RenletroRuntimeException (String message){
		super(message);
	}

	public RenletroRuntimeException(Throwable cause) {
		super(cause);
	}

	public RenletroRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
