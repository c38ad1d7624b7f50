/*
 * Extends the CSS-like Style with conversion into Apache POI cell styles and fonts, bound to one
 * workbook at a time. Each conversion method first calls useWorkbook, which drops every cached POI
 * object when the workbook's hash code differs from the remembered one. POI styles and fonts
 * belong to the workbook that created them. Cell styles are cached one per data format plus one
 * with no format, and applyStyle fills each from the border, fill, font and alignment fields. The
 * conversion methods are synchronized because they share this cache.
 */
package com.renletro.utils.data.mime.excel;

import com.renletro.utils.css.Style;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Wrapper around a TableStyler styles to be able to convert them into POI styles
 */
public class POIStyle extends Style {

	private static final long serialVersionUID = 1L;

	private int wbHash;		// hashcode of a workbook associated with this the POI Styles
	private transient Font font;
	private transient CellStyle autoFormatStyle;			// style without an explicit data format
	private boolean isRowStyle;
	private int priority;

	/**
	 * All POI objects are transient. After deserialization this map is null, because field
	 * initializers do not run then, and useWorkbook detects the null and rebuilds it.
	 */
	private transient Map<Short,CellStyle> cached = new HashMap<>();

	public POIStyle(final String name) {
		super(name);
		}

	public POIStyle(final Style orig) {
		// A null original yields an unstyled style named "inline". Otherwise the visual fields are
		// copied, but not the POI caches, row flag or priority.
		super(null != orig ? orig.getName() : "inline");

		if (null != orig) {
			this.color = orig.getColor();
			this.backgroundColor = orig.getBackgroundColor();
			this.fontWeight = orig.getFontWeight();
			this.fontStyle = orig.getFontStyle();
			this.fontSize = orig.getFontSize();
			this.borderWidth = orig.getBorderWidth();
			this.borderColor = orig.getBorderColor();
			this.borderStyle = orig.getBorderStyle();
			this.textAlign = orig.getTextAlign();
			this.verticalAlign = orig.getVirticalAlign();
			}
		}

	public synchronized CellStyle toPOICellStyle(final Workbook workbook, final short dataFormat) {
		useWorkbook(workbook);
		CellStyle forFormat = cached.get(dataFormat);

		// On a miss this creates a style, applies the visual fields and only then sets the data
		// format. Each format code therefore gets its own workbook style, for example one for
		// dates and another for currency.
		if ((null == forFormat) || (wbHash != workbook.hashCode())) {
			forFormat = workbook.createCellStyle();
			applyStyle(workbook, forFormat);
			forFormat.setDataFormat(dataFormat);

			cached.put(dataFormat, forFormat);

			this.wbHash = workbook.hashCode();
			}

		return forFormat;
		}

	private void useWorkbook(final Workbook workbook) {
		// Comparing hash codes detects a switch to another workbook, and reusing the old objects
		// there would attach foreign styles.
		if ((null == this.cached) || (this.wbHash != workbook.hashCode())) {
			this.cached = new HashMap<>();
			this.autoFormatStyle = null;
			this.font = null;
			this.wbHash = workbook.hashCode();
			}
		}

	public synchronized CellStyle toPOICellStyle(final Workbook workbook) {
		useWorkbook(workbook);
		// This style never has setDataFormat called, so it keeps the workbook's default format.
		if ((null == this.autoFormatStyle) || (this.wbHash != workbook.hashCode())) {
			this.autoFormatStyle = workbook.createCellStyle();
			applyStyle(workbook, this.autoFormatStyle);
			this.wbHash = workbook.hashCode();
			}

		return autoFormatStyle;
		}

	private void applyStyle(final Workbook workbook, final CellStyle style) {
		// Border colour is only applied when a non-zero width has produced a border.
		if (0 != this.borderWidth) {
			setBorder(style);

			if (null != this.borderColor) {
				setBorderColour(style, this.borderColor.getPOIIndex());
				}
			}
		if (null != this.backgroundColor) {
			// POI shows a cell background through the fill foreground, so a solid pattern is
			// needed for the colour to appear.
			style.setFillForegroundColor(this.backgroundColor.getPOIIndex());
			style.setFillPattern(CellStyle.SOLID_FOREGROUND);
			}

		// toPOIFont caches the font, so every style this object builds for one workbook shares a
		// single Font.
		if ((null != this.color) || this.isFontDefined()) {
			style.setFont(toPOIFont(workbook));
			}

		if (null != this.textAlign) {
			setAlignment(style);
			}

		if (null != this.verticalAlign) {
			setVerticalAlignment(style);
			}
		}

