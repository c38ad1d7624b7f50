/*
 * Tests which directory entries RegexTextFileFilter and ExcelFileFilter accept. Name patterns may
 * be wildcards, regular expressions or compiled Patterns, and several may be combined. Content and
 * file size also decide acceptance, as the binary file, the folder and the small workbook show.
 */
package com.renletro.utils.csv;

import static org.junit.Assert.assertEquals;

import com.renletro.utils.data.mime.excel.ExcelFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NameFileFiltersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Names are collected into a TreeSet, so the result is sorted and does not depend on the order
	 * listFiles returns.
	 */
	private String pick(FileFilter filter) {
		Set<String> names = new TreeSet<String>();
		for (File f : folder.getRoot().listFiles(filter))
			names.add(f.getName());
		return names.toString();
	}

	@Test
	public void filesArePickedByNamePattern() throws Exception {
		byte[] text = "a,b\n1,2\n".getBytes("UTF-8");
		for (String name : new String[] { "a.csv", "b.csv", "c.txt", "ab.csv" })
			Files.write(folder.newFile(name).toPath(), text);
		// "bin.csv" has a matching name but binary bytes, and "dir.csv" is a folder. Neither
		// appears in any expected text-filter result.
		Files.write(folder.newFile("bin.csv").toPath(), new byte[] { 0, 1, 2, 3, 4, 5 });
		folder.newFolder("dir.csv");

		// "*.csv" acts as a wildcard, matching "ab.csv" as well as the one-letter names.
		assertEquals("[a.csv, ab.csv, b.csv]", pick(new RegexTextFileFilter("*.csv")));
		// With several patterns, a file is accepted when any one of them matches.
		assertEquals("[a.csv, c.txt]", pick(new RegexTextFileFilter("a.csv", "*.txt")));
		// This pattern is a regular expression, and "ab.csv" is not matched, so the whole name has
		// to fit it.
		assertEquals("[a.csv, b.csv]", pick(new RegexTextFileFilter("[ab]\\.csv")));
		assertEquals("[ab.csv, c.txt]", pick(new RegexTextFileFilter(
			Pattern.compile("ab.*"), Pattern.compile("c\\..*"))));

		// The workbook files contain only filler bytes, so the Excel filter's expected results
		// follow name, extension and size. "report2.XLSX" shows the extension check ignores case,
		// and "report.txt" is left out.
		byte[] book = new byte[4096];
		Arrays.fill(book, (byte) 'x');
		for (String name : new String[] { "report1.xls", "report2.XLSX", "other.xls", "report.txt" })
			Files.write(folder.newFile(name).toPath(), book);
		// At 100 bytes, "report3.xls" falls under the default minimum size and is rejected until
		// setMinFileSize(0) is applied below.
		Files.write(folder.newFile("report3.xls").toPath(), new byte[100]);

		assertEquals("[other.xls, report1.xls, report2.XLSX]", pick(new ExcelFileFilter()));
		assertEquals("[report1.xls, report2.XLSX]", pick(new ExcelFileFilter("report*")));
		// A wildcard and a regular expression can be mixed: "o*" picks "other.xls" and
		// "report[2-9]\\..*" picks "report2.XLSX".
		assertEquals("[other.xls, report2.XLSX]", pick(new ExcelFileFilter("o*", "report[2-9]\\..*")));
		assertEquals("[report1.xls, report3.xls]",
			pick(new ExcelFileFilter(Pattern.compile("report[13]\\.xls")).setMinFileSize(0)));
	}
}
