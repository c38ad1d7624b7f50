package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.net.Subnet;
import com.renletro.utils.text.Strings;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Transforms values into {@link Subnet} instances. Values that are not
 * recognised as subnets become null.
 */
public class ToSubnetTransformer implements Transformer
{

	private static final long serialVersionUID = 1L;

	/** Friendly name for this transformer. */
	public static final String NAME = "Subnet";

	/**
	 * Boolean option ("true" or "false") read into the enabled flag.
	 * <p>Implementation property: {@value #OPTION_FORMAT}<br/>
	 * Default value: "true"
	 */
	public static final String OPTION_FORMAT = "to.subnet";

	/** Algebraic name for the algorithm. */
	public static final String ALGEBRA_NAME = "subnet";

	/**
	 * Enabled flag, set from {@link #OPTION_FORMAT}.
	 */
	private boolean enabled = true;
	private PropertySet properties = new PropertySet();

	/**
	 * Clears the enabled flag if {@link #OPTION_FORMAT} does not read as true.
	 */
	@Override
	public void initialise(Iterable<Property<?>> properties)
	{
		Property<?> override = PropertySet.get(properties, OPTION_FORMAT);
		if (null!=override)
		{
			// The flag is only ever cleared here. A later "true" does not re-enable it; only
			// setEnabled does.
			if (!Strings.readAsBoolean(override.getStringValue()))
			{
				enabled = false;
			}
		};
	}

	/**
	 * Returns the enabled flag.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Sets the enabled flag.
	 */
	public void setEnabled(boolean allow)
	{
		this.enabled = allow;
	}

	@Override
	public Object transform(Object input)
	{
		if ((null == input) || !enabled)
		{
			return input;
		};
		// Existing Subnet values are returned as the same instance.
		if (input instanceof Subnet)
		{
			return input;
		};
		// Anything whose text Subnet.isSubnet does not recognise becomes null.
		if (Subnet.isSubnet(input.toString()))
		{
			return new Subnet(input.toString());
		};
		return null;
	}

	@Override
	public Collection<?> transform(Collection<?> input)
	{

		// Null or empty input is returned as the same object. Otherwise null results keep their
		// positions.
		if (null == input || input.isEmpty())
		{
			return input;
		};

		ArrayList<Object> transformed = new ArrayList<Object>(input.size() + input.size() / 3);
		for (Object object : input)
		{
			transformed.add(transform(object));
		}

		return transformed;

	}

	@Override
	public String toString()
	{
		return asAlgebra(null);
	}

	@Override
	public String asAlgebra(String variableName)
	{
		StringBuilder output = new StringBuilder(24);
		output.append(ALGEBRA_NAME).append("(").append(
			(null == variableName) ? '?' : variableName).append(")");
		return output.toString();
	}

	/**
	 * All simple property objects.
	 */
	@Override
	public PropertySet getProperties()
	{
		return properties;
	}

}
