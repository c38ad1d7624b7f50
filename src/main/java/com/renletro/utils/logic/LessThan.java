/*
 * Reuses GreaterThan's chained pairwise evaluation, but makes each right operand an upper limit
 * instead of a lower one.
 */
package com.renletro.utils.logic;

import com.renletro.utils.data.constraints.InRange;

import java.text.ParseException;
import java.util.Collection;

/**
 * 
 *         Vectored argument format:
 *         <ul>
 *         <li>left < right</li>
 *         <li>operand[n-1] < operand[n]</li>
 *         </ul>
 *         <p>
 */
public class LessThan extends GreaterThan
{
    private static final String NAME = "<";


    public LessThan()
    {
        this.name = NAME;
    }


    public LessThan(final Collection<Object> operands)
    {
        super(operands);
        this.name = NAME;
    }


    public LessThan(final Object... operands)
    {
        super(operands);
        this.name = NAME;
    }


    @Override
    protected InRange createConstraint(Object right) throws ParseException
    {
        // No lower limit. For operands 1, 2, 3 the checks are 1 against (none, 2), then 2 against
        // (none, 3).
        return new InRange(null, right);
    }
}
