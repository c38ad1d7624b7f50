package com.renletro.utils.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * 
 *         Provides a = relational operation for equality comparisons between
 *         two objects.
 *         <p>
 */
public class Equal extends GenericPredicate
{
    private static final String NAME = "=";


    public Equal()
    {
        this.name = NAME;
    }


    public Equal(final Collection<Object> operands)
    {
        this();
        this.operands = operands;
    }


    public Equal(final Object... operands)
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
        // Compares each later operand with the first and stops at the first mismatch. Zero or one
        // operand gives true.
        boolean result = true;
        Iterator<Object> iterator = this.operands.iterator();
        Object first = iterator.hasNext() ? iterator.next() : null;

        while (result && iterator.hasNext())
        {
            result = evaluate(first, iterator.next());
        }
        return result;
    }


    /**
     * Return true if left & right evaluate to equal objects.
     * 
     * @param left
     * @param right
     * @return boolean
     * @throws InvalidOperationException
     */
    public boolean evaluate(Object left, Object right) throws InvalidOperationException
    {
        // Operations are evaluated first, so nested predicates are compared by result. Two nulls
        // are equal, and null against non-null is not.
        Object op1 = toOperand(left);
        Object op2 = toOperand(right);

        if (null != op1)
            return op1.equals(op2);
        return null == op2;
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
