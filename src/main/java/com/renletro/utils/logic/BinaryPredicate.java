package com.renletro.utils.logic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * 
 *         Predicates functioning as restrictions or questions (e.g. is this a
 *         prime number, without operands) as well as boolean operations as part
 *         of logical sets of operands. This generic predicate follows a
 *         predicate logic / functional form, e.g. name(operand1 [, operandN]).
 *         <p>
 *         A boolean result is contained in a name for a set of arguments, e.g.
 *         IsEven(2) is true and IsDivisBleby(4,3) is false.
 */
public abstract class BinaryPredicate extends GenericPredicate
{
    /**
     * subject is the left operand and object the right. operands is a cache of the two, rebuilt on
     * demand.
     */
    protected Object subject;
    protected Object object;


    public BinaryPredicate()
    {
        super();
    }


    public BinaryPredicate(String name)
    {
        this();
        this.name = name;
    }


    public BinaryPredicate(Object subject, String name, Object object)
    {
        this(name);
        setSubject(subject);
        setObject(object);
    }


    /*
     * @see
     * com.renletro.utils.logic.GenericPredicate#setOperands(java.lang.Object[])
     */
    @Override
    public Operation<Boolean> setOperands(Object... operand)
    {
        // Elements past the second are ignored. A null or empty array leaves both slots cleared.
        clearOperands();
        if (null != operand)
        {
            if (operand.length >= 1)
            {
                setSubject(operand[0]);
            }
            if (operand.length >= 2)
            {
                setObject(operand[1]);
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
        // Each element fills the next empty slot, and the loop stops after the second element. For
        // example, [null, a, b] leaves subject a with no object, and b is ignored.
        clearOperands();
        int index = 0;
        for (Object operand : operands)
        {
            andOperand(operand);
            if (index == 1)
            {
                break;
            }

            index++;
        }
        return this;
    }


    /*
     * @see
     * com.renletro.utils.logic.GenericPredicate#andOperand(java.lang.Object)
     */
    @Override
    public GenericPredicate andOperand(final Object add)
    {
        // Fills the first empty slot. When both slots are already set, the value is dropped.
        if (null == getSubject())
        {
            setSubject(add);
        }
        else
        {
            if (null == getObject())
            {
                setObject(add);
            }
        }
        // Drops the cache even when no slot was assigned, so getOperands rebuilds it from the
        // fields.
        this.operands = null;
        return this;
    }


    public Object getSubject()
    {
        return this.subject;
    }


    public GenericPredicate setSubject(Object subject)
    {
        this.subject = subject;
        this.operands = null;
        return this;
    }


    public Object getObject()
    {
        return this.object;
    }


    public GenericPredicate setObject(Object object)
    {
        this.object = object;
        this.operands = null;
        return this;
    }


    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return toInfixString();
    }


    /*
     * @see com.renletro.utils.logic.GenericPredicate#toInfixString()
     */
    @Override
    public String toInfixString()
    {
        StringBuilder builder = new StringBuilder(64);
        // Missing operands print as placeholders, e.g. "?subject = 3".
        builder.append(getSubject() == null ? "?subject" : getSubject());
        builder.append(' ').append(getName()).append(' ');
        builder.append(getObject() == null ? "?object" : getObject());
        return builder.toString();
    }


    /**
     * Direction aware collection containing the operand(s).
     * 
     * @return Collection containing the ordered operands.
     */
    @Override
    public Collection<Object> getOperands()
    {
        // Stays empty until both operands are set, so equals and hashCode treat a half-filled
        // predicate as having no operands.
        if (null == subject || null == object)
        {
            return Collections.emptyList();
        }
        if (null == this.operands)
        {
            // The cache holds subject then object. The setters null it so a stale order is never
            // returned.
            this.operands = new ArrayList<>(3);
            this.operands.add(this.subject);
            this.operands.add(this.object);
        }
        return this.operands;
    }


    /*
     * @see com.renletro.utils.logic.GenericPredicate#clearOperands()
     */
    @Override
    public GenericPredicate clearOperands()
    {
        this.object = null;
        this.subject = null;
        this.operands = null;
        return this;
    }
}
