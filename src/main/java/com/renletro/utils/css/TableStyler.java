/*
 * Reads the "highlights" property of each column in a table or row and builds one Highlighter per
 * column that has rules, keyed by the column. While building, it records by column position which
 * highlighters apply to whole rows. Later, getStyle and getHighlight look up a cell's column in
 * that map and ask its Highlighter for the matching Highlight, falling back to the optional
 * default style.
 */
package com.renletro.utils.css;

import com.renletro.utils.Property;
import com.renletro.utils.data.Table;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableStyler implements Iterable<Map.Entry<Table.Column, Highlighter>> {

	/**
	 * The property value may be a Collection, a single Highlight or an array, and elements that
	 * are not Highlights are dropped. The result is null when the property is missing, its value
	 * is null, the value has another type, or the collection is empty. An empty array, by
	 * contrast, yields an empty list.
	 */
	public static List<Highlight> extractRules (Table.Column col){
		Property<?> p = col.getProperties().get("highlights");
		if (null != p && null != p.getValue()){
			if (p.getValue() instanceof Collection<?>)
				return extractFromCollection(p.getValue());
			else if (p.getValue() instanceof Highlight){
				ArrayList<Highlight> one = new ArrayList<Highlight>();
				one.add((Highlight)p.getValue());
				return one;
			} else if (p.getValue().getClass().isArray())
				return extractFromArray(p.getValue());
		} return null;
	}

	@SuppressWarnings("all")
	private static List<Highlight> extractFromArray (Object value){
		ArrayList<Highlight> copied = new ArrayList<Highlight>();
		int size = Array.getLength(value);
		for (int i=0; i<size; i++){
			Object entry = Array.get(value, i);
			if (entry instanceof Highlight)
				copied.add((Highlight)entry);
		} return copied;
	}

	private static List<Highlight> extractFromCollection (Object list){
		Collection<?> entries = (Collection<?>)list;
		if (!entries.isEmpty()){
			ArrayList<Highlight> copied = new ArrayList<Highlight>();
			for (Object o : entries)
				if (o instanceof Highlight)
					copied.add((Highlight)o);
			return copied;
		} return null;
	}

	private final HashMap<Table.Column, Highlighter> map;
	private final Style        defaultStyle;
	/**
	 * Indexed by cell or column position. An entry is true when that column's Highlighter reports
	 * itself as a row highlighter, and entries stay false for columns without rules.
	 */
	private final boolean[]    rowHighlights;
	private       boolean      hasRowHighlights;

	public TableStyler (Table.Row input){
		this.rowHighlights = new boolean[input.getCellCount()];
		// Sized to the column count with load factor 1, so adding one highlighter per column never
		// triggers a resize.
		this.map = new HashMap<Table.Column, Highlighter>(input.getCellCount(), 1f);
		this.defaultStyle = null;
		this.createHighlighters(input, this.defaultStyle);
	}

	public TableStyler (Table input){
		this.rowHighlights = new boolean[input.getColumnCount()];
		this.map = new HashMap<Table.Column, Highlighter>(input.getColumnCount(), 1f);
		this.defaultStyle = null;
		this.createHighlighters(input, this.defaultStyle);
	}

	public TableStyler (Table.Row input, Style defaultStyle){
		this.rowHighlights = new boolean[input.getCellCount()];
		this.map = new HashMap<Table.Column, Highlighter>(input.getCellCount(), 1f);
		this.defaultStyle = defaultStyle;
		this.createHighlighters(input, this.defaultStyle);
	}

	public TableStyler (Table input, Style defaultStyle){
		this.rowHighlights = new boolean[input.getColumnCount()];
		this.map = new HashMap<Table.Column, Highlighter>(input.getColumnCount(), 1f);
		this.defaultStyle = defaultStyle;
		this.createHighlighters(input, this.defaultStyle);
	}

	/**
	 * Returns the internal array itself, so changes made by the caller are seen by this styler.
	 */
	public boolean[] rowHighlights (){
		return this.rowHighlights;
	}

	public boolean hasRowHighlighter (){
		return this.hasRowHighlights;
	}

	/**
	 * Cells whose column is null are skipped. If two cells share a column, the later cell's
	 * Highlighter replaces the earlier one in the map, but both positions are flagged.
	 */
	private void createHighlighters (Table.Row input, Style defaultStyle){
		for (int i=0; i<this.rowHighlights.length; i++){
			Table.Column col = input.getCell(i).getColumn();
			if (null != col){
				List<Highlight> rules = extractRules(col);
				if (null != rules){
					Highlighter highlight = new Highlighter(rules, defaultStyle);
					this.map.put(col, highlight);
					this.rowHighlights[i] = highlight.isRowHighlighter();
					this.hasRowHighlights |= this.rowHighlights[i];
				}
			}
		}
	}

	private void createHighlighters (Table input, Style defaultStyle){
		List<Table.Column> columns = input.getColumns();
		for (int i=0; i<rowHighlights.length; i++){
			Table.Column col = columns.get(i);
			List<Highlight> rules = extractRules(col);
			if (null != rules){
				Highlighter highlight = new Highlighter(rules, defaultStyle);
				this.map.put(col, highlight);
				this.rowHighlights[i] = highlight.isRowHighlighter();
				this.hasRowHighlights |= this.rowHighlights[i];
			}
		}
	}

	/**
	 * Falls back to defaultStyle, which may be null, when the cell has no column, the column has
	 * no Highlighter, or no Highlight matches the cell.
	 */
	public Style getStyle (Table.Cell cell){
		Style style = this.defaultStyle;
		if (null == cell.getColumn())
			return this.defaultStyle;
		Highlighter rules = this.map.get(cell.getColumn());
		if (null != rules){
			Highlight h = rules.getHighlight(cell);
			if (null != h)
				style = h.style();
		} return style;
	}

	public Highlight getHighlight (Table.Cell cell){
		if (null == cell.getColumn())
			return null;
		Highlighter rules = this.map.get(cell.getColumn());
		if (null != rules)
			return rules.getHighlight(cell);
		return null;
	}

	@Override
	public Iterator<Map.Entry<Table.Column, Highlighter>> iterator() {
		return this.map.entrySet().iterator();
	}

	/**
	 * True if there is anything to apply: a default style, at least one column Highlighter, or a
	 * row highlighter.
	 */
	public boolean hasRules() {
		return null != this.defaultStyle || !this.map.isEmpty() || this.hasRowHighlighter();
	}

}
