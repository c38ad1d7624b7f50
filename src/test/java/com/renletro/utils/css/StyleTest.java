/*
 * Tests that Style parses a CSS-like rule into its name, colours, font, border and alignment
 * values. It also tests that Colour resolves names, hex codes and plain numbers to palette entries
 * that line up with POI's HSSFColor indices and RGB triplets.
 */
package com.renletro.utils.css;

import static org.junit.Assert.*;

import org.apache.poi.hssf.util.HSSFColor;
import org.junit.Test;

public class StyleTest {

	@Test
	public void styleIsReadFromCssText() {
		// The style name comes before the brace and declarations are separated by ";". Colours
		// appear as hex, as a palette constant, and as the name "dark teal" with a space in it.
		Style s = new Style("header {color:#FF0000; background-color:SKY_BLUE; font-weight:BOLD;"
				+ " font-size:12pt; border-style:solid; border-width:2; border-color:dark teal; text-align:center}");
		assertEquals("header", s.getName());
		assertEquals(Colour.RED, s.getColor());
		assertEquals(Colour.SKY_BLUE, s.getBackgroundColor());
		assertEquals(Style.BOLD, s.getFontWeight());
		// The "pt" unit is dropped, leaving the number 12.
		assertEquals(12, s.getFontSize());
		assertEquals(Style.SOLID, s.getBorderStyle());
		assertEquals(2, s.getBorderWidth());
		assertEquals(Colour.DARK_TEAL, s.getBorderColor());
		assertEquals(Style.CENTER, s.getTextAlign());
	}

	@Test
	public void coloursParseAndMatchTheExcelPalette() {
		assertEquals(Colour.TEAL, Colour.parse("teal"));
		assertEquals(Colour.RED, Colour.parse("#ff0000"));
		// A bare number string also parses, and "10" is expected to give RED.
		assertEquals(Colour.RED, Colour.parse("10"));
		// An unknown name falls back to AUTO instead of throwing.
		assertEquals(Colour.AUTO, Colour.parse("nonsense"));
		// "#FE0101" is not an exact palette entry, so the closest palette colour, RED, is chosen.
		assertEquals(Colour.RED, Colour.toNearestExcelColour("#FE0101"));
		assertEquals(HSSFColor.SKY_BLUE.index, Colour.parse("SKY_BLUE").getPOIIndex());
		assertEquals(Colour.SKY_BLUE, Colour.parse("sky_blue"));
		assertEquals(Colour.DARK_TEAL, Colour.toNearestExcelColour("#003366"));
		// The expected RGB is POI's own triplet for DARK_TEAL's index, so the test checks that
		// Colour and POI agree.
		short[] teal = HSSFColor.getIndexHash().get((int) Colour.DARK_TEAL.getPOIIndex()).getTriplet();
		assertArrayEquals(new int[] {teal[0], teal[1], teal[2]}, Colour.parse("DARK_TEAL").getRGB());
	}
}
