/*
 * Negates Equal's pairwise test while keeping its evaluate(), which compares the first operand
 * with each later one and stops at the first false. With three operands the result is true only
 * when the first differs from both others; the later two may still equal each other.
 */
package com.renletro.utils.logic;

import java.util.Collection;

/**
 * 
 *         Provides a != relational operation for not equal comparisons between
 *         two objects.
 *         <p>
 */
public class NotEquals extends Equal
{
    private static final String NAME = "!=";


    public NotEquals()
    {
        super();
        this.name = NAME;
    }


    public NotEquals(final Collection<Object> operands)
    {
        super(operands);
        this.name = NAME;
    }


    public NotEquals(final Object... operands)
    {
        super(operands);
        this.name = NAME;
    }


    /*
     * @see com.renletro.utils.logic.Equal#evaluate(java.lang.Object,
     * java.lang.Object)
     */
    @Override
    public boolean evaluate(Object left, Object right) throws InvalidOperationException
    {

        Object op1 = toOperand(left);
        Object op2 = toOperand(right);

        if (null != op1)
        {
            return null == op2 || !op1.equals(op2);
        }
        // When the left operand is null, the result is true only if the right operand is non-null.
        return null != op2;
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
