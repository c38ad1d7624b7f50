package com.renletro.utils.logic;

import java.util.Collection;

/**
 * 
 *         An operation represents a logical or arithmetic operation that
 *         produces a result of the defined type used in the declaration.
 *         <p>
 *         The <code>evaluate</code> method returns an evaluated result of data
 *         Type R if the operation is performed on the set of operands defined
 *         at runtime.
 *         </p>
 */
public interface Operation<R>
{
    /**
     * Retrieves the list of operands in the current operation.
     * 
     * @return a Collection<Object> with all operand values in it.
     */
    public Collection<Object> getOperands();


    /**
     * Assigns all operands to be used in the operation at once, using a
     * Collection of Objects.
     * 
     * @param operands is a Collection of Objects to be assigned as operands.
     * @return Operation<R>
     */
    public Operation<R> setOperands(Collection<Object> operands);


    /**
     * Assigns all operands to be used in the operation at once, using several
     * independent Objects. The new operands replace the original set.
     * 
     * @param operand is a list of Objects to assign to this operation as
     *            operands.
     * @return Operation<R>
     */
    public Operation<R> setOperands(final Object... operand);


    /**
     * Evaluates an ordered set of operands based on their position or by the
     * key. The context of the operation determines how it is evaluated.
     * 
     * @return the value of Type R based on the nature of the operation.
     * @throws InvalidOperationException
     */
    public R evaluate() throws InvalidOperationException;


    /**
     * Gets the preferred name of the operation.
     * 
     * @return a String with the operation's name or signature.
     */
    public String getName();


    /**
     * Gets the return type of the operation. This should be used to when
     * composing dynamic or anonymous operations.
     * 
     * @return Class
     */
    public Class<?> getReturnType();
}
