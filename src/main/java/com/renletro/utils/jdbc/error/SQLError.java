package com.renletro.utils.jdbc.error;

/**
 Database states.
 */
public interface SQLError
{
    /**
     The state of this error.
     @return most often the five digit SQL state, but other codes may be OK too.
     */
    public abstract String getState();

    /**
     Whether this error is caused by bad input data.
     @return True if this error is an input error from a user.
     */
    public abstract boolean isInputError();

    /**
     * Declared so callers can get the constant name; enum implementations already provide it.
     */
    public String name();
}
