package com.renletro.utils.logic;

import com.renletro.utils.text.Strings;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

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
public abstract class GenericPredicate implements Predicate
{
    /**
     * null means no operands have been set. getOperands reports that as an empty list.
     */
    protected Collection<Object> operands = null;
    /**
     * Never null: setKnowledgeBase replaces null with an empty list.
     */
    protected Collection<? extends Predicate> knowledge = Collections.emptyList();
    /**
     * TRUE or FALSE overrides inference. null means infer from the knowledge base.
     */
    protected Boolean assertion = null;
    /**
     * Returned only when neither the assertion nor inference gives a value. It may itself be null.
     */
    protected Boolean defaultResult = null;
    protected String name = "[unknown]";


    /*
     * @see com.renletro.utils.logic.Predicate#getKnowledgeBase()
     */
    @Override
    public Collection<? extends Predicate> getKnowledgeBase()
    {
        return this.knowledge;
    }


    /*
     * @see com.renletro.utils.logic.Predicate#setDefault(java.lang.Boolean)
     */
    @Override
    public Predicate setDefault(Boolean defaultValue)
    {
        this.defaultResult = defaultValue;
        return this;
    }


    /*
     * @see com.renletro.utils.logic.Predicate#setFalse()
     */
    @Override
    public Predicate setFalse()
    {
        this.assertion = Boolean.FALSE;
        return this;
    }


    /*
     * @see
     * com.renletro.utils.logic.Predicate#setKnowledgeBase(java.util.Collection)
     */
    @Override
    public Predicate setKnowledgeBase(Collection<? extends Predicate> assertions)
    {
        this.knowledge = assertions;
        if (null == this.knowledge)
        {
            this.knowledge = Collections.emptyList();
        }
        return this;
    }


    /*
     * @see com.renletro.utils.logic.Predicate#setTrue()
     */
    @Override
    public Predicate setTrue()
    {
        this.assertion = Boolean.TRUE;
        return this;
    }


    /*
     * @see com.renletro.utils.logic.Predicate#setUnknown()
     */
    @Override
    public Predicate setUnknown()
    {
        this.assertion = null;
        return this;
    }


    /*
     * @see com.renletro.utils.logic.Operation#getReturnType()
     */
    @Override
    public Class<?> getReturnType()
    {
        return Boolean.class;
    }


