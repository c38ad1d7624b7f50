package com.renletro.utils.logic;

import java.util.Collection;

/**
 * 
 *         A Predicate represents a logical operation that can be ternary: true,
 *         false, or unknown. A predicate differs from a logical operation
 *         because the operands are provided at runtime and the operation still
 *         produces evaluable results, rather than renaming an object.
 */
public interface Predicate extends Operation<Boolean>
{
    /**
     * Defines one or more validations as constraints of the predicate or
     * assertions of fact that the knowledge base is evidence of. This includes
     * using symbolic or real values as assertions of the operation in the
     * queries.
     * 
     * @param assertions
     * @return Predicate with the set knowledge base.
     */
    public Predicate setKnowledgeBase(Collection<? extends Predicate> assertions);


    /**
     * Gets one or more validations as constraints of the predicate or
     * assertions of fact that the knowledge base is evidence of. This includes
     * using symbolic or real values as assertions of the operation in the
     * queries.
     * 
     * @return Collection of Predicate
     */
    public Collection<? extends Predicate> getKnowledgeBase();


    /**
     * Sets the evaluation value to false, skipping the knowledge base.
     * 
     * @return Predicate
     */
    public Predicate setFalse();


    /**
     * Sets the evaluation value to true, skipping the knowledge base.
     * 
     * @return Predicate.
     */
    public Predicate setTrue();


    /**
     * Clears the evaluation value so the knowledge base is used.
     * 
     * @return Predicate
     */
    public Predicate setUnknown();


    /**
     * Sets the value that is returned when all other tests fail.
     * 
     * @param defaultValue the default value to use.
     * @return Predicate
     */
    public Predicate setDefault(Boolean defaultValue);


    /**
     * Uses the knowledge base to infer the truth value of the predicate.
     * 
     * @param knowlege
     * @return the inferred truth value.
     */
    public Boolean inferFrom(Collection<? extends Predicate> knowlege);

}
