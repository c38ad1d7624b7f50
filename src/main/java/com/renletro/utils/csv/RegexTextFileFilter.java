/*
 * Narrows the text-file filter by file name: each given pattern becomes an IsLike constraint, and
 * acceptFileName tests the bare name after the parent's own name check, within the parent's accept
 * sequence.
 */
package com.renletro.utils.csv;

import com.renletro.utils.data.constraints.Constraint;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.data.constraints.Or;

import java.io.File;
import java.util.regex.Pattern;

public class RegexTextFileFilter extends TextFileFilter {

	private Constraint filter;

	public RegexTextFileFilter (Pattern... pattern) {
		super ();

		if (null == pattern) throw new NullPointerException ("Invalid File name RegEx, cannot be null");

		IsLike[] constraints = new IsLike[pattern.length];
		for (int i = 0; i < constraints.length; i++)
			constraints[i] = new IsLike (pattern[i]);

		// One pattern is used directly as the filter, while several are joined under Or.
		if (1 < constraints.length)
			filter = new Or (constraints);

		else
			filter = constraints[0];
	}

	public RegexTextFileFilter (String... pattern) {
		super ();

		if (null == pattern) throw new NullPointerException ("Invalid File name pattern, cannot be null. Use '*' to select all files");

		IsLike[] constraints = new IsLike[pattern.length];
		for (int i = 0; i < constraints.length; i++) {
			// A string with none of [ { ( + or backslash goes to IsLike as written, so "*.csv" is
			// kept as given; any of them, as in data\d+\.csv, makes it a compiled regex.
			if (-1 >= pattern[i].indexOf ('[') && -1 >= pattern[i].indexOf ('{')
					&& -1 >= pattern[i].indexOf ('(') && -1 >= pattern[i].indexOf ('+')
					&& -1 >= pattern[i].indexOf ('\\'))
				constraints[i] = new IsLike (pattern[i]);
			else {
				Pattern converted = Pattern.compile (pattern[i]);
				constraints[i] = new IsLike (converted);
			}
		}

		if (1 < constraints.length)
			filter = new Or (constraints);

		else
			filter = constraints[0];
	}

	@Override
	protected boolean acceptFileName (File pathname) {
		// The parent check runs first, so on UNIX a name ending in a tilde is rejected before the
		// pattern is tried.
		if (super.acceptFileName (pathname)) {
			if (null == filter) return true;
			// Only the name part is matched, not the directory path.
			if (filter.allow (pathname.getName ())) {
				if (logger.isDebugEnabled ())
					logger.debug ("File " + pathname + " matches the specified pattern: '" + filter + "'");
				return true;
			}
			else {
				if (logger.isDebugEnabled ())
					logger.debug ("File " + pathname + " ignored because the file name does not match the specified pattern: '" + filter + "'");
				return false;
			}
		}
		else
			return false;
	}

}
