package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.io.ArraySerialiser;
import com.renletro.utils.io.DecimalSerialiser;
import com.renletro.utils.text.Strings;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * <p>Attempts to translate input data to refer to a percentage.
 * With a lower limit of 1 and an upper limit of 100.00001 a minimum
 * decimal input of 0.01 will be read as a percentage and transformed
 * to 1%.
 * <p>Output will be limited to a set number of decimal places. Unless
 * the {@link #OPTION_TRUNCATE} is used, values that are 100, or 0 (or
 * smaller than 0.01% if 2 decimal places are used) will be displayed as
 * "100.0%", "0.0%", "0.00%" etc.
 *
 */
public class ToPercentageTransformer implements Transformer
{

	/** Standard logger. */
	private static final Logger logger = LogManager
			.getLogger(ToPercentageTransformer.class);

	/* Defining constants. */
	private static final long serialVersionUID = 1L;

	/**
		Sets the minimum value that the algorithm will try and interpret as a decimal percentage. If numbers
		occur below this value and do not have a percentage symbol already, they will be multiplied by 100 to get
		the expected result.
		<p>Default value: {@value #DEFAULT_MIN}.
		<p>Implementation property: {@value #OPTION_MIN}.
	*/
	public static final String OPTION_MIN = "%.min";

	/**
		Sets the maximum value that the algorithm will try and interpret as a decimal percentage. Numbers
		below the value higher than the minimum will not be multiplied by 100 but will have a percentage
		symbol added. Results that are higher than the this maximum will be divided by 100 for the percentage
		to be correctly displayed.
		<p>Default value: {@value #DEFAULT_MAX}.
		<p>Implementation property: {@value #OPTION_MAX}.
	*/
	public static final String OPTION_MAX = "%.max";

	/**
		Sets the number of decimal places that will be used when formatting a percentage value.
		<p>Default value: {@value #DEFAULT_DECIMALS}.
		<p>Implementation property: {@value #OPTION_DECIMALS}.
	*/
	public static final String OPTION_DECIMALS = "%.decimals";

	/**
		Sets the <strong>minimum</strong> number of decimal places that will be used when formatting a percentage value.
		<p>This number is interpreted as the <em>maximum</em> number of zeros that will be used to pad numbers after the
		decimal place. So, in order to display 0.1% as "0.1%" we use a minimum of one decimal place. If that minimum is
		set to {@code 3}, then the previous example will be displayed as "0.100%".
		<p>Default value: {@value #DEFAULT_FIXED_DECIMALS}.
		<p>Implementation property: {@value #OPTION_FIXED_DECIMALS}.
	*/
	public static final String OPTION_FIXED_DECIMALS = "%.fixed.decimals";

	/**
	 * Indicates whether or not to include the percentage symbol in formatted values.
	 */
	public static final String OPTION_USE_SIGN = "%.use.sign";

	/**
		Indicates how to deal with rounding in the decimals. By default we will round to
		even (i.e. look at the final number to decide how to round - even number => round down,
		odd number => round up.
		<p>Implementation property: {@value #OPTION_ROUNDING}.
	*/
	public static final String OPTION_ROUNDING = "%.rounding";

	/**
		If true, we will truncate the decimal places for 0.00% or 100.0% numbers
		as integer zero or one hundred respectively. Otherwise the number is shown as
		"0.00%" or "100.0%" for the two-decimal place example given.
		<p>Implementation property: {@value #OPTION_TRUNCATE}.
	*/
	public static final String OPTION_TRUNCATE = "%.truncate";

	/** Format property used to change the formatting behaviour. */
	public static final String OPTION_FORMAT = "to.percent";

	/** Algebraic name for the algorithm. */
	public static final String ALGEBRA_NAME = "toPercent";

	/**
	 * Defaults. createDefaults and getParameterString rely on these to decide which positional
	 * slots can be left empty.
	 */
	private static final int DEFAULT_DECIMALS = 0;
	private static final int DEFAULT_FIXED_DECIMALS = 0;
	private static final RoundingMode DEFAULT_ROUNDING = RoundingMode.HALF_EVEN;
	private static final boolean DEFAULT_TRUNCATE = false;
	private static final boolean DEFAULT_SIGN = true;
	/**
	 * Values at or below this (default 1) are multiplied by 100, so 1 itself reads as a fraction
	 * and shows as 100%.
	 */
	private static final double DEFAULT_MIN = 1;
	/**
	 * Values above this are divided by 100, so 250 shows as 2.5% while 100 stays 100%.
	 */
	private static final double DEFAULT_MAX = 100.00001;

