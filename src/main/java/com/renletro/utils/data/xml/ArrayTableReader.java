package com.renletro.utils.data.xml;

import com.renletro.utils.data.ArrayTable;

/**
 * Takes a fully parsed XML table, a sequence of XML rows, and creates a {@link ArrayTable} object.
 */
public class ArrayTableReader extends BaseTableReader<ArrayTable> {
	public ArrayTableReader() {
		super();
	}
	
	@Override
	protected ArrayTable createTable() {
		return new ArrayTable(0,0);
	}
}
