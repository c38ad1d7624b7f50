package com.renletro.utils.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * 
 *         Provides a boolean && operation that works with any objects that can
 *         resolve or evaluate to a single logical value.
 *         <p>
 */
public class And extends GenericPredicate
{
    private static final String NAME = "and";


    public And()
    {
        this.name = NAME;
    }


    public And(final Collection<Object> operands)
    {
        this();
        this.operands = operands;
    }


    public And(final Object... operands)
    {
        this();
        this.operands = new ArrayList<>(Arrays.asList(operands));
    }


    /*
     * @see com.renletro.utils.logic.GenericPredicate#evaluate()
     */
    @Override
    public Boolean evaluate() throws InvalidOperationException
    {
        boolean result = true;
        Iterator<Object> iterator = this.operands.iterator();

        while (result && iterator.hasNext())
        {
            // evaluate(TRUE, x) reduces to toBoolean(x), so a non-boolean or null operand throws
            // InvalidOperationException.
            result &= evaluate(Boolean.TRUE, iterator.next());
        }
        return result;
    }


    /**
     * Evaluate two values against this operation. Returns true if both are true.
     * 
     * @param left
     * @param right
     * @return boolean representing logical AND(left,right).
     * @throws InvalidOperationException
     */
    public boolean evaluate(Object left, Object right) throws InvalidOperationException
    {
        // Short-circuits: the right side is not resolved when the left resolves to false.
        return toBoolean(left) && toBoolean(right);
    }


    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return toInfixString();
    }
}
