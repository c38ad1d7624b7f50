/*
 * Stores Table objects as files in a storage directory through the PersistedMap base, which calls
 * back here for table-specific reading, writing, identity and file selection. A Constraint built
 * in each constructor decides which file names qualify, either from extension suffixes or from a
 * caller's regex. The file selector combines that name test with permission and size checks.
 * Reading parses a file with ArrayTableReader and writing serialises with TableWriter.
 */
package com.renletro.utils.io;

import com.renletro.utils.data.Table;
import com.renletro.utils.data.constraints.Constraint;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.data.constraints.Or;
import com.renletro.utils.data.xml.ArrayTableReader;
import com.renletro.utils.data.xml.TableWriter;
import com.renletro.utils.xml.XMLParserException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class PersistedTableMap extends PersistedMap<Table> {
	/**
	 * Default suffix kept when only a storage directory is given; the first element also serves as
	 * the default file prefix.
	 */
	private String[] extensions = new String[] { "data" };
    	
	private Constraint filter;
	
	public PersistedTableMap(File storageDir, String defaultExtension, Pattern regex) {
		super(storageDir);
		
		// With a regex, only the default extension is kept for the prefix, while the regex alone
		// selects files.
		extensions = new String[] { defaultExtension };
		
		createFilter(regex);
	}
	
	public PersistedTableMap(File storageDir, String... fileExtension) {
		super(storageDir);
		
		extensions = fileExtension;

		createFilter(fileExtension);
	}
	
	public PersistedTableMap(File storageDir) {
		super(storageDir);
		
		createFilter(extensions);
	}
	

	@Override
	protected FileReader<Table> createFileReader(File query, CountDownLatch latch) {
		return new TableFileReader(query, latch, this);
	}
	
	@Override
	protected FileFilter createFileSelector() {
		return new FileFilter() {
	        public boolean accept(File pathname) {
	        	// Checks run in order: name filter, then read and write permission, then size, so
	        	// empty files are never loaded.
	        	if (!filter.allow(pathname.getName())) {
	        		return false;
	        	}
	        	else if ((!pathname.canRead()) || (!pathname.canWrite()))
	            {
	                return false;
	            }
	            else if (0l >= pathname.length())
	            {
	                return false;
	            }
	            else
	            {
	                return true;
	            }
	        }
	    };
	}
	
	@Override
	protected FileWriter<Table> createWriter(Table content, CountDownLatch latch) {
		// A null latch picks the writer constructor that takes no latch.
		if (null == latch) {
			return new TableFileWriter(content, this);
		}
		else {
			return new TableFileWriter(content, latch, this);
		}
	}

	@Override
	protected String getContentId(Table result) {
		if (null == result) {
			return null;
		}
		else {
			return result.getIdentity();
		}
	}
	
	@Override
	protected String getContentName(Table content) {

		if (null == content) {
			return null;
		}
		else {
			return content.getName();
		}
	}
	
	@Override
	protected String getDefaultFilePrefix() {
		return extensions[0];
	}
	
	private void createFilter(String[] extensions) {
		Or filter = new Or();
		
		for (String suffix : extensions) {
			// The suffix goes into the pattern unescaped, so "data" gives ".+\.data\z", matching
			// "a.data" but not ".data" or "a.data.bak".
			filter.add(new IsLike(Pattern.compile(".+\\." + suffix + "\\z")));
		}
		
		this.filter = filter;
	}
	
	private void createFilter(Pattern regex) {
		filter = new IsLike(regex);
	}
	
	private class TableFileWriter extends FileWriter<Table> {
		public TableFileWriter(Table content, CountDownLatch latch, PersistedMap<Table> set) {
			super(content, latch, set);
		}
		
		public TableFileWriter(Table content, PersistedMap<Table> set) {
			super(content, set);
		}


		@Override
		protected void writeToFileStream(OutputStream output, Table content) throws IOException {
        	// A null table writes nothing to the stream.
        	if (null != content) {
	            TableWriter wrt = new TableWriter ();
	            wrt.write(content, output);
        	}
		}
	}
	
	private class TableFileReader extends FileReader<Table> {
		public TableFileReader(File source, CountDownLatch latch, PersistedMap<Table> set) {
			super(source, latch, set);
		}
		
		@Override
		protected Table readFileStream(InputStreamReader stream) throws IOException {
			Table data = null;
			
			 ArrayTableReader parser = new ArrayTableReader ();
			 
			 try {
				 data = parser.parse(stream);
			 }
			 catch (XMLParserException e) {
				 // Parse errors are rethrown as IOException with the cause kept, so the reader
				 // only reports I/O failures.
				 throw new IOException ("Invalid Table XML in file: " + e, e);
			 }
			
			return data;
		}
	}
}
