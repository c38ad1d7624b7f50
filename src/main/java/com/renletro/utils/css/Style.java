/*
 * Holds one named set of CSS-like cell formatting properties (colours, font, border, alignment)
 * and converts between that set and a "name {key:value;...}" text form. The constructor or fromMap
 * parses text or a map, and each entry goes through its setter. Each setter normalises its input:
 * recognised keywords become the class constants, AUTO colours become null, and sizes are clamped.
 * Because a null or 0 field always means "not set", toInlineString, equals and the is...Defined
 * checks can all treat null or 0 as absent.
 */
package com.renletro.utils.css;

import com.renletro.utils.io.MapSerialiser;
import com.renletro.utils.text.Strings;

import java.io.Serializable;
import java.util.Map;

public class Style implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Upper bounds for border width and font size; setBorderWidth and setFontSize clamp larger
	 * values down to these.
	 */
	private static final int MAX_BORDER_SIZE = 9;
	private static final int MAX_FONT_SIZE = 96;

	protected static final String INLINE_NAME = "inline";
	private static final char ENTRY_SEPARATOR = ';';
	private static final char VALUE_SEPARATOR = ':';

    public static final String COLOR = "color";
    public static final String BACKGROUND_COLOR = "background-color";
    public static final String FONT_WEIGHT = "font-weight";
    public static final String FONT_STYLE = "font-style";
    public static final String FONT_SIZE = "font-size";
    public static final String BORDER_WIDTH = "border-width";
    public static final String BORDER_COLOR = "border-color";
    public static final String BORDER_STYLE = "border-style";
    public static final String TEXT_ALIGN = "text-align";
    public static final String VIRTICAL_ALIGN = "vertical-align";

    public static final String NORMAL = "normal";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String SOLID = "solid";
    public static final String DOTTED = "dotted";
    public static final String DASHED = "dashed";
    public static final String DOUBLE = "double";

    public static final String CENTER = "center";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String JUSTIFY = "justify";

    public static final String MIDDLE = "middle";
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";

    public static final String POINT_SUFFIX = "pt";

    public static final String XML_NAME = "style";

 	/**
 	 * Parser built from a template that uses the same brace, ':' and ';' characters that toString
 	 * and toInlineString write, so text produced by toString can be fed back into the constructor.
 	 */
 	private static final MapSerialiser MAP_HANDLER = MapSerialiser.createFromTemplate("{a:b;c:d}");

	/**
	 * Every property field below uses null (or 0 for the ints) to mean "not set", and
	 * toInlineString omits such fields.
	 */
	protected final String name;
	protected Colour color;
	protected Colour backgroundColor;
	protected String  fontWeight;
	protected String  fontStyle;
	protected int     fontSize;
	protected int     borderWidth;
	protected Colour  borderColor;
	protected String  borderStyle;
	protected String  textAlign;
	protected String  verticalAlign;

	/**
	 * Accepts three input shapes. Given "header {font-weight:bold}", the name becomes "header" and
	 * the braced part is parsed. Given "font-weight:bold" (a colon but no brace), the name becomes
	 * "inline" and the whole string is parsed. Any other text is taken as the bare name with no
	 * properties. A null argument throws NullPointerException at indexOf.
	 */
	public Style (String name){
		if (-1 != name.indexOf('{')){
			int idx = name.indexOf('{');
			this.name = name.substring(0, idx).trim();
			this.fromMap((Map<?,?>)MAP_HANDLER.fromString(name.substring(idx)));
		} else if (-1 != name.indexOf(VALUE_SEPARATOR)){
			this.name = INLINE_NAME;
			this.fromMap((Map<?,?>)MAP_HANDLER.fromString(name));
		} else this.name = name;
	}

	@SuppressWarnings("all")
	public Style fromMap (Map<?,?> map){
		for (Map.Entry<?, ?> entry : map.entrySet()){
			if (entry.getValue() == null)
				continue;
			if (COLOR.equalsIgnoreCase(entry.getKey().toString()))
				this.setColor(entry.getValue().toString());
			else if (BACKGROUND_COLOR.equalsIgnoreCase(entry.getKey().toString()))
				this.setBackgroundColor(entry.getValue().toString());
			else if (FONT_WEIGHT.equalsIgnoreCase(entry.getKey().toString()))
				this.setFontWeight(entry.getValue().toString());
			else if (FONT_STYLE.equalsIgnoreCase(entry.getKey().toString()))
				this.setFontStyle(entry.getValue().toString());
			else if (FONT_SIZE.equalsIgnoreCase(entry.getKey().toString())){
				if (entry.getValue() instanceof Number)
					this.setFontSize(((Number)entry.getValue()).intValue());
				else this.setFontSize(entry.getValue().toString());
			} else if (BORDER_WIDTH.equalsIgnoreCase(entry.getKey().toString())){
				if (entry.getValue() instanceof Number)
					this.setBorderWidth(((Number)entry.getValue()).intValue());
				else this.setBorderWidth(entry.getValue().toString());
			} else if (BORDER_COLOR.equalsIgnoreCase(entry.getKey().toString()))
				this.setBorderColor(entry.getValue().toString());
			else if (BORDER_STYLE.equalsIgnoreCase(entry.getKey().toString()))
				this.setBorderStyle(entry.getValue().toString());
			else if (TEXT_ALIGN.equalsIgnoreCase(entry.getKey().toString()))
				this.setTextAlign(entry.getValue().toString());
			else if (VIRTICAL_ALIGN.equalsIgnoreCase(entry.getKey().toString()))
				this.setVirticalAlign(entry.getValue().toString());
		}
		return this;
	}

	public String getTextAlign (){
		return this.textAlign;
	}

	/**
	 * Stores the canonical constant rather than the caller's string, so "CENTER" becomes CENTER
	 * and equals can use String.equals. A null or unknown value clears the field.
	 */
	public void setTextAlign (String value){
		if (LEFT.equalsIgnoreCase(value))
			this.textAlign = LEFT;
		else if (RIGHT.equalsIgnoreCase(value))
			this.textAlign = RIGHT;
		else if (CENTER.equalsIgnoreCase(value))
			this.textAlign = CENTER;
		else if (JUSTIFY.equalsIgnoreCase(value))
			this.textAlign = JUSTIFY;
		else this.textAlign = null;
	}

	public String getVirticalAlign (){
		return this.verticalAlign;
	}

	/**
	 * Works like setTextAlign: a null or unknown value clears the field instead of being kept.
	 */
	public void setVirticalAlign (String value){
		if (MIDDLE.equalsIgnoreCase(value))
			this.verticalAlign = MIDDLE;
		else if (TOP.equalsIgnoreCase(value))
			this.verticalAlign = TOP;
		else if (BOTTOM.equalsIgnoreCase(value))
			this.verticalAlign = BOTTOM;
		else this.verticalAlign = null;
	}

	public String getColorName (){
		if (null != color)
			return color.getExcelName();
		return null;
	}

	public Colour getColor (){
		return this.color;
	}

	/**
	 * Colour.AUTO is stored as null, so an automatic colour counts as unset in isColourDefined and
	 * is left out of toInlineString.
	 */
	public Style setColor (Colour color){
		if (color != Colour.AUTO)
			this.color = color;
		else this.color = null;
		return this;
	}

	/**
	 * Text is parsed through Colour.parse, and an AUTO result is then stored as null, just as in
	 * the Colour overload.
	 */
	public Style setColor (String color){
		Colour c = Colour.parse(color);
		if (c != Colour.AUTO)
			this.color = c;
		else this.color = null;
		return this;
	}

	public String getBackgroundColorName (){
		if (null != backgroundColor)
			return backgroundColor.getExcelName();
		return null;
	}

	public Colour getBackgroundColor (){
		return this.backgroundColor;
	}

	public Style setBackgroundColor (Colour backgroundColor){
		if (backgroundColor != Colour.AUTO)
			this.backgroundColor = backgroundColor;
		else this.backgroundColor = null;
		return this;
	}

	public Style setBackgroundColor (String backgroundColor){
		Colour c = Colour.parse(backgroundColor);
		if (c != Colour.AUTO)
			this.backgroundColor = c;
		else this.backgroundColor = null;
		return this;
	}

	public String getFontWeight (){
		return this.fontWeight;
	}

	/**
	 * Only "bold" and "normal" (any case) are kept. Anything else, such as "700", clears the
	 * weight.
	 */
	public Style setFontWeight (String fontWeight){
		if (null == fontWeight)
			this.fontWeight = null;
		else if (BOLD.equalsIgnoreCase(fontWeight))
			this.fontWeight = BOLD;
		else if (NORMAL.equalsIgnoreCase(fontWeight))
			this.fontWeight = NORMAL;
		else this.fontWeight = null;
		return this;
	}

	public String getFontStyle (){
		return this.fontStyle;
	}

	public Style setFontStyle (String fontStyle){
		if (null == fontStyle)
			this.fontStyle = null;
		else if (ITALIC.equalsIgnoreCase(fontStyle))
			this.fontStyle = ITALIC;
		else if (NORMAL.equalsIgnoreCase(fontStyle))
			this.fontStyle = NORMAL;
		else this.fontStyle = null;
		return this;
	}

	public String getBorderStyle (){
		return this.borderStyle;
	}

	public Style setBorderStyle (String borderStyle){
		if (null == borderStyle)
			this.borderStyle = null;
		else if (SOLID.equalsIgnoreCase(borderStyle))
			this.borderStyle = SOLID;
		else if (DOTTED.equalsIgnoreCase(borderStyle))
			this.borderStyle = DOTTED;
		else if (DASHED.equalsIgnoreCase(borderStyle))
			this.borderStyle = DASHED;
		else if (DOUBLE.equalsIgnoreCase(borderStyle))
			this.borderStyle = DOUBLE;
		else this.borderStyle = null;
		return this;
	}

	public int getFontSize (){
		return this.fontSize;
	}

	/**
	 * Strips a trailing "pt" and then parses the rest. "12pt" gives 12, "200pt" is clamped to 96,
	 * and null, empty or non-numeric text gives 0 (unset). If parseInt throws, the exception is
	 * swallowed and the field is not changed.
	 */
	public Style setFontSize (String fontSize){
		if (null == Strings.emptyToNull(fontSize))
			this.fontSize = 0;
		else {
			if (fontSize.endsWith(POINT_SUFFIX))
				fontSize = fontSize.substring(0, fontSize.lastIndexOf(POINT_SUFFIX));
			if (Strings.isNumber(fontSize)){
				try {
					this.setFontSize(Integer.parseInt(fontSize));
				} catch (Exception ex){} // highly unlikely and unimportant to handle; just ignore
			} else this.fontSize = 0;
		}
		return this;
	}

	/**
	 * Clamps to the range 0..MAX_FONT_SIZE. Zero or a negative value means unset, so -5 becomes 0
	 * and 120 becomes 96.
	 */
	public Style setFontSize (int fontSize){
		if (fontSize <= 0)
			this.fontSize = 0;
		else if (fontSize > MAX_FONT_SIZE)
			this.fontSize = MAX_FONT_SIZE;
		else this.fontSize = fontSize;
		return this;
	}

	public int getBorderWidth (){
		return this.borderWidth;
	}

	/**
	 * Same parsing as setFontSize(String), but the result is clamped by the int overload to
	 * 0..MAX_BORDER_SIZE. For example, "12pt" gives 9.
	 */
	public Style setBorderWidth (String borderWidth){
		if (null == borderWidth || 0 == borderWidth.length())
			this.borderWidth = 0;
		else {
			if (borderWidth.endsWith("pt"))
				borderWidth = borderWidth.substring(0, borderWidth.lastIndexOf("pt"));
			if (Strings.isNumber(borderWidth)){
				try {
					this.setBorderWidth(Integer.parseInt(borderWidth));
				} catch (Exception ex){} // highly unlikely and unimportant to handle; just ignore
			} else this.borderWidth = 0;
		}
		return this;
	}

	public Style setBorderWidth (int borderWidth){
		if (borderWidth <= 0)
			this.borderWidth = 0;
		else if (borderWidth > MAX_BORDER_SIZE)
			this.borderWidth = MAX_BORDER_SIZE;
		else this.borderWidth = borderWidth;
		return this;
	}

	public String getBorderColorName (){
		if (null != borderColor)
			return borderColor.getExcelName();
		return null;
	}

	public Colour getBorderColor (){
		return this.borderColor;
	}

	public Style setBorderColor (String color){
		Colour c = Colour.parse(color);
		if (c != Colour.AUTO)
			this.borderColor = c;
		else this.borderColor = null;
		return this;
	}

	public Style setBorderColor (Colour borderColor){
		if (borderColor != Colour.AUTO)
			this.borderColor = borderColor;
		else this.borderColor = null;
		return this;
	}

	public String getName (){
		return this.name;
	}

    @Override
	public boolean equals (Object obj){
		if (null == obj) return false;
		if (this == obj) return true;
		if (obj instanceof Style){
			Style other = (Style)obj;
			if (null == this.name){
				if (null != other.name)
					return false;
			} else if (!this.name.equals(other.name)) return false;
			if (null == this.color){
				if (null != other.color)
					return false;
			} else if (!this.color.equals(other.color)) return false;
			if (null == this.backgroundColor){
				if (null != other.backgroundColor)
					return false;
			} else if (!this.backgroundColor.equals(other.backgroundColor)) return false;
			if (null == this.fontWeight){
				if (null != other.fontWeight)
					return false;
			} else if (!this.fontWeight.equals(other.fontWeight)) return false;
			if (null == this.fontStyle){
				if (null != other.fontStyle)
					return false;
			} else if (!this.fontStyle.equals(other.fontStyle)) return false;
			if (this.fontSize != other.fontSize) return false;
			if (null == this.textAlign){
				if (null != other.textAlign)
					return false;
			} else if (!this.textAlign.equals(other.textAlign)) return false;
			if (null == this.verticalAlign){
				if (null != other.verticalAlign)
					return false;
			} else if (!this.verticalAlign.equals(other.verticalAlign)) return false;
			if (this.borderWidth != other.borderWidth) return false;
			if (null == this.borderColor){
				if (null != other.borderColor)
					return false;
			} else if (!this.borderColor.equals(other.borderColor)) return false;
			if (null == this.borderStyle){
				if (null != other.borderStyle)
					return false;
			} else if (!this.borderStyle.equals(other.borderStyle)) return false;
			return true;
		} return false;
	}

    @Override
	public int hashCode (){
		return this.toString().hashCode();
	}

    @Override
	public String toString (){
		StringBuilder builder = new StringBuilder(128);
		builder.append(this.name).append(" {");
		builder.append(this.toInlineString());
		return builder.append('}').toString();
	}

	/**
	 * Writes only the set properties, always in this fixed order, with ';' placed before each
	 * entry after the first and no trailing separator. For example, bold weight plus size 12 gives
	 * "font-weight:bold;font-size:12". Sizes are written without the "pt" suffix, which the
	 * setters accept either way, and colours are written as getHex values.
	 */
	public String toInlineString (){
		StringBuilder builder = new StringBuilder(128);
		if (null != color)
			builder.append(COLOR).append(VALUE_SEPARATOR).append(color.getHex());
		if (null != backgroundColor){
			if (builder.length() != 0)
				builder.append(ENTRY_SEPARATOR);
			builder.append(BACKGROUND_COLOR).append(VALUE_SEPARATOR).append(backgroundColor.getHex());
		}
		if (null != fontWeight){
			if (builder.length() != 0)
				builder.append(ENTRY_SEPARATOR);
			builder.append(FONT_WEIGHT).append(VALUE_SEPARATOR).append(fontWeight);
		}
		if (null != fontStyle){
			if (builder.length() != 0)
				builder.append(ENTRY_SEPARATOR);
			builder.append(FONT_STYLE).append(VALUE_SEPARATOR).append(fontStyle);
		}
		if (this.fontSize > 0){
			if (builder.length() != 0)
				builder.append(ENTRY_SEPARATOR);
			builder.append(FONT_SIZE).append(VALUE_SEPARATOR).append(this.fontSize);
		}
		if (null != this.textAlign){
			if (builder.length() != 0)
				builder.append(ENTRY_SEPARATOR);
			builder.append(TEXT_ALIGN).append(VALUE_SEPARATOR).append(this.textAlign);
		}
		if (null != this.verticalAlign){
			if (builder.length() != 0)
				builder.append(ENTRY_SEPARATOR);
			builder.append(VIRTICAL_ALIGN).append(VALUE_SEPARATOR).append(this.verticalAlign);
		}
		if (this.borderWidth > 0){
			if (builder.length() != 0)
				builder.append(ENTRY_SEPARATOR);
			builder.append(BORDER_WIDTH).append(VALUE_SEPARATOR).append(this.borderWidth);
		}
		if (null != borderColor){
			if (builder.length() != 0)
				builder.append(ENTRY_SEPARATOR);
			builder.append(BORDER_COLOR).append(VALUE_SEPARATOR).append(borderColor.getHex());
		}
		if (null != borderStyle){
			if (builder.length() != 0)
				builder.append(ENTRY_SEPARATOR);
			builder.append(BORDER_STYLE).append(VALUE_SEPARATOR).append(borderStyle);
		}
		return builder.toString();
	}

	public boolean isFontDefined (){
		return null != fontWeight || null != fontStyle || 0 != fontSize;
	}

	public boolean isBorderDefined (){
		return 0 != borderWidth || null != borderColor || null != borderStyle;
	}

	public boolean isColourDefined (){
		return null != color || null != backgroundColor;
	}

	/**
	 * Alignment fields are not counted by any of the three checks, so a style that sets only
	 * text-align still reports false here.
	 */
	public boolean isNotDefault (){
		return this.isColourDefined() || this.isBorderDefined() || this.isFontDefined();
	}

}
