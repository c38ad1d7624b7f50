package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.Table.Column;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Transformer that renames the nominated column.
 */
public class Rename implements Transformer {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(Rename.class);

	public static final String ALGEBRA_NAME = "as";
	public static final String NAME = "Rename Field";

	private PropertySet properties = new PropertySet();
	/**
	 * Must not be null: hasEffect, equals, hashCode and asAlgebra use it without a check.
	 */
	private Column column;
	private String alias;

	/**
	 * Construct Rename with no alias; will default to the columns original name
	 * @param col
	 */
	public Rename(Column col) {
		this(col, null);
	}


	/**
	 * Construct Rename with the nominate alias.
	 * <br/>Note an <code>null</code> or alias identical to the column's name 
	 * will result in {@link #hasEffect()} returning <code>false</code> 
	 * @param col
	 */
	public Rename(Column col, String alias) {
		this.alias = alias;
		column = col;
	}


	/**
	 * Get the columns alias
	 * @return String alias
	 */
	public String getAlias() {
		return alias;
	}


	/**
	 * Change the columns alias.
	 * <br/>Note setting the alias equal to the columns name
	 * will result in {@link #hasEffect()} returning <code>false</code> 
	 * @param alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}


	/**
	 * Tests if the renaming will have any effect.
	 * <br/>If the alias is <code>null</code> or equal to the column's original name
	 * then no renaming needs to occur.
	 * @return true if renaming will be executed.
	 */
	public boolean hasEffect() {
		if (null == alias) return false;
		// This compares against the linked column's current name. After that same column object is
		// renamed, its name equals the alias and this returns false.
		if (alias.equals(column.getName())) return false;
		return true;
	}


	/**
	 * Return the column which will be renamed.
	 * @return the @link Table.Column linked to this Rename
	 */
	public Column getColumn() {
		return column;
	}


	@Override
	public boolean equals(Object obj) {
		Rename tmp;
		if (null == obj) return false;
		if (this == obj) return true;
		if (obj instanceof Rename) {
			tmp = (Rename)obj;
			// Equal Renames have equal columns, which keeps this consistent with hashCode using
			// the column alone.
			if (!tmp.column.equals(column)) return false;
			if (alias != null) return alias.equals(tmp.alias);
			if (tmp.alias != null) return false;
			return true;
		}
		return false;
	}


	@Override
	public int hashCode() { 
		return column.hashCode();
	}


	@Override
	public String toString() {
		return asAlgebra(null);
	}


	/**
	 * Execute a rename on the given @link Table.Column
	 * @param renameThis
	 */
	public void rename(Column renameThis) {
		// The target is matched by name, not identity, so any column with the same name is
		// renamed.
		if (hasEffect() && isTargetColumn(renameThis)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Executing RENAME on: "+renameThis+" to: "+alias);
			}
			renameThis.setName(alias);
			// Both the name and the qualified name become the alias.
			renameThis.setQName(alias);
		}
	}
	
	
	private boolean isTargetColumn(Column renameThis) {
		return column.getName().equals(renameThis.getName());
	}


	/**
	 * Accepts a @link Table.Column or @link com.renletro.utils.data.Table input. If this
	 * input column is equal to the original to which Rename was linked to then the 
	 * rename is executed on that column.
	 * <br/>If a @link com.renletro.utils.data.Table is provided the column is extracted
	 * from tha table and passed to @link #rename(Column).
	 * <br/>Collections are transformed element by element; other inputs are returned as is.
	 */
	@Override
	public Object transform(Object input) {
		if (input instanceof Column) {
			rename((Column)input);
		} else if (input instanceof Table) {
			// If the table has no such column, the table is returned unchanged.
			Column found = ((Table)input).getColumn(column);
			if (null != found) {
				rename(found);
			}
		} else if (input instanceof Collection) {
			return transform((Collection<?>)input);
		}
		// Columns and tables are changed in place and returned as the same object.
		return input;
	}


	@Override
	public Collection<?> transform(Collection<?> input) {
		int size;
		if (null == input || input.isEmpty()) return input;
		size = input.size();
		List<Object> transformed = new ArrayList<Object>(size + (size/3));
		for(Object o : input) {
			transformed.add(transform(o));
		}
		return transformed;
	}


	@Override
	public String asAlgebra(String variableName) {
		// For example, column "id" with alias "key" and a null variable gives "id as key". With no
		// effect the result is just "id".
		if (hasEffect()) {
			StringBuilder output = new StringBuilder(32);
			output.append(null == variableName ? getColumn().getName() : variableName)
		 	.append(" ").append(ALGEBRA_NAME).append(" ").append(alias);
			return output.toString();
		}
		return getColumn().getName();
	}


	@Override
	public void initialise(Iterable<Property<?>> properties) {
		// These properties are only stored for getProperties; they do not set the column or the
		// alias.
		this.properties.addAll(properties);
	}


	@Override
	public PropertySet getProperties() {
		return properties;
	}

}
