package com.renletro.utils.xml;

import com.renletro.error.RenletroException;

/**
 * Checked exception thrown by the XML readers and the {@link XMLParser} when the XML cannot be
 * read into the expected structure.
 */
public class XMLParserException extends RenletroException {

    private static final long serialVersionUID = 1L;

    public XMLParserException(String message) {
        super(message);
    }

    public XMLParserException(Throwable cause) {
        super(cause);
    }

    public XMLParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
