package com.renletro.utils.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 	String result extractor, returns the first column of the row as a string
 */
public class StringExtractor
	implements ResultExtractor< String >
{
	@Override
	public String extract( ResultSet data, int index )
		throws SQLException
	{
		// Reads column 1 only and ignores index; SQL NULL comes back as null.
		return ( data.getString( 1 ) );
	}

}
