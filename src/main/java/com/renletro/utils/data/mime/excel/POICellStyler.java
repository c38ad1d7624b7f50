/*
 * Chooses a POI style for each table cell from highlight rules attached to its column. Either
 * constructor, given one row or a whole table, builds a Highlighter for each column that
 * TableStyler.extractRules returns rules for, and stores it in a map keyed by column. getStyle
 * then finds the cell's column, asks its Highlighter for a matching Highlight and wraps it in a
 * new POIStyle, falling back to the default style.
 */
package com.renletro.utils.data.mime.excel;

import com.renletro.utils.css.Highlight;
import com.renletro.utils.css.Highlighter;
import com.renletro.utils.css.RowHighlight;
import com.renletro.utils.css.TableStyler;
import com.renletro.utils.data.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POICellStyler {

	private final Map<Table.Column,Highlighter> tests;
	private final POIStyle defaultStyle;

	public POICellStyler(final Table.Row input, final POIStyle defaultStyle) {
		// Capacity is the count plus a third. For example, 9 cells gives 12, and at HashMap's 0.75
		// load factor 12 holds 9 entries without resizing.
		this.tests = new HashMap<>(input.getCellCount()+(input.getCellCount()/3));
		this.defaultStyle = defaultStyle;
		createHighlighters(input, defaultStyle);
		}

	public POICellStyler(final Table input, final POIStyle defaultStyle) {
		this.tests = new HashMap<>(input.getColumnCount()+(input.getColumnCount()/3));
		this.defaultStyle = defaultStyle;
		createHighlighters(input, defaultStyle);
		}

	private void createHighlighters(final Table.Row input, final POIStyle defaultStyle) {
		for (Table.Cell cell : input) {
			final Table.Column col = cell.getColumn();

			// The map is keyed by column, so cells without one get no Highlighter.
			if (null == col) {
				continue;
				}

			List<Highlight> rules = TableStyler.extractRules(col);
			if (null != rules) {
				this.tests.put(col, new Highlighter(rules, defaultStyle));
				}
			}
		}

	private void createHighlighters(final Table input, final POIStyle defaultStyle) {
		List<Table.Column> columns = input.getColumns();
		for (Table.Column col : columns) {
			List<Highlight> rules = TableStyler.extractRules(col);
			if (null != rules) {
				this.tests.put(col, new Highlighter(rules, defaultStyle));
				}
			}

		}


	public POIStyle getStyle(final Table.Cell cell) {
		POIStyle style = defaultStyle;

		if (null == cell.getColumn()) {
			return defaultStyle;
			}

		Highlighter rules = this.tests.get(cell.getColumn());
		if (null != rules) {
			final Highlight h = rules.getHighlight(cell);

			// A RowHighlight gives a style flagged for the whole row that carries the highlight's
			// priority. A plain highlight only copies its style, and no match keeps the default.
			if (h instanceof RowHighlight) {
				style =
					new POIStyle(h.style())
					.setRowStyle(true)
					.setPriority(h.priority());
				}
			else
			if (null != h) {
				style = new POIStyle(h.style());
				}
			}

		return style;
		}
	}
