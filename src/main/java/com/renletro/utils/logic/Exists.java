package com.renletro.utils.logic;

import com.renletro.utils.data.Table;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * The exists operation checks if an object exists or has a non-empty value
 * depending on the type of operand. For example, a table cell or row will test
 * if it has been populated.
 * 
 */
public class Exists extends UnaryPredicate
{
    private static final String NAME = "exists";


    public Exists()
    {
        super(NAME);
    }


    public Exists(Object operand)
    {
        super(NAME, operand);
    }


    /*
     * @see com.renletro.utils.logic.GenericPredicate#evaluate()
     */
    @Override
    public Boolean evaluate() throws InvalidOperationException
    {
        // A null subject is false without evaluation.
        if (null == getSubject())
        {
            return false;
        }
        // A cell or row goes to its typed overload below.
        Object operand = toOperand(getSubject());
        return operand instanceof Table.Cell ? evaluate((Table.Cell) operand)
                : operand instanceof Table.Row ? evaluate((Table.Row) operand) : evaluate(operand);
    }


    /*
     * Non-null and, for arrays, collections, tables and iterables, not empty.
     */
    public boolean evaluate(Object operand)
    {
        if (operand == null)
        {
            return false;
        }
        // Reflection covers arrays of any component type, primitives included.
        if (operand.getClass().isArray())
        {
            return Array.getLength(operand) > 0;
        }
        // Collections are tested before the generic Iterable branch, so isEmpty is used instead of
        // creating an iterator.
        if (operand instanceof Collection)
        {
            Collection<?> values = (Collection<?>) operand;
            return !values.isEmpty();
        }
        if (operand instanceof Table)
        {
            Table table = (Table) operand;
            return !table.isEmpty();
        }
        if (operand instanceof Iterable)
        {
            Iterator<?> i = ((Iterable<?>) operand).iterator();
            // Asks only whether a first element exists. Any other non-null object exists.
            return i.hasNext();
        }
        return true;
    }


    /*
     * A cell exists when it holds data.
     */
    public boolean evaluate(Table.Cell value)
    {
        return null != value.getData();
    }


    /*
     * A row exists when it is not empty.
     */
    public boolean evaluate(Table.Row value)
    {
        return !value.isEmpty();
    }


    /*
     * A table exists when it is not empty.
     */
    public boolean evaluate(Table value)
    {
        return !value.isEmpty();
    }


    /*
     * A collection exists when it is not empty.
     */
    public boolean evaluate(Collection<?> value)
    {
        return !value.isEmpty();
    }
}
