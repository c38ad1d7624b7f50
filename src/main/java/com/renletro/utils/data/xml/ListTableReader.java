package com.renletro.utils.data.xml;

import com.renletro.utils.data.ListTable;

/**
 * Takes a fully parsed XML table, a sequence of XML rows, and creates a {@link ListTable} object.
 */
public class ListTableReader extends BaseTableReader<ListTable> {
	public ListTableReader() {
		super();
	}

	@Override
	protected ListTable createTable() {
		return new ListTable(0,0);
	}

	
	
}
