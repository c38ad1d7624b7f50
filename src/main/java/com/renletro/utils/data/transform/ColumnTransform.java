package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * Generic column transformer.
 * <p>
 * Wraps a Transformer so that a set of rules can be applied to a specific set of data in a table.
 * </p><p>
 * Usage:
 * </p><p>
 * <ol>
 * <li>
 * To apply a common Transformer operation to a table column (e.g. dynamically configure
 * formatting mask as a property on a table column. Then apply all of the transforms to the data at 
 * once using the table facility. 
 * <br />Example
 * <pre>
 *   // Set Formatting on a column
 *   ColumnTransform format = new ColumnTransform(new DateformatTransformer("yyy-MM-dd"), columnName);
 *   // Apply the transform 
 *   format.transform(table);
 * </pre>
 * </li>
 * <li> 
 * Apply a single Transformation to a blob of data (get more general mileage out of the configuation
 * object);
 * <br />Example 
 * <pre>
 *   // Set Formatting on a column
 *   ColumnTransform format = new ColumnTransform(new DateformatTransformer("yyy-MM-dd"));
 *   // Apply the transform to some data
 *   DateTime date = format.transform(new DateTime());
 * </pre>
 * </li>
 * </ol>
 * <p>
 * This facility is intended for use with a Mapper, to transform the data in the DataSet before it is
 * mapped to individual beans. For instance to convert a format string (e.g. 'yyyy-dd-mm') provided from
 * a dynamically configured ColumnTransform can be used to transform a <code>String</code> to a 
 * <code>DateTime</code>.
 * </p>
 */
public class ColumnTransform implements Transformer
{
	private static final long serialVersionUID = 1L;
    private final static Logger logger = LogManager.getLogger(ColumnTransform.class);

    public static final String NAME 		= "Column formatter";

    /** The Transaformer object to wrap */
	protected Transformer transformer;
	/** The name of the Column in a dataset to apply the Transform to */
	private String targetColumnName;
	/** The instance of a specific Column in a DataSet to apply the Transform to */
	private Table.Column targetColumn;

	/**
	 * Constructor specifying the Transform to wrap and the name of the Column to apply the Transform to.
	 * @param transformer The Transformer to wrap, may be null 
	 * (thus construcing a Transformer that does not actually transform, too much transformation.
	 * @param columnName The name of the column to apply the Transform to.
	 */
	public ColumnTransform(Transformer transformer, String columnName) 
	{
		super();
		this.transformer = transformer;
		this.targetColumnName = columnName;
	}

	/**
	 * Constructor specifying the Transform to wrap and the instance of the Column to apply the Transform to.
	 * @param transformer The Transformer to wrap, may be null 
	 * (thus construcing a Transformer that does not actually transform, too much transformation.
	 * @param column The column to apply the Transform to.
	 */
	public ColumnTransform(Transformer transformer, Table.Column column) 
	{
		super();
		this.transformer = transformer;
		this.targetColumn = column;
	}

	
	/**
	 * Constructor specifying only the Transform to wrap, so the Transform applies to every Column.
	 * @param transformer The Transformer to wrap, may be null (thus construcing a Transformer that does 
	 * not actually transform, too much transformation. Transformer may be optional (null) as this constructor
	 * is used when applying the ColumnTransform to data objects, e.g. to a table of data or a collection or 
	 * row or cell.
	 */
	public ColumnTransform(Transformer transformer) 
	{
		super();
		this.transformer = transformer;
	}
	
	
	/** Answers the name of the Column to apply the Transform to */
	public String getColumnName()
	{
		// A Column instance takes precedence over a stored name. With neither set, null is
		// answered.
		if (null != getColumn())
		{
			return getColumn().getName();
		}
		return this.targetColumnName;
	}
	
	/** Answers the Column instance to apply the Transform to */
	public Table.Column getColumn()
	{
		return this.targetColumn;
	}
	

	/**
	 * Transforms the supplied data using the wrapped object. If there is no transformation
	 * operation set for the transform (it is null) then the original data is returned. Helpful 
	 * for instantiating a generic Transform (that is configured externally and/or at runtime) 
	 * as a NullTransform to avoid runtime Exceptions.
	 * <p>
	 * Usage example
	 * <pre>
	 *   ColumnTransform format = new ColumnTransform(new DateformatTransform("yyy-MM-dd"));
	 *   DateTime date = format.transform(new DateTime());
	 * </pre>
	 * </p>
	 * @param input Data to transform
	 * @return Transformed data
	 */
	public Object transform(Object input) 
	{
		// With no wrapped transformer this is a pass-through, and the same input instance comes
		// back.
		if (null == transformer)
		{
			return input;
		}
		return transformer.transform(input);
	}
	
	/**
	 * Transforms the supplied data using the wrapped object. If there is no transformation
	 * operation set for the transform (it is null) then the original data is returned. Helpful 
	 * for instantiating a generic Transform (that is configured externally and/or at runtime) 
	 * as a NullTransform to avoid runtime Exceptions.
	 * <p>
	 * Usage example
	 * <pre>
	 *   ColumnTransform format = new ColumnTransform(new DateformatTransformer("yyy-MM-dd"));
	 *   List<DateTime> dates = ...
	 *   List<Object> obj = format.transform(dates);
	 * </pre>
	 * </p>
	 * @param input Data to transform
	 * @return Transformed data
	 */
	public Collection<?> transform(Collection<?> input) 
	{
		// Null and empty collections are answered as the same instance. Any other input yields a
		// new list, and the input is left untouched.
		if ((null == input)
		 ||(input.isEmpty()))
		 {
			 return input;
		 }
		// Ok transform all the objects in the collection
		ArrayList<Object> transformed = new ArrayList<Object>(input.size() + input.size()/3);
		// The list was sized a third over the input; for example, 9 elements give an initial
		// capacity of 12.
		for (Object object : input)
		{
			// Each element is typed Object, so this calls transform(Object) and hands the value
			// straight to the wrapped transformer. Elements that are cells are not matched against
			// the target column.
			transformed.add(transform(object));
		}
		return transformed;
	}

	/**
	 * Wraps a Transformer preset for a column so that it can be applied to an entire table. Useful for
	 * configuring data tables with formatting or type information.
	 * <p>
	 * Usage example:
	 * <pre>
	 *   ColumnTransform format = new ColumnTransform(new DateformatTransformer("yyy-MM-dd"));
	 *   format.transform(table);
	 * </pre>
	 * </p>
	 * @param row Row of cells to foramt using configured Transform
	 */
	public void transform(Table.Row row) 
	{
		// Cells are visited by index from 0 to getCellCount() - 1. Each one is still filtered by
		// matchesTarget, so only cells of the target column change.
		for (int i=0; i < row.getCellCount(); i++)
		{
			transform(row.getCell(i));
		}
	}

	/**
	 * Wraps a Transformer preset for a column so that it can be applied to an entire table. Useful for
	 * configuring data tables with formatting or type information.
	 * <p>
	 * Usage example:
	 * <pre>
	 *   ColumnTransform format = new ColumnTransform(new DateformatTransformer("yyy-MM-dd"));
	 *   format.transform(table);
	 * </pre>
	 * </p>
	 * @param cell Cell to transform using configured Transform
	 */
	public void transform(Table.Cell cell) 
	{
		// Null cells and cells outside the target are skipped silently.
		if ((null != cell)
		&&(matchesTarget(cell)))
		{
			// The cell's data is replaced in place through setData; no copy of the row or table is
			// made.
			Object result = transform(cell.getData());
			// The guard avoids building the debug message when debug logging is off.
			if (logger.isDebugEnabled())
			{
				logger.debug("Transformed data in: " + cell);
			}
			cell.setData(result);
		}
	}

	/**
	 * Wraps a Transformer preset for a column so that it can be applied to an entire table. Useful for
	 * configuring data tables with formatting or type information.
	 * <p>
	 * Usage example:
	 * <pre>
	 *   ColumnTransform format = new ColumnTransform(new DateformatTransformer("yyy-MM-dd"));
	 *   format.transform(table);
	 * </pre>
	 * </p>
	 * @param column Column of data to transform using configured Transform
	 */
	public void transform(Table.Column column)
	{
		Iterator<Table.Cell> iterator = column.iterator();
		while (iterator.hasNext())
		{
			transform(iterator.next());
		}
	}

	/**
	 * Wraps a Transformer preset for a column so that it can be applied to an entire table. Useful for
	 * configuring data tables with formatting or type information.
	 * <p>
	 * Usage example:
	 * <pre>
	 *   ColumnTransform format = new ColumnTransform(new DateformatTransformer("yyy-MM-dd"));
	 *   format.transform(table);
	 * </pre>
	 * </p>
	 * @param table DataSet to transform cells on.
	 */
	public void transform(Table table) 
	{
		// Every column is walked even when a single target is set. matchesTarget leaves the others
		// unchanged, so the cost follows the size of the whole table.
		Iterator<Table.Column> iterator = table.getColumnIterator();
		while (iterator.hasNext())
		{
			transform(iterator.next());
		}
	}

	/**
	 * See if the supplied cell contains data that this transform is intended for.
	 * @param cell Cell containing data to perform operation on.
	 * @return If the cell contains data that this transform applies to.
	 */
	private boolean matchesTarget(Table.Cell cell)
	{
		return matchesTarget(cell.getColumn());
	}

	/**
	 * See if the supplied column contains data that this transform is intended for.
	 * @param column Column containing data.
	 * @return If the column contains data that this transform applies to.
	 */
	private boolean matchesTarget(Table.Column column)
	{
		// Order of precedence: a Column instance is compared with equals, otherwise the column
		// name is compared, otherwise every column matches.
		if (null != getColumn())
		{
			if (getColumn().equals(column))
				{
					return true;
				}
			return false;
		}
		if (null != targetColumnName)
		{
			// A cell whose column is null never matches a named target.
			if ((null != column)
			&&  (targetColumnName.equals(column.getName())))
			{
				return true;
			}
			return false;
		}
		// With no target at all, the transform applies to every column, as the single-argument
		// constructor intends.
		return true;
	}
	
	/**
	 * If the wrapped Transformer holds any configurable properties then this method can be 
	 * used to retrieve them.
	 * @return A property set object holding Transform properties or null if there are no 
	 * configurable properties for this Transformer or the Transformer is null.
	 */
	public PropertySet getProperties() 
	{
		// Null, not an empty set, is answered when nothing is wrapped.
		if (null != transformer)
		{
			return transformer.getProperties();
		}
		return null;
	}

	/**
	 * If the wrapped Transformer holds any configurable properties then this method can be 
	 * used to set them. Note, this method is a null operation if no Transformer is set.
	 * 
	 * @param properties Dynamic properties to be used to configure the Transformer operation while under way. 
	 * May be <code>null</code>, however semantics may 
	 * depend on implementation - e.g. to return to defaults or restore state. 
	 * 
	 * @see Transformer
	 */
	public void initialise(Iterable<Property<?>> properties) 
	{
		// Properties are dropped without notice when nothing is wrapped.
		if (null != transformer)
		{
			transformer.initialise(properties);
		}
	}


	/**
	 * If the wrapped Transformer supports them (optional on implementation) then 
	 * represent the transformation as an algebraic statement.
	 * @return algeraic statement 
	 */
	public String asAlgebra(String variableName) 
	{
		String name = (null != variableName) ? variableName : getColumnName();
		if (null == transformer)
		{
			// With no wrapped transformer the statement is just the variable name. The column name
			// is used when no variable name is given.
			return name;
		}
		// Calculate the transformer name
		return transformer.asAlgebra(name);
	}

	 /**
     * Determine whether the Transform object will actually transform data.
     * @return true when the transform will operate on data, 
     * otherwise false when is a null operator (transform has no effect)
     */
	public boolean hasEffect() 
	{
		return (null != transformer);
	}

}
