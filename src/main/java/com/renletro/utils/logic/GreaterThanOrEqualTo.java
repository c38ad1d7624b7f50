/*
 * Inclusive variant of GreaterThan. The chained evaluation and null checks are inherited; only the
 * range built from each right operand changes, so that equal values pass.
 */
package com.renletro.utils.logic;

import com.renletro.utils.data.constraints.InRange;
import com.renletro.utils.data.constraints.InRangeInclusive;

import java.text.ParseException;
import java.util.Collection;

/**
 * 
 *         Inclusive form of the greater than comparison: left >= right.
 *         <p>
 */
public class GreaterThanOrEqualTo extends GreaterThan
{
    private static final String NAME = ">=";


    public GreaterThanOrEqualTo()
    {
        // Set after the parent constructor, which has already set the name to ">".
        this.name = NAME;
    }


    public GreaterThanOrEqualTo(final Collection<Object> operands)
    {
        super(operands);
        this.name = NAME;
    }


    public GreaterThanOrEqualTo(final Object... operands)
    {
        super(operands);
        this.name = NAME;
    }


    @Override
    protected InRange createConstraint(Object right) throws ParseException
    {
        return new InRangeInclusive(right, null);
    }
}
