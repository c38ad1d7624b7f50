package com.renletro.utils.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One row of the <code>uk_features</code> benchmark table, as QueryExtractorPerf's extractors fill it.
 */
public class TestData {

	public int geonameid;
	public String name;
	public double latitude;
	public java.sql.Date modification_date;

	/**
	 * @param row the current row to read by column name, or null for an empty holder that the caller fills
	 */
	public TestData(ResultSet row) throws SQLException {
		if (null != row) {
			this.geonameid = row.getInt("geonameid");
			this.name = row.getString("name");
			this.latitude = row.getDouble("latitude");
			this.modification_date = row.getDate("modification_date");
		}
	}
}