    /*
     * @see com.renletro.utils.logic.Operation#getName()
     */
    @Override
    public String getName()
    {
        return this.name;
    }


    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return toPrefixString();
    }


    /*
     * Formats the predicate as name (operand1, operand2, ...).
     */
    public String toPrefixString()
    {
        StringBuilder builder = new StringBuilder(64);
        // For example "and (a, b)". With no operands it prints "name ()".
        builder.append(getName()).append(" (");

        Iterator<Object> operands = getOperands().iterator();
        while (operands.hasNext())
        {
            builder.append(operands.next());
            if (operands.hasNext())
            {
                builder.append(',').append(' ');
            }
        }
        builder.append(')');
        return builder.toString();
    }


    /**
     * Formats the predicate as operand1 name operand2 ..., or just the name
     * when there are no operands.
     */
    public String toInfixString()
    {
        StringBuilder builder = new StringBuilder(64);
        // Operands a, b, c with name "and" give "a and b and c". A single operand prints without
        // the name.
        Iterator<Object> operands = getOperands().iterator();
        while (operands.hasNext())
        {
            builder.append(operands.next());
            if (operands.hasNext())
            {
                builder.append(' ').append(getName()).append(' ');
            }
        }
        // Falls back to the name only when nothing was appended.
        if (builder.length() == 0)
            builder.append(getName());
        return builder.toString();
    }


    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality ignores concrete class, assertion, default and knowledge. Any Predicate with
        // the same name and operands in the same order is equal, e.g. two GreaterThan(3, 2), but
        // not a LessThan(3, 2), whose name is "<".
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }

        if (obj instanceof Predicate)
        {
            Predicate p = (Predicate) obj;
            // If the names or operand counts differ, they are not equal.
            if (getName().equals(p.getName()) && p.getOperands().size() == getOperands().size())
            {
                Iterator<Object> local = getOperands().iterator();
                Iterator<?> unknown = p.getOperands().iterator();
                while (local.hasNext())
                {
                    // If ith element of this and ith element of p is not
                    // equal, the provided object is not equal to this object.
                    if (!local.next().equals(unknown.next()))
                    {
                        return false;
                    }
                }

                // All elements of p and this are equal, they are equal.
                return true;
            }
        }
        return false;
    }


    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // XOR ignores order, so (a, b) and (b, a) hash alike, and duplicates cancel: (x, x) hashes
        // as the name alone. This stays consistent with equals because equal predicates share a
        // name and operands.
        int hash = getName().hashCode();
        for (Object operand : getOperands())
        {
            hash ^= operand.hashCode();
        }
        return hash;
    }


    /*
     * @see com.renletro.utils.logic.Operation#evaluate()
     */
    @Override
    public Boolean evaluate() throws InvalidOperationException
    {
        // Order: the assertion, else inference, then the default. Since inferFrom returns FALSE
        // when nothing matches, the default is reached only when a matching entry evaluates to
        // null.
        Boolean result = null;
        if (null == this.assertion)
        {
            result = inferFrom(this.knowledge);
        }
        else
        {
            result = this.assertion;
        }

        if (null == result)
        {
            result = this.defaultResult;
        }
        return result;
    }


    /**
     * Evaluates the first predicate in the knowledge base that equals this one.
     * 
     * @param knowlege predicates to search.
     * @return the matching predicate's result, or false if none matches.
     */
    @Override
    public Boolean inferFrom(Collection<? extends Predicate> knowlege)
    {
        // Matching uses the entry's equals, i.e. same name and operands in the same order. Because
        // this method declares no checked exception, InvalidOperationException from the matched
        // entry propagates unchecked.
        for (Predicate predicate : knowlege)
        {
            if (predicate.equals(this))
            {
                return predicate.evaluate();
            }
        }
        return Boolean.FALSE;
    }


    /*
     * @see com.renletro.utils.logic.Operation#getOperands()
     */
    @Override
    public Collection<Object> getOperands()
    {
        if (null != this.operands)
            return this.operands;
        return Collections.emptyList();
    }


    /*
     * @see
     * com.renletro.utils.logic.Operation#setOperands(java.util.Collection)
     */
    @Override
    public Operation<Boolean> setOperands(Collection<Object> operands)
    {
        // Copies into an ArrayList so andOperand can extend it and the caller's collection is not
        // touched.
        this.operands = new ArrayList<>(operands);
        return this;
    }


    /*
     * @see
     * com.renletro.utils.logic.Operation#setOperands(java.lang.Object[])
     */
    @Override
    public Operation<Boolean> setOperands(final Object... operand)
    {
        // Copies into an ArrayList so andOperand can extend it and the caller's array is not
        // touched.
        this.operands = new ArrayList<>(Arrays.asList(operand));
        return this;
    }


    public GenericPredicate andOperand(Object add)
    {
        if (null == this.operands)
        {
            // The list is created on the first add.
            this.operands = new ArrayList<>();
        }
        this.operands.add(add);
        return this;
    }


    public GenericPredicate clearOperands()
    {
        this.operands = null;
        return this;
    }


    /**
     * Resolve an operand to boolean value. This requires a primitive or object
     * wrapper to be present. If the operand is an operation, the determination
     * of its boolean value is deferred to the operation. The result of the
     * operation is then resolved to a boolean value if possible.
     * <p>
     * For example, a logical operation that has a particular set of operands
     * like 3 < 5, will evaluate itself and then return "true".</p>
     * 
     * @param operand
     * @return boolean
     * @throws InvalidOperationException
     */
    protected Boolean toBoolean(Object operand) throws InvalidOperationException
    {
        // Operations are evaluated first. Then only a Boolean, or a String that
        // readAsStrictBoolean turns into a value, is accepted.
        operand = toOperand(operand);
        if (operand instanceof Boolean)
        {
            return (Boolean) operand;
        }
        if (operand instanceof String)
        {
            Boolean parsed = Strings.readAsStrictBoolean(operand.toString());
            if (null != parsed)
            {
                return parsed;
            }
        }
        // null is tested after the Boolean and String checks so it gets its own message.
        if (null == operand)
        {
            throw new InvalidOperationException("Cannot evaluate logical proposition with null operand!");
        }
        throw new InvalidOperationException(
                "Cannot evaluate logical proposition with operand that does not have a boolean value!");
    }


    /**
     * If the operand is another operation or predicate, evaluate it and return
     * its result. Otherwise, return the original operand.
     * 
     * @param operand
     * @return object evaluated from the operand
     * @throws InvalidOperationException
     */
    protected Object toOperand(Object operand) throws InvalidOperationException
    {
        Object output = operand;
        // Only one level is evaluated: a result that is itself an operation is returned
        // unevaluated.
        if (operand instanceof Operation)
        {
            Operation<?> op = (Operation<?>) operand;
            output = op.evaluate();
        }
        return output;
    }


    /**
     * Attempt to resolve the operation or predicate's operands into a sequence
     * collection for some kind of iteration.
     * 
     * @param operand
     * @return Collection of operands
     */
    protected Collection<?> toCollection(Object operand)
    {
        ArrayList<Object> wrapped = null;
        // Collections are returned as is. Arrays and iterables are copied into a new list, and
        // other objects become a one-element list. A null operand throws NullPointerException at
        // getClass.
        if (operand instanceof Collection<?>)
        {
            return (Collection<?>) operand;
        }

        if (operand.getClass().isArray())
        {
            int size = Array.getLength(operand);
            // Capacity is a third above the size, e.g. 9 elements reserve 12 slots.
            wrapped = new ArrayList<>(size + size / 3);

            for (int i = 0; i < size; i++)
            {
                wrapped.add(Array.get(operand, i));
            }
        }
        else
        {
            if (operand instanceof Iterable<?>)
            {
                wrapped = new ArrayList<>();
                Iterable<?> iter = (Iterable<?>) operand;
                for (Object o : iter)
                {
                    wrapped.add(o);
                }
            }
            else
            {
                wrapped = new ArrayList<>(2);
                wrapped.add(operand);
            }
        }

        return wrapped;
    }
}