	/**
	 * Returns a version of the transformer using the provided features.
	 */
	public static ToPercentageTransformer fromString(String... params)
	{

		// No parameters gives an instance with every default.
		if (null == params || 0 == params.length)
		{
			return new ToPercentageTransformer();
		};

		// A single parameter may hold the whole serialised argument list.
		if (1 == params.length)
		{
			// A single entry is parsed as a serialised list. If it parses to nothing, the original
			// one-element array is used positionally.
			params = parseArguments(params);
		}

		// Slots are positional in createDefaults order. A null or empty entry keeps the default,
		// and entries past the seventh are ignored.
		String[] options = createDefaults();
		for (int i = 0; i < options.length && i < params.length; i++)
		{
			if (null != params[i] && 0 != params[i].toString().length())
			{
				options[i] = params[i].toString();
			}
		}
		return new ToPercentageTransformer(options);

	}

	/**
	 * Takes a string array that should really contain a quoted array of
	 * arguments and parses them out.
	 */
	private static String[] parseArguments(String[] params)
	{

		String serialised = params[0];
		if (null == serialised || 0 == serialised.length())
		{
			return params;
		}

		// Arguments wrapped in brackets use them as the escape characters.
		ArraySerialiser parser = new ArraySerialiser();
		// A leading "(" means the list is written like "(2,1)", so the brackets act as the escape
		// characters.
		if ('(' == serialised.charAt(0))
		{
			parser.setEscape("(", ")");
		}

		Object[] values = (Object[]) parser.fromString(serialised);
		if (0 == values.length)
		{
			return params;
		}
		String[] copy = new String[values.length];
		for (int i = 0; i < copy.length; i++)
		{
			copy[i] = (null!=values[i]) ? values[i].toString() : null;
		}

		return copy;
	}

	/**
	 * Returns the default order and values for the formatted parameters.
	 */
	private static String[] createDefaults()
	{
		// This order is shared by fromString, the String[] constructor and getParameterString:
		// decimals, fixed decimals, rounding, truncate, sign, min, max.
		return new String[]
		{
				Integer.toString(DEFAULT_DECIMALS),
				Integer.toString(DEFAULT_FIXED_DECIMALS),
				DEFAULT_ROUNDING.name(),
				Boolean.toString(DEFAULT_TRUNCATE),
				Boolean.toString(DEFAULT_SIGN),
				Double.toString(DEFAULT_MIN),
				Double.toString(DEFAULT_MAX)
		};
	}

	private int decimals = DEFAULT_DECIMALS;
	private int fixedDecimals = DEFAULT_FIXED_DECIMALS;
	private boolean includeSign = DEFAULT_SIGN;
	private double min = DEFAULT_MIN;
	private double max = DEFAULT_MAX;
	private RoundingMode rounding = DEFAULT_ROUNDING;
	private boolean truncate = DEFAULT_TRUNCATE;
	private DecimalSerialiser formatter = null;

	/** Constructs a zero-decimal percentage transformer. */
	public ToPercentageTransformer()
	{
	}

	public ToPercentageTransformer(Iterable<Property<?>> properties)
	{
		initialise(properties);
	}

	private ToPercentageTransformer(String[] options)
	{

		// Unreadable numbers throw NumberFormatException, and an unknown rounding name throws
		// IllegalArgumentException.
		decimals = Integer.valueOf(options[0]);
		fixedDecimals = Integer.valueOf(options[1]);
		rounding = RoundingMode.valueOf(options[2]);
		truncate = Strings.readAsBoolean(options[3]);
		includeSign = Strings.readAsBoolean(options[4]);
		min = Double.valueOf(options[5]);
		max = Double.valueOf(options[6]);

	}

	@Override
	public String asAlgebra(String variableName)
	{
		StringBuilder output = new StringBuilder(8);
		// The variable name is not used. The output is the parameter string in brackets, which
		// fromString can read back.
		output.append(ALGEBRA_NAME).append("(").append(getParameterString()).append(")");
		return output.toString();
	}

