package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;

import java.util.Collection;

/**
 * No transformation is performed.
 *
 */
public class PassThroughTransformer implements Transformer {
	private static final long serialVersionUID = 1L;

	/**
	 * This is a shared instance. The constructor is protected, so callers reuse this instance or
	 * subclass.
	 */
	public static final PassThroughTransformer PASS_THROUGH = new PassThroughTransformer();
	public static final String NAME = "Do Nothing";

	protected PassThroughTransformer() {}

	@Override
	public void initialise(Iterable<Property<?>> properties) {}

	/**
	 * Returns an empty PropertySet as there are no properties
	 */
	@Override
	public PropertySet getProperties() {
		// A new empty set is returned on every call, so changes made by the caller are not kept.
		return new PropertySet();
	}

	/**
	 * Simply returns the input without any transformation
	 */
	@Override
	public Object transform(Object input) {
		return input;
	}

	@Override
	public Collection<?> transform(Collection<?> input) {
		return input;
	}

	@Override
	public String asAlgebra(String variableName) {
		// The algebra is just the variable name, which is null when null is passed in.
		return variableName;
	}

}
