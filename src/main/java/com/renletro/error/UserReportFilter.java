/*
 * Predicates over report entries, used by UserReport.filter(UserReportFilter...), where an entry
 * survives if any filter allows it. The nested classes match by code, by category or by
 * case-insensitive source.
 */
package com.renletro.error;

import java.util.Arrays;

public interface UserReportFilter {

	public boolean allow(UserReport.Entry entry);
	
	
	public static class CodeFilter implements UserReportFilter{

		private final int[] codes;
		
		public CodeFilter(int... code){
			this.codes = code;
		}
		
		@Override
		public boolean allow(UserReport.Entry entry){
			// Entries without a code never pass; the stored Integer is unboxed for the comparison.
			for(int i : codes)
				if(null != entry.getCode() && i == entry.getCode())
					return true;
			return false;
		}
		
		@Override
		public String toString(){
			return "CodeFilter:{codes:" + Arrays.toString(codes) + "}";
		}
	}

	public static class CategoryFilter implements UserReportFilter{

		private final UserReport.Category[] cat;
		
		public CategoryFilter(UserReport.Category... cat){
			this.cat = cat;
		}
		
		@Override
		public boolean allow(UserReport.Entry entry){
			for(UserReport.Category c: cat)
				if(c == entry.getCategory())
					return true;
			return false;
		}
		
		@Override
		public String toString(){
			return "CategoryFilter:{cat:" + Arrays.toString(cat) + "}";
		}
	}
	

	public static class SourceFilter implements UserReportFilter{
		
		private final String[] sources;
		
		public SourceFilter(String... source){
			this.sources = source;
		}
		
		@Override
		public boolean allow(UserReport.Entry entry){
			// An entry with a null source never matches, since equalsIgnoreCase(null) is false.
			for(String s: sources)
				if(s.equalsIgnoreCase(entry.getSource()))
					return true;
			return false;
		}
		
		@Override
		public String toString(){
			return "SourceFilter {sources:" + Arrays.toString(sources) + "}";
		}
		
	}
}
