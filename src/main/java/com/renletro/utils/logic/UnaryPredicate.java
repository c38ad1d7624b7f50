/*
 * Holds a single subject operand for a named predicate and presents it as a one-element operand
 * collection. Each method that changes the subject also drops the cached operands list, and
 * getOperands rebuilds that list from the subject on its next call, so the list never goes stale.
 */
package com.renletro.utils.logic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * UnaryPredicate is a conditional expression that has a subject operand to
 * apply a predicate to.
 */
public class UnaryPredicate
        extends GenericPredicate {

    /**
     * The only operand; null means the predicate has no operands at all.
     */
    protected Object subject;

    public UnaryPredicate( String name ) {
        super();
        this.name = name;
    }

    public UnaryPredicate( String name, Object operand ) {
        this( name );
        this.subject = operand;
    }

    /**
     * @see com.renletro.utils.logic.Operation#setOperands(java.lang.Object[])
     */
    @Override
    public Operation<Boolean> setOperands( Object ... operand ) {
        // Clearing first means a null or empty array leaves no subject instead of the old one;
        // elements after the first are ignored, so setOperands(a, b) keeps only a.
        this.clearOperands();
        if ( (null != operand) && (operand.length >= 1) ) {
            this.setSubject( operand[0] );
        }
        return this;
    }

    /**
     *
     * @see com.renletro.utils.logic.Operation#setOperands(java.util.Collection)
     */
    @Override
    public GenericPredicate setOperands( Collection<Object> operands ) {
        // Unlike the varargs form this does not clear first, and andOperand only fills an empty
        // subject, so an existing subject wins over the collection's first element.
        Iterator<Object> iterator = operands.iterator();
        if (iterator.hasNext()) {
            Object operand = iterator.next();
            this.andOperand( operand );
        }
        return this;
    }

    /**
     *
     * @see com.renletro.utils.logic.GenericPredicate#andOperand(java.lang.Object)
     */
    @Override
    public GenericPredicate andOperand( Object add ) {
        if (null == this.getSubject()) {
            this.subject = add;
        }
        this.operands = null;
        return this;
    }

    public Object getSubject() {
        return subject;
    }

    public GenericPredicate setSubject( Object subject ) {
        this.subject = subject;
        operands = null;
        return this;
    }

    /**
     * @see com.renletro.utils.logic.GenericPredicate#getOperands()
     */
    @Override
    public Collection<Object> getOperands() {
        // A null subject yields the shared immutable empty list rather than a list holding null.
        if ( null == this.subject ) {
            return Collections.emptyList();
        }
        if ( null == this.operands ) {
            // Built lazily and reused until a setter or clearOperands nulls it.
            operands = new ArrayList<Object>(3);
            operands.add( this.subject );
        }
        return operands;
    }

    /**
     *
     * @see com.renletro.utils.logic.GenericPredicate#clearOperands()
     */
    @Override
    public GenericPredicate clearOperands() {
        subject = null;
        operands = null;
        return this;
    }
}
