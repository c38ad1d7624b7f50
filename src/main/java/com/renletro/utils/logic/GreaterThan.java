package com.renletro.utils.logic;

import com.renletro.utils.data.constraints.InRange;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * 
 *         Vectored argument format:
 *         <ul>
 *         <li>left > right</li>
 *         <li>operand[n-1] > operand[n]</li>
 *         </ul>
 *         <p>
 */
public class GreaterThan extends GenericPredicate
{
    protected InRange constraint;

    private static final String NAME = ">";


    public GreaterThan()
    {
        this.name = NAME;
    }


    public GreaterThan(final Collection<Object> operands)
    {
        this();
        this.operands = operands;
    }


    public GreaterThan(final Object... operands)
    {
        this();
        this.operands = new ArrayList<>(Arrays.asList(operands));
    }


    /*
     * Chained comparison over all operands; false at the first comparison
     * that fails.
     */
    @Override
    public Boolean evaluate() throws InvalidOperationException
    {
        // Checks each adjacent pair, e.g. (5, 3, 1) tests 5 > 3 and then 3 > 1, stopping at the
        // first failure. Zero or one operand gives true. Subclasses reuse this loop and change
        // only createConstraint.
        boolean result = true;
        Iterator<Object> iterator = this.operands.iterator();
        Object previous = iterator.hasNext() ? iterator.next() : null;

        while (result && iterator.hasNext())
        {
            Object next = iterator.next();
            result = evaluate(previous, next);
            previous = next;
        }
        return result;
    }


    /**
     * Compares the left operand against a range built from the right operand.
     * 
     * @return true if the comparison holds.
     * @throws InvalidOperationException
     */
    public boolean evaluate(Object left, Object right) throws InvalidOperationException
    {
        // Only raw nulls are rejected here. An operation that evaluates to null passes this check
        // and reaches the range.
        if (left == null || right == null)
        {
            throw new InvalidPredicateException(
                    "Cannot evaluate '" + getName() + "' against Null operand(s): " + this);
        }

        InRange evaluator = null;

        Object op1 = toOperand(left);
        Object op2 = toOperand(right);
        try
        {
            // The right operand becomes the bound and the left is tested against it. Subclasses
            // override only this step to change direction and inclusiveness.
            evaluator = createConstraint(op2);
        }
        catch (ParseException e)
        {
            // The message shows the unevaluated right operand.
            throw new InvalidOperationException("The right operand [" + right
                    + "] is invalid, could not parse as meaningful comparison: " + e, e);
        }
        return evaluator.allow(op1);
    }


    /**
     * Range with the operand as lower limit and no upper limit.
     * 
     * @param operand lower limit of the range.
     * @return range to apply.
     * @throws ParseException if the operand is not meaningful.
     */
    protected InRange createConstraint(Object operand) throws ParseException
    {
        // A null upper limit leaves the range open above, so left passes only when it lies above
        // right.
        return new InRange(operand, null);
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
