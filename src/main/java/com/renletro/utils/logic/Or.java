package com.renletro.utils.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * 
 *         Provides a boolean non-exclusive (|| or inclusive ||) operation that
 *         works with as many operands that can resolve to a single boolean
 *         value.
 *         <p>
 */
public class Or extends GenericPredicate
{
    private static final String NAME = "or";


    public Or()
    {
        this.name = NAME;
    }


    public Or(final Collection<Object> operands)
    {
        this();
        this.operands = operands;
    }


    public Or(final Object... operands)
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
        // With no operands the result is false.
        boolean result = false;
        Iterator<Object> iterator = this.operands.iterator();

        while (!result && iterator.hasNext())
        {
            // The loop stops as soon as the result becomes true.
            result |= evaluate(Boolean.FALSE, iterator.next());
        }
        return result;
    }


    /**
     * Evaluate two values against this operation. Returns true if left or right
     * are true.
     * 
     * @param left initial value.
     * @param right value for testing.
     * @return boolean representing logical OR(left,right).
     * @throws InvalidOperationException
     */
    public boolean evaluate(Object left, Object right) throws InvalidOperationException
    {
        // Short-circuits: the right side is not resolved when the left resolves to true.
        return toBoolean(left) || toBoolean(right);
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
