package com.renletro.utils.data.transform;

import com.renletro.error.RenletroRuntimeException;

public class ScriptingException extends RenletroRuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Script text in messages is cut to this many characters; a 250-character script shows its
	 * first 100.
	 */
	private static final int SCRIPT_IN_MESSAGE_LENGTH = 100;
	
	private String script;

	/**
	 * Create the ScriptingException with origin script and relevant message with script sneak preview
	 * @param script
	 * @param message
	 */
	public ScriptingException(String script, String message) {
		super(getMessageWithScript(script, message));
		// The full script is kept for getScript, even though the message holds only a preview.
		this.script = script;
	}

	/**
	 * Create the ScriptingException with origin script and relevant message with script sneak preview
	 * @param script
	 * @param message
	 * @param cause
	 */
	public ScriptingException(String script, String message, Throwable cause) {
		super(getMessageWithScript(script, message), cause);
		this.script = script;
	}

	/**
	 * Return errorneous script
	 * @return String
	 */
	public String getScript() {
		return script;
	}

	/**
	 * Creates new message containing used script's sneak preview
	 * @param script
	 * @param message
	 */
	private static String getMessageWithScript(String script, String message) {
	    // With a null script the message is left as given. Otherwise " ..]" is appended even when
	    // the script is not cut.
	    if (script == null) return message;

		return (new StringBuffer(message))
				.append(". Script: [").append((script.length() <= SCRIPT_IN_MESSAGE_LENGTH)? script : script.substring(0, SCRIPT_IN_MESSAGE_LENGTH))
				.append(" ..]").toString();
	}

}
