/*
 * A configuration error that carries a message and, optionally, the exception that caused it.
 */
package com.renletro.utils.app;

import com.renletro.error.RenletroException;

public class ConfigurationException extends RenletroException 
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message, Exception cause) { super(message, cause); }
	public ConfigurationException(String message) { super(message); }
}
