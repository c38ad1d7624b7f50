/*
 * Tests whether every element of the subject, which may be a single value or a set, is allowed by
 * an IsValue constraint built from the object. The subject is evaluated if it is an operation,
 * then turned into a collection, so a plain value counts as a set of one. Iteration stops at the
 * first element the constraint rejects.
 */
package com.renletro.utils.logic;

import com.renletro.utils.data.constraints.IsValue;
import com.renletro.utils.text.CollectionFormatter;

import java.util.Collection;
import java.util.Iterator;

/**
 * Functionally similar to the numeric "between" operator that tests if a number
 * exists within a range, evaluates if a property exists within a set.
 * 
 */
public class ExistsIn extends BinaryPredicate
{
    private static final String NAME = "in";


    public ExistsIn()
    {
        super(NAME);
    }


    public ExistsIn(Object subject, Collection<Object> in)
    {
        super(subject, NAME, in);
    }


    public ExistsIn(Collection<Object> subset, Collection<Object> superset)
    {
        super(subset, NAME, superset);
    }


    /*
     * @see com.renletro.utils.logic.GenericPredicate#evaluate()
     */
    @Override
    public Boolean evaluate() throws InvalidOperationException
    {
        boolean result = true;
        IsValue constraint = null;
        // A collection object is resolved and passed inside a one-element array. Any other object
        // goes to IsValue as it is, without being evaluated.
        if (getObject() instanceof Collection)
        {
            constraint = new IsValue(new Object[] { evalSuperSet() });
        }
        else
        {
            constraint = new IsValue(getObject());
        }

        // An empty subject collection leaves result true.
        Iterator<?> iter = evalSubSet().iterator();
        while (result && iter.hasNext())
        {
            result &= constraint.allow(iter.next());
        }
        return result;
    }


    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(32);
        Collection<?> superSet = toCollection(getObject());
        Collection<?> subSet = toCollection(getSubject());

        // Only a subject with more than one element gets parentheses, so 3 prints as "3 in (...)"
        // while a two-element list is bracketed. The superset is always bracketed, and both
        // operands are formatted unevaluated.
        if (subSet.size() > 1)
        {
            builder.append('(');
        }
        builder.append(CollectionFormatter.DEFAULT.format(subSet));
        if (subSet.size() > 1)
        {
            builder.append(')');
        }

        builder.append(' ').append(getName()).append(' ').append('(')
                .append(CollectionFormatter.DEFAULT.format(superSet)).append(')');
        return builder.toString();
    }


    public Collection<?> evalSubSet() throws InvalidOperationException
    {
        return toCollection(toOperand(getSubject()));
    }


    public Collection<?> evalSuperSet() throws InvalidOperationException
    {
        return toCollection(toOperand(getObject()));
    }
}
