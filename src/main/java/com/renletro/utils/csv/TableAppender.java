/*
 * Loads CSV files into an existing Table rather than a new one: the inherited reader still runs
 * its own table setup, but initialiseTable hands back appendTo, so rows land there. Column
 * checking is forced on, and the header setters are refused with a warning because the target
 * table fixes the columns.
 */
package com.renletro.utils.csv;

import com.renletro.utils.data.Table;
import com.renletro.utils.io.Serialiser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableAppender extends CSVReader {

	private static final Logger logger = LogManager.getLogger (TableAppender.class);

	private Table appendTo;

	public TableAppender (Table appendTo) {
		this.appendTo = appendTo;
		// Set after the super constructor runs; setStrickColumns below never changes it, so it
		// stays true.
		strickColumns = true;
	}

	public TableAppender (Table appendTo, Map<Table.Column, Serialiser> columnWriters) {
		super (columnWriters);
		this.appendTo = appendTo;
		strickColumns = true;
	}

	public TableAppender (Table appendTo, Collection<Serialiser> formatters) {
		super (appendTo.getColumns (), formatters);
		this.appendTo = appendTo;
		strickColumns = true;
	}

	@Override
	protected Table initialiseTable (CSVScanner scanner) throws IOException {
		super.initialiseTable (scanner);	// build the local table from the scanner

		// now ignore the local table and switch to the one we are appending to ...
		return appendTo;
	}

	@Override
	public CSVReader setHeaderNames (String... headers) {
		logger.warn ("Cannot set header names, appending CSV data  to an existing Table");
		return this;
	}

	@Override
	public CSVReader setHeaders (Table.Column... headers) {
		logger.warn ("Cannot set header columns, appending CSV data  to an existing Table");
		return this;
	}

	@Override
	public CSVReader setHeaderTypes (Class<?>... types) {
		logger.warn ("Cannot set header types, appending CSV data  to an existing Table");
		return this;
	}

	@Override
	public CSVReader setStrickColumns (boolean strickColumns) {
		// can never turn this off here, not now ...
		if (!strickColumns)
			logger.warn ("Cannot turn off stringColumns when appending CSV data to an existing Table");
		// Passing true is also a no-op, since the field is already true from construction.
		return this;
	}

	/**
	 * Files are read in turn into the same table, so rows accumulate in argument order; an
	 * IOException from one file stops the loop, and earlier files' rows remain.
	 */
	public Table read (File... csvFile) throws IOException, FileNotFoundException {
		for (File file : csvFile)
			super.read (file);

		return appendTo;
	}

	public Table read (Collection<File> csvFiles) throws IOException, FileNotFoundException {
		for (File file : csvFiles)
			super.read (file);

		return appendTo;
	}

	public Table getLoadedData () {
		return appendTo;
	}

}
