package com.renletro.utils.logic;

import com.renletro.error.RenletroRuntimeException;

/**
 * Unchecked failure to evaluate an Operation, such as a null or unparsable operand.
 */
public class InvalidOperationException extends RenletroRuntimeException
{
    private static final long serialVersionUID = 1L;

    public InvalidOperationException(String message)
    {
        super(message);
    }

    public InvalidOperationException(Throwable cause)
    {
        super(cause);
    }

    public InvalidOperationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
