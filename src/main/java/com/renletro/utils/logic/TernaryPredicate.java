/*
 * Holds exactly three positional operands in the fields first, second and third, and presents them
 * through the operands collection inherited from GenericPredicate. That list is built lazily by
 * getOperands and dropped by every setter, andOperand and clearOperands, so it reflects the
 * current fields. Since equals, hashCode and the string forms read getOperands, an instance with
 * any null slot behaves as if it had no operands.
 */
package com.renletro.utils.logic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class TernaryPredicate extends GenericPredicate
{
    protected Object first;
    protected Object second;
    protected Object third;


    /**
     * Leaves all three slots null until setters or setOperands fill them.
     */
    protected TernaryPredicate(String name)
    {
        this.name = name;
    }


    public TernaryPredicate(String name, Object first, Object second, Object third)
    {
        this.name = name;
        this.first = first;
        this.second = second;
        this.third = third;
    }


    /*
     * @see
     * com.renletro.utils.logic.GenericPredicate#setOperands(java.lang.Object[])
     */
    @Override
    public Operation<Boolean> setOperands(Object... operand)
    {
        // Values fill slots by position, nulls included. Elements past the third are ignored, and
        // a null array leaves every slot empty.
        clearOperands();
        if (null != operand)
        {
            if (operand.length >= 1)
            {
                setFirst(operand[0]);
            }
            if (operand.length >= 2)
            {
                setSecond(operand[1]);
            }
            if (operand.length >= 3)
            {
                setThird(operand[2]);
            }
        }
        return this;
    }


    /*
     * @see
     * com.renletro.utils.logic.GenericPredicate#setOperands(java.util.Collection)
     */
    @Override
    public GenericPredicate setOperands(Collection<Object> operands)
    {
        clearOperands();
        int index = 0;
        for (Object operand : operands)
        {
            // andOperand fills the first null slot, so a null element claims no slot but still
            // counts toward the limit. For example, (null, a, b, c) ends with first a, second b
            // and third empty.
            andOperand(operand);
            if (index == 2)
            {
                break;
            }
            index++;
        }
        return this;
    }


    /*
     * @see com.renletro.utils.logic.GenericPredicate#andOperand(java.lang.Object)
     */
    @Override
    public GenericPredicate andOperand(final Object add)
    {
        if (null == getFirst())
        {
            this.first = add;
        }
        else if (null == getSecond())
        {
            this.second = add;
        }
        else if (null == getThird())
        {
            this.third = add;
        }
        // Once all three slots are filled, further values are dropped, but the cache is still
        // cleared.
        this.operands = null;
        return this;
    }


    /**
     * @return the first operand
     */
    public Object getFirst()
    {
        return this.first;
    }


    /**
     * @param operand the operand to set
     */
    public GenericPredicate setFirst(Object operand)
    {
        this.first = operand;
        this.operands = null;
        return this;
    }


    /**
     * @return the second operand
     */
    public Object getSecond()
    {
        return this.second;
    }


    /**
     * @param operand the object to set
     */
    public GenericPredicate setSecond(Object operand)
    {
        this.second = operand;
        this.operands = null;
        return this;
    }


    /**
     * @return the third operand
     */
    public Object getThird()
    {
        return this.third;
    }


    /**
     * @param operand the object to set
     */
    public GenericPredicate setThird(Object operand)
    {
        this.third = operand;
        this.operands = null;
        return this;
    }


    /*
     * Empty unless all three operands are set.
     */
    @Override
    public Collection<Object> getOperands()
    {
        // Any missing slot yields an empty, immutable list rather than a partial one.
        if (null == first || null == second || null == third)
        {
            return Collections.emptyList();
        }

        // Built once with capacity four and reused until a setter or clearOperands drops it.
        if (null == this.operands)
        {
            this.operands = new ArrayList<>(4);
            this.operands.add(first);
            this.operands.add(second);
            this.operands.add(third);
        }
        return this.operands;
    }


    /*
     * @see com.renletro.utils.logic.GenericPredicate#clearOperands()
     */
    @Override
    public GenericPredicate clearOperands()
    {
        this.first = null;
        this.second = null;
        this.third = null;
        this.operands = null;
        return this;
    }
}