	private void setAlignment(final CellStyle style) {
		// Matching ignores case, and an unrecognised value leaves the POI default alignment
		// unchanged.
		if ("left".equalsIgnoreCase(this.textAlign)) {
			style.setAlignment(CellStyle.ALIGN_LEFT);
			}
		else
		if ("right".equalsIgnoreCase(this.textAlign)) {
			style.setAlignment(CellStyle.ALIGN_RIGHT);
			}
		else
		if ("center".equalsIgnoreCase(this.textAlign)) {
			style.setAlignment(CellStyle.ALIGN_CENTER);
			}
		else
		if ("justify".equalsIgnoreCase(this.textAlign)) {
			style.setAlignment(CellStyle.ALIGN_JUSTIFY);
			}
		}

	private void setVerticalAlignment(final CellStyle style) {
		if ("middle".equalsIgnoreCase(this.verticalAlign)) {
			style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
			}
		else
		if ("top".equalsIgnoreCase(this.verticalAlign)) {
			style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			}
		else
		if ("bottom".equalsIgnoreCase(this.verticalAlign)) {
			style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
			}
		}


	private void setBorderColour(final CellStyle style, final short value) {
		style.setBottomBorderColor(value);
		style.setLeftBorderColor(value);
		style.setRightBorderColor(value);
		style.setTopBorderColor(value);
		}

	private void setBorder(final CellStyle style) {
		// The width picks the line weight: 1 is hair, 2 is thin, 3 is medium and 4 to 9 are thick.
		// Dashed, dotted or double in borderStyle (matched case-sensitively) replaces the weight,
		// and from 3 up dashed becomes medium dashed. Other widths, such as 12, set no border.
		switch (this.borderWidth) {
			case 1:
				if ("dashed".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DASHED);
					}
				else
				if ("dotted".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DOTTED);
					}
				else
				if ("double".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DOUBLE);
					}
				else
					setBorder(style, CellStyle.BORDER_HAIR);
				break;

			case 2:
				if ("dashed".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DASHED);
					}
				else
				if ("dotted".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DOTTED);
					}
				else
				if ("double".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DOUBLE);
					}
				else
					setBorder(style, CellStyle.BORDER_THIN);
				break;

			case 3:
				if ("dashed".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_MEDIUM_DASHED);
					}
				else
				if ("dotted".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DOTTED);
					}
				else
				if ("double".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DOUBLE);
					}
				else
					setBorder(style, CellStyle.BORDER_MEDIUM);
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if ("dashed".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_MEDIUM_DASHED);
					}
				else
				if ("dotted".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DOTTED);
					}
				else
				if ("double".equals(this.borderStyle)) {
					setBorder(style, CellStyle.BORDER_DOUBLE);
					}
				else
					setBorder(style, CellStyle.BORDER_THICK);
				break;

			default:
				break;
			}
		}

	private void setBorder(final CellStyle style, final short border) {
		style.setBorderBottom(border);
		style.setBorderLeft(border);
		style.setBorderRight(border);
		style.setBorderTop(border);
		}


	public synchronized Font toPOIFont(final Workbook workbook) {
		useWorkbook(workbook);
		// The font is built once per workbook from colour, bold weight, italic and size, and any
		// field left unset keeps the POI default.
		if ((null == this.font) || (this.wbHash != workbook.hashCode())) {
			this.font = workbook.createFont();
			this.wbHash = workbook.hashCode();

			if (null != this.color) {
				font.setColor(this.color.getPOIIndex());
				}

			if ("bold".equals(this.fontWeight)) {
				font.setBoldweight(Font.BOLDWEIGHT_BOLD);
				}

			if ("italic".equals(this.fontStyle)) {
				font.setItalic(true);
				}

			if (0 != this.fontSize) {
				// The point size is cast to short, so a size above 32767 would wrap.
				font.setFontHeightInPoints((short)this.fontSize);
				}
			}

		return this.font;
		}


	public boolean isRowStyle() {
		return this.isRowStyle;
		}

	public int priority() {
		return this.priority;
		}




	/**
	 * Returns this so that calls can be chained, as POICellStyler does when it builds row styles.
	 */
	public POIStyle setRowStyle(boolean isRowStyle) {
		this.isRowStyle = isRowStyle;
		return this;
		}

	public POIStyle setPriority(int priority) {
		this.priority = priority;
		return this;
		}
	}
