/*
 * Signals that a marshaler cannot handle a class, with the message "Class [name] is not
 * supported"; the two-argument forms append ". " and the extra message.
 */
package com.renletro.utils.data.mime;

import com.renletro.utils.io.MarshalerException;

/**
 * Exception thrown if a Marshaler cannot work with a given class
 */
public class UnsupportedClassException extends MarshalerException {

	private static final long serialVersionUID = 1L;

	/**
	 * The name comes from clazz.getName(), so a null class throws NullPointerException while the
	 * message is built, whereas the String forms print "null".
	 */
	public UnsupportedClassException(final Class<?> clazz) {
		super("Class [" + clazz.getName() + "] is not supported");
		}

	public UnsupportedClassException(final String clazz) {
		super("Class [" + clazz + "] is not supported");
		}

	public UnsupportedClassException(final Class<?> clazz, final String message) {
		super("Class [" + clazz.getName() + "] is not supported. " + message);
		}

	public UnsupportedClassException(final String clazz, final String message) {
		super("Class [" + clazz + "] is not supported. " + message);
		}

	}
