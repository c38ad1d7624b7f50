/*
 * Inclusive variant of LessThan with the same chained pairwise evaluation. Only the range built
 * for each pair differs.
 */
package com.renletro.utils.logic;

import com.renletro.utils.data.constraints.InRange;
import com.renletro.utils.data.constraints.InRangeInclusive;

import java.text.ParseException;
import java.util.Collection;

/**
 * 
 *         Inclusive form of the less than comparison: left <= right.
 *         <p>
 */
public class LessThanOrEqualTo extends LessThan
{
    private static final String NAME = "<=";


    public LessThanOrEqualTo()
    {
        this.name = NAME;
    }


    public LessThanOrEqualTo(final Collection<Object> operands)
    {
        super(operands);
        this.name = NAME;
    }


    public LessThanOrEqualTo(final Object... operands)
    {
        super(operands);
        this.name = NAME;
    }


    @Override
    protected InRange createConstraint(Object right) throws ParseException
    {
        // Upper limit only, built with the inclusive range type. The name is reassigned in each
        // constructor because LessThan sets "<".
        return new InRangeInclusive(null, right);
    }
}