	/**
	 * Returns only the parameters that are used to set the internal values (and
	 * reproduce the internal state) of the algorithm. This doesn't include the
	 * "(" and ")" start/end escape characters and returns the parameters as a
	 * string separated by single commas (no spaces).
	 */
	public String getParameterString()
	{

		StringBuilder output = new StringBuilder(24);
		// Default values are omitted, but each later value writes enough commas to keep its slot,
		// so fromString reads it back positionally. Decimals 2 with HALF_UP rounding gives
		// "2,,HALF_UP".
		if (0 != decimals)
		{
			output.append(decimals);
		}
		if (0 != fixedDecimals)
		{
			output.append(',').append(fixedDecimals);
		}
		if (DEFAULT_ROUNDING != rounding)
		{
			// Fixed decimals were not written, so an extra comma leaves that slot empty.
			if (0 == fixedDecimals)
			{
				output.append(',');
			}
			output.append(',').append(rounding.name());
		}
		if (truncate)
		{
			// Fills the empty rounding slot, and also the fixed decimals slot when that was
			// skipped.
			if (DEFAULT_ROUNDING == rounding)
			{
				output.append(',');
				if (0 == fixedDecimals)
				{
					output.append(',');
				}
			}
			output.append(',').append(truncate);
		}
		// The sign is written only when it is off, the one non-default value for that slot.
		if (!includeSign)
		{
			if (!truncate)
			{
				output.append(',');
				if (DEFAULT_ROUNDING == rounding)
				{
					output.append(',');
					if (0 == fixedDecimals)
					{
						output.append(',');
					}
				}
			}
			output.append(',').append(includeSign);
		}
		if (DEFAULT_MIN != min)
		{
			if (includeSign)
			{
				output.append(',');
				if (!truncate)
				{
					output.append(',');
					if (DEFAULT_ROUNDING == rounding)
					{
						output.append(',');
						if (0 == fixedDecimals)
						{
							output.append(',');
						}
					}
				}
			}
			output.append(',').append(new DecimalSerialiser("#.#######").toString(min));
		}
		if (DEFAULT_MAX != max)
		{
			// The gaps up to the max slot need filling here only when min was not written.
			if (DEFAULT_MIN == min)
			{
				output.append(',');
				if (includeSign)
				{
					output.append(',');
					if (!truncate)
					{
						output.append(',');
						if (DEFAULT_ROUNDING == rounding)
						{
							output.append(',');
							if (0 == fixedDecimals)
							{
								output.append(',');
							}
						}
					}
				}
			}
			output.append(',').append(new DecimalSerialiser("#.#######").toString(max));
		}

		return output.toString();

	}

	@Override
	public String toString()
	{
		StringBuilder output = new StringBuilder(32);
		output.append(OPTION_FORMAT).append("=\"").append(getParameterString()).append("\"");
		return output.toString();
	}

