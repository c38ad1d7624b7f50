/*
 * Tests whether the middle operand lies between the first operand (the lower limit) and the third
 * (the upper limit). The test is strict by default, or inclusive after setInclusive(true). Operand
 * storage and resetting come from TernaryPredicate. Each evaluate call resolves nested operations
 * to values, builds a fresh range constraint from the two limits, and asks it to allow the middle
 * value.
 */
package com.renletro.utils.logic;

import com.renletro.utils.data.constraints.InRange;
import com.renletro.utils.data.constraints.InRangeInclusive;

import java.text.ParseException;

public class Between extends TernaryPredicate
{
    private static final String NAME = "between";
    /**
     * False by default, so a new instance uses the strict form and toString shows "<" on both
     * sides.
     */
    protected boolean inclusive;
    protected InRange constraint;


    protected Between()
    {
        super(NAME);
    }


    protected Between(Object lower, Object subject, Object upper)
    {
        super(NAME, lower, subject, upper);
    }


    /*
     * @see com.renletro.utils.logic.GenericPredicate#evaluate()
     */
    @Override
    public Boolean evaluate() throws InvalidOperationException
    {
        // A new constraint is built on every call, so changes to first, third or inclusive between
        // calls take effect. A ParseException from either limit surfaces as
        // InvalidOperationException.
        InRange operation = null;
        operation = creatConstraint();
        return operation.allow(toOperand(second));
    }


    private InRange creatConstraint() throws InvalidOperationException
    {
        InRange op = null;
        try
        {
            if (this.inclusive)
            {
                op = new InRangeInclusive(toOperand(first), toOperand(third));
            }
            else
            {
                op = new InRange(toOperand(first), toOperand(third));
            }
            return op;
        }
        catch (ParseException e)
        {
            throw new InvalidOperationException(e);
        }
    }


    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(24);
        // Renders in chained form: lower 1, subject x and upper 5 give "1 < x < 5", or "1 <= x <=
        // 5" when inclusive.
        builder.append(first).append(' ').append(leftOperator()).append(' ').append(second).append(' ')
                .append(rightOperator()).append(' ').append(third);
        return builder.toString();
    }


    private String leftOperator()
    {
        if (this.inclusive)
            return "<=";
        return "<";
    }


    private String rightOperator()
    {
        if (this.inclusive)
            return "<=";
        return "<";
    }


    public boolean isInclusive()
    {
        return this.inclusive;
    }


    /**
     * Set inclusive to true, to use a <= x <= b comparison, rather than the
     * default a < x < b. This resets the constraint.
     * 
     * @param inclusive
     */
    public void setInclusive(boolean inclusive)
    {
        if (this.inclusive != inclusive)
        {
            this.constraint = null;
        }
        this.inclusive = inclusive;
    }
}
