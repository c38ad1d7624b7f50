package com.renletro.utils.data.transform;

import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;

import java.io.Serializable;
import java.util.Collection;

/**
 * Transformer to read and transform data.
 *
 */
public interface Transformer extends HasProperties, Serializable
{

	/**
	 * Performs the expected stream manipulation on the input data and
	 * returns the result. Note that filtering may also be included with
	 * such transformations.
	 * @param input Object to be transformed. Unless the transformer
	 * explicitly supports collection data types it may not handle these
	 * collections. Users may need to separate-out collections to specific
	 * <code>Transformer</code> elements if problems occur.
	 * @return The transformed output, which may be the input value or null if
	 * the transformation was understood but produced no return value.
	 * @exception RenletroRuntimeException if the transformation does not
	 * succeed. Some valid transformations may produce no useful
	 * output. In such cases it is considered correct and proper to return null.
	 */
	Object transform(Object input);

	/**
	 * Transforms an entire collection.
	 * <p>See {@link #transform(Object)} for more details.
	 */
	Collection<?> transform(Collection<?> input);

	/**
	 * Initialises the Transformer with values defined in a properties
	 * file.
	 */
	void initialise(Iterable<Property<?>> properties);

	/**
	 * Returns a string formatted as an appropriate algebra math function
	 * call to the transformer.
	 */
	String asAlgebra(String variableName);

}
