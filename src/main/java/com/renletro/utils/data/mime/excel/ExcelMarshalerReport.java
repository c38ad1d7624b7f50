package com.renletro.utils.data.mime.excel;

import com.renletro.error.UserReport;
import com.renletro.utils.Property;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UserReport that caps how many "Excel Read Error" and "Skipped Row" entries are kept and replaces
 * the excess with one running summary entry.
 */
public class ExcelMarshalerReport extends UserReport {

	private static final Logger logger = LogManager.getLogger(ExcelMarshalerReport.class);

	private static final String PROPERTY_ROW_COUNT = "Row Count";
	private static final String PROPERTY_SKIPPED_ROW_COUNT = "Skipped Row Count";

	private static final String REPEAT_READ_ERROR = "Repeat: Excel Read Error";
	private static final String REPEAT_SKIPPED_ROW_ERROR = "Repeat: Skipped Row";

	/**
	 * Entries are kept while the count before incrementing is <= 10, so 11 are stored. The 12th
	 * adds "...plus 1 more" and the 13th replaces it with "...plus 2 more".
	 */
	private static final int LOG_LIMIT = 10;

	private volatile int readErrorCount = 0;
	private volatile int skippedRowCount = 0;

	private static final long serialVersionUID = 1L;

	public ExcelMarshalerReport() {
		super(logger, "Excel Reader", "Excel Loader Status Report, which includes details "
				+ "of the errors encountered and rows of data loaded");
		}

	public ExcelMarshalerReport(final String name, final String description) {
		super(logger, name, description);
		}

	public void setRowCount(int rowCount) {
		getProperties().add(PROPERTY_ROW_COUNT, rowCount);
		}

	public int getRowCount() {
		// A stored Number or numeric string is returned. A missing or unparseable value gives 0.
		final Property<?> rows = getProperties().get(PROPERTY_ROW_COUNT);
		if (null != rows) {
			if (rows.getValue() instanceof Number) {
				Number n = (Number)rows.getValue();
				return n.intValue();
				}

			try {
				return Integer.parseInt(rows.getStringValue());
				}
			catch (Exception ignore) {}
			}
		return 0;
		}

	public void setSkippedRowCount(int skippedRowCount) {
		getProperties().add(PROPERTY_SKIPPED_ROW_COUNT, skippedRowCount);
		}

	public int getSkippedRowCount() {
		final Property<?> rows = getProperties().get(PROPERTY_SKIPPED_ROW_COUNT);
		if (null != rows) {
			if (rows.getValue() instanceof Number) {
				Number n = (Number)rows.getValue();
				return n.intValue();
				}

			try {
				return Integer.parseInt(rows.getStringValue());
				}
			catch (Exception ignore) {}
			}
		return 0;
		}

	@Override
	public boolean add(UserReport.Entry e) {
		if (e.getName() == "Excel Read Error") {
			return addReadError(e);
			}
		else
		if (e.getName() == "Skipped Row") {
			return addSkippedRowError(e);
			}
		else
			return super.add(e);
		}

	private boolean addReadError(UserReport.Entry e) {
		if (this.readErrorCount <= LOG_LIMIT) {
			this.readErrorCount++;
			return super.add(e);
			}

		final int more = (this.readErrorCount - LOG_LIMIT);
		this.readErrorCount++;

		// When more == 1 there is no earlier summary yet, so nothing is removed.
		if (1 < more) {
			removeRepeatLog(REPEAT_READ_ERROR);
			}

		return super.add(UserReport.createEntry(e.getCategory(), REPEAT_READ_ERROR,
				"...plus " + more + " more Excel Read Errors", e.getSource()));
		}

	private boolean addSkippedRowError(UserReport.Entry e) {
		if (this.skippedRowCount <= LOG_LIMIT) {
			this.skippedRowCount++;
			return super.add(e);
			}

		final int more = (this.skippedRowCount - LOG_LIMIT);
		this.skippedRowCount++;

		if (1 < more) {
			removeRepeatLog(REPEAT_SKIPPED_ROW_ERROR);
			}

		return super.add(UserReport.createEntry(e.getCategory(), REPEAT_SKIPPED_ROW_ERROR,
				"...plus " + more + " more Skipped Rows", e.getSource()));
		}

	private void removeRepeatLog(String name) {
		// The search runs from the end and removes only the most recent summary, so one summary
		// line remains per kind.
		for (int i=(this.storage.size()-1); i>=0; --i) {
			Entry e = this.storage.get(i);

			if (e.getName() == name) {
				this.storage.remove(i);
				break;
				}
			}
		}
	}
