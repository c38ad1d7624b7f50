package com.renletro.utils.logic;

/**
 * Unchecked failure of a predicate that cannot be evaluated as given, such as one with a null
 * operand.
 */
public class InvalidPredicateException extends InvalidOperationException
{
    private static final long serialVersionUID = 1L;

    public InvalidPredicateException(String message)
    {
        super(message);
    }
}
