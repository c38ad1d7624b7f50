package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.XMLBlock;
import com.renletro.utils.text.CollectionFormatter;
import com.renletro.utils.xml.ToXML;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pipeline Transformer component that can navigate through a set of one or more
 * XPATH statements to locate elements of interest.
 */
public class XpathTransformer implements Transformer
{

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(XpathTransformer.class);

	// The name used to describe this Transformer in an XML file.
	public static final String XML_NAME = "xpath";
	public static final String ALGEBRA_NAME = "xpath";
	public static final String NAME = "XPath Selector";
	private PropertySet properties = new PropertySet();

	/**
	 * Null after the no-argument constructor. transform(XMLBlock), equals and hashCode need
	 * statements set first.
	 */
	private Collection<String> xpathStatements;

	/**
	 * Constructs an instance that uses multiple XPATH statements.
	 * @see #transform(XMLBlock)
	 */
	public XpathTransformer(String... xpath)
	{
		// Arrays.asList gives a fixed-size list backed by the argument array.
		this(Arrays.asList(xpath));
	}

	/**
	 * Constructs an instance with one or more parsable XPATH statements.
	 * @see #transform(XMLBlock)
	 */
	public XpathTransformer(Collection<String> values)
	{
		// The collection is kept, not copied, so later changes by the caller change the statements
		// used.
		this.xpathStatements = values;
	}

	/**
	 * Presupposes an XPATH statement will be provided.
	 */
	public XpathTransformer()
	{
	}

	/**
	 * If provided with an XML-compliant object returns the results matching the
	 * XPATH expression(s) loaded into this instance: an empty string for no match,
	 * the single result for one match, otherwise the list of results.
	 */
	@Override
	public Object transform(Object input)
	{
		if (input instanceof ToXML)
		{
			List<String> output = null;
			if (input instanceof XMLBlock)
			{
				output = transform((XMLBlock)input);
			}
			else
			{
				output = transform(new XMLBlock( ((ToXML)input).toXML() ));
			}

			// Results collapse: no match gives "", one match gives the single string, and more
			// give the whole list.
			if (output.isEmpty())
			{
				return "";
			}
			else if ( 1== output.size() )
			{
				return output.get(0);
			}
			return output;
		}
		else if (input instanceof Collection)
		{
			return transform((Collection<?>)input);
		}

		// Any other type, including null, is returned unchanged.
		if (logger.isDebugEnabled())
		{
			logger.debug("XpathTransformer is ignoring unexpected data type: " + input);
		}
		return input;

	}

	/**
	 * Transforms each member of the input collection.
	 */
	@Override
	public Collection<?> transform(Collection<?> input)
	{
		if (null == input || input.isEmpty())
		{
			return input;
		};

		ArrayList<Object> transformed = new ArrayList<Object>(input.size() + input.size() / 3);
		for(Object object : input)
		{
			transformed.add(transform(object));
		}
		return transformed;

	}

	/**
	 * Runs each stored XPath expression against the block and returns all
	 * matches combined.
	 */
	public List<String> transform(XMLBlock block)
	{

		if (logger.isDebugEnabled())
		{
			logger.debug("Executing XPATH transform: " + xpathStatements);
		}

		// The shared empty list is immutable and is replaced by an ArrayList only on the first
		// match, so callers must not add to an empty result.
		List<String> result = Collections.emptyList();
		List<String> eval = null;
		for (String statement : xpathStatements)
		{
			// Matches are appended in statement order, and duplicates across statements are kept.
			eval = block.runFilter(statement.toString());
			if (!eval.isEmpty())
			{
				if (result.isEmpty())
				{
					result = new ArrayList<String>();
				}
				result.addAll(eval);
			}
		}

		return result;

	}

	/**
	 * Confirms whether or not two instances of this class are considered
	 * identical:
	 * <ul>
	 * <li>If the other object is not an instance of this object then
	 * they are not considered identical.</li>
	 * <li>The XPaths that require execution are tested. Both objects
	 * must use identical statements in order to be considered equal.
	 * Some related statements might generate identical results but these
	 * are considered to be different.</li>
	 * </ul>
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (null == obj)
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}
		if (obj instanceof XpathTransformer)
		{
			XpathTransformer tmp = (XpathTransformer) obj;
			// Order is ignored. The sizes must match, and every statement must appear in the other
			// instance the same number of times.
			if (xpathStatements.size() == tmp.xpathStatements.size())
			{
				List<String> remaining = new ArrayList<String>(tmp.xpathStatements);
				for (String statement : xpathStatements)
				{
					if (!remaining.remove(statement))
					{
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		int hash = 37;
		for (String statement : xpathStatements)
		{
			// Addition keeps the hash independent of order, matching equals.
			hash += statement.hashCode();
		}
		return hash;
	}

	/** Returns all XPATH statements formatted by the default collection formatter. */
	public String getXpath()
	{
		return CollectionFormatter.DEFAULT.format(xpathStatements);
	}

	/**
	 * Sets the XPath statements used by the transformer. This will discard
	 * any existing statements.
	 */
	public XpathTransformer setXpath(String... xpath)
	{
		this.xpathStatements = Arrays.asList(xpath);
		return this;
	}

	@Override
	public String toString()
	{
		return asAlgebra(null);
	}

	@Override
	public void initialise(Iterable<Property<?>> properties)
	{
		// Properties are only stored; they do not set the XPath statements.
		this.properties.addAll(properties);
	}

	/** All simple property objects. */
	@Override
	public PropertySet getProperties()
	{
		return properties;
	}

	@Override
	public String asAlgebra(String variableName)
	{
		StringBuilder output = new StringBuilder(24);
		output.append(ALGEBRA_NAME).append("(").append(
			(null == variableName) ? '?' : variableName).append(", ")
					.append("'").append(CollectionFormatter.DEFAULT.format(xpathStatements) + "')");
		return output.toString();
	}

}