	/**
	 * Reads in property values from a property set. Valid properties are:
	 *
	 * <dl>
	 * <dt>{@link #OPTION_USE_SIGN}</dt>
	 * <dd>
	 * <p>If true then include the percentage symbol in the output. If false then do not.
	 * <p>Implementation property: {@value #OPTION_USE_SIGN}<br/>
	 * Default value: {@value #DEFAULT_SIGN}
	 * <p>&nbsp;</p></dd>
	 * <dt>{@link #OPTION_MIN}</dt>
	 * <dd>
	 * <p>Set the minimum value that will be interpreted from decimals into percentage numbers.
	 * <p>Implementation property: {@value #OPTION_MIN}<br/>
	 * Default value: {@value #DEFAULT_MIN}
	 * <p>&nbsp;</p></dd>
	 * <dt>{@link #OPTION_MAX}</dt>
	 * <dd>
	 * <p>Set the maximum value that will be interpreted from percentage numbers into decimals as
	 * well as displaying decimals as percentages.
	 * <p>Implementation property: {@value #OPTION_MAX}<br/>
	 * Default value: {@value #DEFAULT_MAX}
	 * <p>&nbsp;</p></dd>
	 * <dt>{@link #OPTION_DECIMALS}</dt>
	 * <dd>
	 * <p>Sets the number of decimal places to be used. A value of zero rounds off numbers
	 * such that 2.1 uses "2%" and 2.7 uses "3%".
	 * <p>Implementation property: {@value #OPTION_DECIMALS}<br/>
	 * Default value: {@value #DEFAULT_DECIMALS}
	 * <p>&nbsp;</p></dd>
	 * <dt>{@link #OPTION_FIXED_DECIMALS}</dt>
	 * <dd>
	 * <p>Sets the <em>minimum</em> number of decimal places to be used. Zeros are padded
	 * on the right-hand side so using a minimum of one decimal places means that 2.111
	 * will read as "2.1%". A minimum of 0.08 would read "8.0%". Higher minimum fixed
	 * decimals means more zeros.
	 * <p>Implementation property: {@value #OPTION_FIXED_DECIMALS}<br/>
	 * Default value: {@value #DEFAULT_FIXED_DECIMALS} (no padding)
	 * <p>&nbsp;</p></dd>
	 * <dt>{@link #OPTION_ROUNDING}</dt>
	 * <dd>
	 * <p>Sets the calculation to be used when rounding numbers. Valid values are the
	 * names of {@link RoundingMode}: "CEILING", "FLOOR", "HALF_UP", "HALF_DOWN",
	 * "HALF_EVEN", "UP", "DOWN" and "UNNECESSARY".
	 * <p>Implementation property: {@value #OPTION_ROUNDING}<br/>
	 * Default value: HALF_EVEN (round to nearest even neighbour)
	 * <p>&nbsp;</p></dd>
	 * <dt>{@link #OPTION_TRUNCATE}</dt>
	 * <dd>
	 * <p>Set to true if we wish to truncate trailing zeros with no other values. This is useful for
	 * "0.00%" (2 decimal places) displayed as "0%" or "100.00%" displayed as "100%".
	 * <p><p>Implementation property: {@value #OPTION_TRUNCATE}<br/>
	 * Default value: {@value #DEFAULT_TRUNCATE}
	 * <p>&nbsp;</p></dd>
	 * </dl>
	 */
	@Override
	public void initialise(Iterable<Property<?>> properties)
	{
		for (Property<?> property : properties)
		{
			// Empty values are skipped, so the current setting stays. Unknown names are ignored,
			// and unparsable values throw.
			if (null != property.getStringValue() && 0 != property.getStringValue().length())
			{
				if (OPTION_USE_SIGN.equals(property.getName()))
				{
					includeSign = Strings.readAsBoolean(property.getStringValue());
				}
				else if (OPTION_MIN.equals(property.getName()))
				{
					min = Double.valueOf(property.getStringValue());
				}
				else if (OPTION_MAX.equals(property.getName()))
				{
					max = Double.valueOf(property.getStringValue());
				}
				else if (OPTION_DECIMALS.equals(property.getName()))
				{
					decimals = Integer.valueOf(property.getStringValue());
				}
				else if (OPTION_FIXED_DECIMALS.equals(property.getName()))
				{
					fixedDecimals = Integer.valueOf(property.getStringValue());
				}
				else if (OPTION_ROUNDING.equals(property.getName()))
				{
					rounding = RoundingMode.valueOf(property.getStringValue());
				}
				else if (OPTION_TRUNCATE.equals(property.getName()))
				{
					truncate = Strings.readAsBoolean(property.getStringValue());
				}
			};
		}
	}

	/**
	 * Formats the input as a percentage. Unless the input already includes a
	 * percentage symbol, values at or below the minimum are multiplied by 100
	 * and values above the maximum are divided by 100. Returns null for null
	 * or empty input and for input that cannot be read as a number.
	 */
	@Override
	public Object transform(Object input)
	{

		if (null == input || 0 == input.toString().length())
		{
			return null;
		};

		String formatted = null;
		if (null == formatter)
		{
			// The formatter is built once from decimals, fixed decimals and rounding. Later calls
			// to initialise do not change it.
			initialiseformatter();
		};

		Double numericalValue = readAsDouble(input);
		if (null != numericalValue)
		{
			// The lower test wins, and input already carrying '%' is never scaled. 0.25 becomes
			// 25, 45 stays 45, 250 becomes 2.5, and "0.25%" is formatted as 0.25. Negative values
			// are below min, so they are multiplied too.
			if (numericalValue <= min && -1 == input.toString().indexOf('%'))
			{
				numericalValue = numericalValue * 100;
			}
			else if (numericalValue > max && -1 == input.toString().indexOf('%'))
			{
				numericalValue = numericalValue / 100;
			};

			formatted = formatter.toString(numericalValue) + ((includeSign) ? "%" : "");

			// Only results starting with '0' or "100" are candidates, so a negative result such as
			// "-0.0%" is never truncated.
			if (truncate && 0 != formatted.length())
			{
				if ('0' == formatted.charAt(0))
				{
					formatted = truncateZero(formatted);
				}
				else if (formatted.startsWith("100"))
				{
					formatted = truncate100(formatted);
				}
			}
		};

		return formatted;
	}

	/**
	 * Returns "100" if all further characters are 0 (or .)
	 */
	private String truncate100(String formatted)
	{

		boolean truncate = formatted.length() == 3 || '0' != formatted.charAt(3);
		// Index 0 is the leading '1'. The rest may only be zeros, a point or the sign, so
		// "100.00%" becomes "100%" while "100.01%" is kept.
		for (int i = 1; i < formatted.length(); i++)
		{
			if ('0' != formatted.charAt(i) && '.' != formatted.charAt(i) && '%' != formatted.charAt(i))
			{
				truncate = false;
				break;
			}
		}

		if (truncate)
		{
			if (includeSign)
			{
				return "100%";
			}
			else
			{
				return "100";
			}
		}
		return formatted;

	}

	/**
	 * Returns "0" if all further characters are 0 (or .)
	 */
	private String truncateZero(String formatted)
	{

		boolean truncate = true;
		// "0.00%" becomes "0%". Any other digit, as in "0.05%", leaves the text unchanged.
		for (int i = 0; i < formatted.length(); i++)
		{
			if ('0' != formatted.charAt(i) && '.' != formatted.charAt(i) && '%' != formatted.charAt(i))
			{
				truncate = false;
				break;
			}
		}

		if (truncate)
		{
			if (includeSign)
			{
				return "0%";
			}
			else
			{
				return "0";
			}
		}
		return formatted;

	}

	/**
	 * Attempts to transform the input into a valid numerical number if necessary.
	 * Any percentage symbol and the text after it are ignored.
	 *
	 * @return Double representing the value of the input object or null it the
	 *         value cannot be read as a number.
	 */
	private Double readAsDouble(Object input)
	{
		double numericalValue = 0;
		if (input instanceof Number)
		{
			Number n = (Number) input;
			numericalValue = n.doubleValue();
		}
		else
		{
			// Text from the first '%' onwards is dropped, so "12.5% approx" reads as 12.5.
			String value = input.toString().trim();
			int percent = value.indexOf('%');
			if (-1 != percent)
			{
				value = value.substring(0, percent);
			};

			try
			{
				// Unreadable text is logged and gives null, which transform returns as its result.
				numericalValue = Double.valueOf(value);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Expecting numerical data cannot read: " + input + " as a double");
				return null;
			}
		}

		return numericalValue;

	}

	private void initialiseformatter()
	{

		// The pattern is one integer digit, then fixedDecimals '0's for padding, then '#' up to
		// decimals places. Decimals 3 with fixed 1 gives "0.0##"; decimals 1 with fixed 3 gives
		// "0.000".
		StringBuilder format = (new StringBuilder(8)).append('0');
		if (0 < decimals || 0 < fixedDecimals)
		{
			format.append('.');
			int maxIndex = decimals;
			if (fixedDecimals > decimals)
			{
				maxIndex = fixedDecimals;
			}
			for (int i = 0; i < maxIndex; i++)
			{
				if (i < fixedDecimals)
				{
					format.append('0');
				}
				else
				{
					format.append('#');
				};
			}
		}

		formatter = (new DecimalSerialiser(format.toString())).setRounding(rounding);
	}

	/**
	 * Adds an appropriately formatted percentage sign to each value in the input
	 * collection. Values that cannot be read as numbers become null. The algorithm
	 * will examine the data to see whether percentage symbols are present/required.
	 */
	@Override
	public Collection<?> transform(Collection<?> input)
	{
		if (null == input || input.isEmpty())
		{
			// Null or empty input is returned as the same object.
			return input;
		};

		ArrayList<String> transformed = new ArrayList<String>(input.size() + input.size() / 3);

		Object obj = null;
		for(Object object : input)
		{
			obj = transform(object);
			// Null results are kept so positions match the input.
			transformed.add(null != obj ? obj.toString() : null);
		}

		return transformed;

	}

	@Override
	public PropertySet getProperties()
	{
		// A new set is built from the current fields on each call.
		PropertySet copy = new PropertySet();
		copy.add(OPTION_USE_SIGN, includeSign);
		copy.add(OPTION_MIN, min);
		copy.add(OPTION_MAX, max);
		copy.add(OPTION_DECIMALS, decimals);
		copy.add(OPTION_FIXED_DECIMALS, fixedDecimals);
		copy.add(OPTION_ROUNDING, rounding.name());
		copy.add(OPTION_TRUNCATE, truncate);
		return copy;
	}

}
