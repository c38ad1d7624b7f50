/*
 * Maps a fixed set of named colours to the Excel palette index, POI palette index, RGB triple, hex
 * string and display name that each constant returns, and converts between these forms. The first
 * block of constants each has its own palette slot. The later web colours borrow both indices from
 * a palette constant, so writing one of them out lands on a nearby palette slot. parse routes a
 * text value to a lookup by hex, POI index, Excel name or constant name; the searching lookups
 * fall back to AUTO, while the underscore branch uses valueOf and throws on an unknown name.
 * RGBToHex and hexToRGB convert between triples and hex text through Strings, and
 * toNearestExcelColour picks the constant at the smallest Euclidean RGB distance.
 */
package com.renletro.utils.css;

import com.renletro.utils.text.Strings;

/**
 * Declaration order matters: every search below walks values() from the top and returns the first
 * match, so when two constants share a hex, RGB or index the earlier one wins.
 */
public enum Colour {

	// -- Excel Standard Colours (including a few more web colours).
	BLACK {
		// For the first sixteen palette constants the POI index is the Excel index plus 8, e.g.
		// BLACK 0 → 8 and GREY_50 15 → 23.
		@Override
		public int getExcelIndex() { return 0; }
		@Override
		public int[] getRGB() { return new int[] {0, 0, 0}; }
		@Override
		public String getHex() { return "#000000"; }
		@Override
		public String getExcelName() { return "Black"; }
		@Override
		public short getPOIIndex() { return 8; }
	},
	
	WHITE {
		@Override
		public int getExcelIndex() { return 1; }
		@Override
		public int[] getRGB() { return new int[] {255, 255, 255}; }
		@Override
		public String getHex() { return "#FFFFFF"; }
		@Override
		public String getExcelName() { return "White"; }
		@Override
		public short getPOIIndex() { return 9; }
	},

	RED {
		@Override
		public int getExcelIndex() { return 2; }
		@Override
		public int[] getRGB() { return new int[] {255, 0, 0}; }
		@Override
		public String getHex() { return "#FF0000"; }
		@Override
		public String getExcelName() { return "Red"; }
		@Override
		public short getPOIIndex() { return 10; }
	},
	
	BRIGHT_GREEN {
		@Override
		public int getExcelIndex() { return 3; }
		@Override
		public int[] getRGB() { return new int[] {0, 255, 0}; }
		@Override
		public String getHex() { return "#00FF00"; }
		@Override
		public String getExcelName() { return "Bright Green"; }
		@Override
		public short getPOIIndex() { return 11; }
	},
	
	BLUE {
		@Override
		public int getExcelIndex() { return 4; }
		@Override
		public int[] getRGB() { return new int[] {0, 0, 255}; }
		@Override
		public String getHex() { return "#0000FF"; }
		@Override
		public String getExcelName() { return "Blue"; }
		@Override
		public short getPOIIndex() { return 12; }
	},
	
	YELLOW {
		@Override
		public int getExcelIndex() { return 5; }
		@Override
		public int[] getRGB() { return new int[] {255, 255, 0}; }
		@Override
		public String getHex() { return "#FFFF00"; }
		@Override
		public String getExcelName() { return "Yellow"; }
		@Override
		public short getPOIIndex() { return 13; }
	},
	
	PINK {
		@Override
		public int getExcelIndex() { return 6; }
		@Override
		public int[] getRGB() { return new int[] {255, 0, 255}; }
		@Override
		public String getHex() { return "#FF00FF"; }
		@Override
		public String getExcelName() { return "Pink"; }
		@Override
		public short getPOIIndex() { return 14; }
	},
	
	TURQUOISE {
		@Override
		public int getExcelIndex() { return 7; }
		@Override
		public int[] getRGB() { return new int[] {0, 255, 255}; }
		@Override
		public String getHex() { return "#00FFFF"; }
		@Override
		public String getExcelName() { return "Turquoise"; }
		@Override
		public short getPOIIndex() { return 15; }
	},
	
	DARK_RED {
		@Override
		public int getExcelIndex() { return 8; }
		@Override
		public int[] getRGB() { return new int[] {128, 0, 0}; }
		@Override
		public String getHex() { return "#800000"; }
		@Override
		public String getExcelName() { return "Dark Red"; }
		@Override
		public short getPOIIndex() { return 16; }
	},
	
	GREEN {
		@Override
		public int getExcelIndex() { return 9; }
		@Override
		public int[] getRGB() { return new int[] {0, 128, 0}; }
		@Override
		public String getHex() { return "#008000"; }
		@Override
		public String getExcelName() { return "Green"; }
		@Override
		public short getPOIIndex() { return 17; }
	},
	
	DARK_BLUE {
		@Override
		public int getExcelIndex() { return 10; }
		@Override
		public int[] getRGB() { return new int[] {0, 0, 128}; }
		@Override
		public String getHex() { return "#000080"; }
		@Override
		public String getExcelName() { return "Dark Blue"; }
		@Override
		public short getPOIIndex() { return 18; }
	},
	
	DARK_YELLOW {
		@Override
		public int getExcelIndex() { return 11; }
		@Override
		public int[] getRGB() { return new int[] {128, 128, 0}; }
		@Override
		public String getHex() { return "#808000"; }
		@Override
		public String getExcelName() { return "Dark Yellow"; }
		@Override
		public short getPOIIndex() { return 19; }
	},
	
	VOILET {
		@Override
		public int getExcelIndex() { return 12; }
		@Override
		public int[] getRGB() { return new int[] {128, 0, 128}; }
		@Override
		public String getHex() { return "#800080"; }
		@Override
		public String getExcelName() { return "Voilet"; }
		@Override
		public short getPOIIndex() { return 20; }
	},
	
	TEAL {
		@Override
		public int getExcelIndex() { return 13; }
		@Override
		public int[] getRGB() { return new int[] {0, 128, 128}; }
		@Override
		public String getHex() { return "#008080"; }
		@Override
		public String getExcelName() { return "Teal"; }
		@Override
		public short getPOIIndex() { return 21; }
	},
	
	GREY_25 {
		@Override
		public int getExcelIndex() { return 14; }
		@Override
		public int[] getRGB() { return new int[] {192, 192, 192}; }
		@Override
		public String getHex() { return "#C0C0C0"; }
		@Override
		public String getExcelName() { return "Grey 25%"; }
		@Override
		public short getPOIIndex() { return 22; }
	},
	
	GREY_50 {
		@Override
		public int getExcelIndex() { return 15; }
		@Override
		public int[] getRGB() { return new int[] {128, 128, 128}; }
		@Override
		public String getHex() { return "#808080"; }
		@Override
		public String getExcelName() { return "Grey 50%"; }
		@Override
		public short getPOIIndex() { return 23; }
	},
	
	/**
	 * Excel indices jump from 15 to 32 here, but the POI index is still the Excel index plus 8 (32
	 * → 40, up to GREY_80 at 55 → 63). POI indices 0 to 7 and 24 to 39 belong to no constant, so
	 * fromPOIIndex returns AUTO for them.
	 */
	SKY_BLUE {
		@Override
		public int getExcelIndex() { return 32; }
		@Override
		public int[] getRGB() { return new int[] {0, 204, 255}; }
		@Override
		public String getHex() { return "#00CCFF"; }
		@Override
		public String getExcelName() { return "Sky Blue"; }
		@Override
		public short getPOIIndex() { return 40;}
	},
	
	LIGHT_TURQUOISE {
		@Override
		public int getExcelIndex() { return 33; }
		@Override
		public int[] getRGB() { return new int[] {204, 255, 255}; }
		@Override
		public String getHex() { return "#CCFFFF"; }
		@Override
		public String getExcelName() { return "Light Turquoise"; }
		@Override
		public short getPOIIndex() { return 41; }
	},
	
	LIGHT_GREEN {
		@Override
		public int getExcelIndex() { return 34; }
		@Override
		public int[] getRGB() { return new int[] {204, 255, 204}; }
		@Override
		public String getHex() { return "#CCFFCC"; }
		@Override
		public String getExcelName() { return "Light Green"; }
		@Override
		public short getPOIIndex() { return 42; }
	},
	
	LIGHT_YELLOW {
		@Override
		public int getExcelIndex() { return 35; }
		@Override
		public int[] getRGB() { return new int[] {255, 255, 153}; }
		@Override
		public String getHex() { return "#FFFF99"; }
		@Override
		public String getExcelName() { return "Light Yellow"; }
		@Override
		public short getPOIIndex() { return 43; }
	},
	
	PALE_BLUE {
		@Override
		public int getExcelIndex() { return 36; }
		@Override
		public int[] getRGB() { return new int[] {153, 204, 255}; }
		@Override
		public String getHex() { return "#99CCFF"; }
		@Override
		public String getExcelName() { return "Pale Blue"; }
		@Override
		public short getPOIIndex() { return 44; }
	},
	
	ROSE {
		@Override
		public int getExcelIndex() { return 37; }
		@Override
		public int[] getRGB() { return new int[] {255, 153, 204}; }
		@Override
		public String getHex() { return "#FF99CC"; }
		@Override
		public String getExcelName() { return "Rose"; }
		@Override
		public short getPOIIndex() { return 45; }
	},
	
	LAVENDER {
		@Override
		public int getExcelIndex() { return 38; }
		@Override
		public int[] getRGB() { return new int[]	{204, 153, 255}; }
		@Override
		public String getHex() { return "#CC99FF"; }
		@Override
		public String getExcelName() { return "Lavender"; }
		@Override
		public short getPOIIndex() { return 46; }
	},
	
	TAN {
		@Override
		public int getExcelIndex() { return 39; }
		@Override
		public int[] getRGB() { return new int[] {255, 204, 153}; }
		@Override
		public String getHex() { return "#FFCC99"; }
		@Override
		public String getExcelName() { return "Tan"; }
		@Override
		public short getPOIIndex() { return 47; }
	},
	
	LIGHT_BLUE {
		@Override
		public int getExcelIndex() { return 40; }
		@Override
		public int[] getRGB() { return new int[] {51, 102, 255}; }
		@Override
		public String getHex() { return "#3366FF"; }
		@Override
		public String getExcelName() { return "Light Blue"; }
		@Override
		public short getPOIIndex() { return 48; }
	},

	AQUA {
		@Override
		public int getExcelIndex() { return 41; }
		@Override
		public int[] getRGB() { return new int[] {51, 204, 204}; }
		@Override
		public String getHex() { return "#33CCCC"; }
		@Override
		public String getExcelName() { return "Aqua"; }
		@Override
		public short getPOIIndex() { return 49; }
	},

	LIME {
		@Override
		public int getExcelIndex() { return 42; }
		@Override
		public int[] getRGB() { return new int[] {153, 204, 0}; }
		@Override
		public String getHex() { return "#99CC00"; }
		@Override
		public String getExcelName() { return "Lime"; }
		@Override
		public short getPOIIndex() { return 50; }
	},

	GOLD {
		@Override
		public int getExcelIndex() { return 43; }
		@Override
		public int[] getRGB() { return new int[] {255, 204, 0}; }
		@Override
		public String getHex() { return "#FFCC00"; }
		@Override
		public String getExcelName() { return "Gold"; }
		@Override
		public short getPOIIndex() { return 51; }
	},

	LIGHT_ORANGE {
		@Override
		public int getExcelIndex() { return 44; }
		@Override
		public int[] getRGB() { return new int[] {255, 153, 0}; }
		@Override
		public String getHex() { return "#FF9900"; }
		@Override
		public String getExcelName() { return "Light Orange"; }
		@Override
		public short getPOIIndex() { return 52; }
	},

	ORANGE {
		@Override
		public int getExcelIndex() { return 45; }
		@Override
		public int[] getRGB() { return new int[] {255, 102, 0}; }
		@Override
		public String getHex() { return "#FF6600"; }
		@Override
		public String getExcelName() { return "Orange"; }
		@Override
		public short getPOIIndex() { return 53; }
	},

	BLUE_GREY {
		@Override
		public int getExcelIndex() { return 46; }
		@Override
		public int[] getRGB() { return new int[] {102, 102, 153}; }
		@Override
		public String getHex() { return "#666699"; }
		@Override
		public String getExcelName() { return "Blue Grey"; }
		@Override
		public short getPOIIndex() { return 54; }
	},

	GREY_40 {
		@Override
		public int getExcelIndex() { return 47; }
		@Override
		public int[] getRGB() { return new int[] {150, 150, 150}; }
		@Override
		public String getHex() { return "#969696"; }
		@Override
		public String getExcelName() { return "Grey 40%"; }
		@Override
		public short getPOIIndex() { return 55; }
	},

	DARK_TEAL {
		@Override
		public int getExcelIndex() { return 48; }
		@Override
		public int[] getRGB() { return new int[] {0, 51, 102}; }
		@Override
		public String getHex() { return "#003366"; }
		@Override
		public String getExcelName() { return "Dark Teal"; }
		@Override
		public short getPOIIndex() { return 56; }
	},

	SEA_GREEN {
		@Override
		public int getExcelIndex() { return 49; }
		@Override
		public int[] getRGB() { return new int[] {51, 153, 102}; }
		@Override
		public String getHex() { return "#339966"; }
		@Override
		public String getExcelName() { return "Sea Green"; }
		@Override
		public short getPOIIndex() { return 57; }
	},

	DARK_GREEN {
		@Override
		public int getExcelIndex() { return 50; }
		@Override
		public int[] getRGB() { return new int[] {0, 51, 0}; }
		@Override
		public String getHex() { return "#003300"; }
		@Override
		public String getExcelName() { return "Dark Green"; }
		@Override
		public short getPOIIndex() { return 58; }
	},

	OLIVE_GREEN {
		@Override
		public int getExcelIndex() { return 51; }
		@Override
		public int[] getRGB() { return new int[] {51, 51, 0}; }
		@Override
		public String getHex() { return"#333300"; }
		@Override
		public String getExcelName() { return "Olive Green"; }
		@Override
		public short getPOIIndex() { return 59; }
	},

	BROWN {
		@Override
		public int getExcelIndex() { return 52; }
		@Override
		public int[] getRGB() { return new int[] {153, 51, 0}; }
		@Override
		public String getHex() { return "#993300"; }
		@Override
		public String getExcelName() { return "Brown"; }
		@Override
		public short getPOIIndex() { return 60; }
	},

	PLUM {
		@Override
		public int getExcelIndex() { return 53; }
		@Override
		public int[] getRGB() { return new int[] {153, 51, 102}; }
		@Override
		public String getHex() { return "#993366"; }
		@Override
		public String getExcelName() { return "Plum"; }
		@Override
		public short getPOIIndex() { return 61; }
	},

	INDIGO {
		@Override
		public int getExcelIndex() { return 54; }
		@Override
		public int[] getRGB() { return new int[]	{51, 51, 153}; }
		@Override
		public String getHex() { return "#333399"; }
		@Override
		public String getExcelName() { return "Indigo"; }
		@Override
		public short getPOIIndex() { return 62; }
	},

	GREY_80 {
		@Override
		public int getExcelIndex() { return 55; }
		@Override
		public int[] getRGB() { return new int[] {51, 51, 51}; }
		@Override
		public String getHex() { return "#333333"; }
		@Override
		public String getExcelName() { return "Grey 80%"; }
		@Override
		public short getPOIIndex() { return 63; }
	},

	/**
	 * AUTO is the fallback of every search, has no Excel palette slot (-1) and takes POI index 64;
	 * its RGB equals BLACK's, and because BLACK is declared first the nearest-colour search
	 * returns BLACK for {0, 0, 0}.
	 */
	AUTO {
		@Override
		public int getExcelIndex() { return -1; }
		@Override
		public int[] getRGB() { return new int[] {0, 0, 0}; }
		@Override
		public String getHex() { return ""; }
		@Override
		public String getExcelName() { return "Auto"; }
		@Override
		public short getPOIIndex() { return 64; }
	},

	/**
	 * From here on each constant has its own web RGB and hex but delegates both indices to a
	 * palette constant; INDIAN_RED reports RED's Excel index 2 and POI index 10, yet
	 * fromPOIIndex(10) still returns RED because RED is declared first.
	 */
	INDIAN_RED {
		// The delegation is evaluated on each call, so changing RED's indices also moves every
		// constant that borrows them.
		@Override
		public int getExcelIndex() { return RED.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {205, 92, 92}; }
		@Override
		public String getHex() { return "#CD5C5C"; }
		// These names contain no space, so parse never sends them to fromExcelName; "IndianRed"
		// reaches the final loop, which compares against constant names such as INDIAN_RED.
		@Override
		public String getExcelName() { return "IndianRed"; }
		@Override
		public short getPOIIndex() { return RED.getPOIIndex(); }
	},

	LIGHT_CORAL {
		@Override
		public int getExcelIndex() { return ROSE.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {240, 128, 128}; }
		@Override
		public String getHex() { return "#F08080"; }
		@Override
		public String getExcelName() { return "LightCoral"; }
		@Override
		public short getPOIIndex() { return ROSE.getPOIIndex(); }
	},

	SALMON {
		@Override
		public int getExcelIndex() { return ROSE.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {250, 128, 114}; }
		@Override
		public String getHex() { return "#FA8072"; }
		@Override
		public String getExcelName() { return "Salmon"; }
		@Override
		public short getPOIIndex() { return ROSE.getPOIIndex(); }
	},

	DARK_SALMON {
		@Override
		public int getExcelIndex() { return TAN.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {233, 150, 122}; }
		@Override
		public String getHex() { return "#E9967A"; }
		@Override
		public String getExcelName() { return "DarkSalmon"; }
		@Override
		public short getPOIIndex() { return TAN.getPOIIndex(); }
	},

	LIGHT_SALMON {
		@Override
		public int getExcelIndex() { return TAN.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {255, 160, 122}; }
		@Override
		public String getHex() { return "#FFA07A"; }
		@Override
		public String getExcelName() { return "LightSalmon"; }
		@Override
		public short getPOIIndex() { return TAN.getPOIIndex(); }
	},

	CRIMSON {
		@Override
		public int getExcelIndex() { return RED.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {220, 20, 60}; }
		@Override
		public String getHex() { return "#DC143C"; }
		@Override
		public String getExcelName() { return "Crimson"; }
		@Override
		public short getPOIIndex() { return RED.getPOIIndex(); }
	},

	FIRE_BRICK {
		@Override
		public int getExcelIndex() { return DARK_RED.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {178, 34, 34}; }
		@Override
		public String getHex() { return "#B22222"; }
		@Override
		public String getExcelName() { return "FireBrick"; }
		@Override
		public short getPOIIndex() { return DARK_RED.getPOIIndex(); }
	},

	CORAL {
		@Override
		public int getExcelIndex() { return LIGHT_ORANGE.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {255, 127, 80}; }
		@Override
		public String getHex() { return "#FF7F50"; }
		@Override
		public String getExcelName() { return "Coral"; }
		@Override
		public short getPOIIndex() { return LIGHT_ORANGE.getPOIIndex(); }
	},

	TOMATO {
		@Override
		public int getExcelIndex() { return ORANGE.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {255, 99, 71}; }
		@Override
		public String getHex() { return "#FF6347"; }
		@Override
		public String getExcelName() { return "Tomato"; }
		@Override
		public short getPOIIndex() { return ORANGE.getPOIIndex(); }
	},

	ORANGE_RED {
		@Override
		public int getExcelIndex() { return ORANGE.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {255, 69, 0}; }
		@Override
		public String getHex() { return "#FF4500"; }
		@Override
		public String getExcelName() { return "OrangeRed"; }
		@Override
		public short getPOIIndex() { return ORANGE.getPOIIndex(); }
	},

	DARK_ORANGE {
		@Override
		public int getExcelIndex() { return LIGHT_ORANGE.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {255, 140, 0}; }
		@Override
		public String getHex() { return "#FF8C00"; }
		@Override
		public String getExcelName() { return "DarkOrange"; }
		@Override
		public short getPOIIndex() { return LIGHT_ORANGE.getPOIIndex(); }
	},

	WEB_ORANGE {
		@Override
		public int getExcelIndex() { return LIGHT_ORANGE.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {255, 165, 0}; }
		@Override
		public String getHex() { return "#FFA500"; }
		@Override
		public String getExcelName() { return "WebOrange"; }
		@Override
		public short getPOIIndex() { return LIGHT_ORANGE.getPOIIndex(); }
	},

	WEB_LIGHT_YELLOW {
		@Override
		public int getExcelIndex() { return LIGHT_YELLOW.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {255, 255, 224}; }
		@Override
		public String getHex() { return "#FFFFE0"; }
		@Override
		public String getExcelName() { return "WebLightYellow"; }
		@Override
		public short getPOIIndex() { return LIGHT_YELLOW.getPOIIndex(); }
	},

	LEMON_CHIFFON {
		@Override
		public int getExcelIndex() { return LIGHT_YELLOW.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {255, 250, 205}; }
		@Override
		public String getHex() { return "#FFFACD"; }
		@Override
		public String getExcelName() { return "LemonChiffon"; }
		@Override
		public short getPOIIndex() { return LIGHT_YELLOW.getPOIIndex(); }
	},
	
	LIGHT_GOLDENROD_YELLOW {
		@Override
		public int getExcelIndex() { return LIGHT_YELLOW.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {250, 250, 210}; }
		@Override
		public String getHex() { return "#FAFAD2"; }
		@Override
		public String getExcelName() { return "LightGoldenrodYellow"; }
		@Override
		public short getPOIIndex() { return LIGHT_YELLOW.getPOIIndex(); }
	},

	PAPAYA_WHIP {
		@Override
		public int getExcelIndex() { return LIGHT_YELLOW.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {255, 239, 213}; }
		@Override
		public String getHex() { return "#FFEFD5"; }
		@Override
		public String getExcelName() { return "PapayaWhip"; }
		@Override
		public short getPOIIndex() { return LIGHT_YELLOW.getPOIIndex(); }
	},

	PALE_GOLDEN_ROD {
		@Override
		public int getExcelIndex() { return LIGHT_YELLOW.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {238, 232, 170}; }
		@Override
		public String getHex() { return "#EEE8AA"; }
		@Override
		public String getExcelName() { return "PaleGoldenrod"; }
		@Override
		public short getPOIIndex() { return LIGHT_YELLOW.getPOIIndex(); }
	},

	KHAKI {
		@Override
		public int getExcelIndex() { return LIGHT_YELLOW.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {240, 230, 140}; }
		@Override
		public String getHex() { return "#F0E68C"; }
		@Override
		public String getExcelName() { return "Khaki"; }
		@Override
		public short getPOIIndex() { return LIGHT_YELLOW.getPOIIndex(); }
	},

	LIME_GREEN {
		@Override
		public int getExcelIndex() { return GREEN.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {50, 205, 50}; }
		@Override
		public String getHex() { return "#32CD32"; }
		@Override
		public String getExcelName() { return "LimeGreen"; }
		@Override
		public short getPOIIndex() { return GREEN.getPOIIndex(); }
	},

	PALE_GREEN {
		@Override
		public int getExcelIndex() { return LIGHT_GREEN.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {152, 251, 152}; }
		@Override
		public String getHex() { return "#98FB98"; }
		@Override
		public String getExcelName() { return "PaleGreen"; }
		@Override
		public short getPOIIndex() { return LIGHT_GREEN.getPOIIndex(); }
	},

	SPRING_GREEN {
		@Override
		public int getExcelIndex() { return LIGHT_GREEN.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {0, 255, 127}; }
		@Override
		public String getHex() { return "#00FF7F"; }
		@Override
		public String getExcelName() { return "SpringGreen"; }
		@Override
		public short getPOIIndex() { return LIGHT_GREEN.getPOIIndex(); }
	},

	MEDIUM_SEA_GREEN {
		@Override
		public int getExcelIndex() { return SEA_GREEN.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {60, 179, 113}; }
		@Override
		public String getHex() { return "#3CB371"; }
		@Override
		public String getExcelName() { return "MediumSeaGreen"; }
		@Override
		public short getPOIIndex() { return SEA_GREEN.getPOIIndex(); }
	},

	FOREST_GREEN {
		@Override
		public int getExcelIndex() { return GREEN.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {34, 139, 34}; }
		@Override
		public String getHex() { return "#228B22"; }
		@Override
		public String getExcelName() { return "ForestGreen"; }
		@Override
		public short getPOIIndex() { return GREEN.getPOIIndex(); }
	},

	OLIVE_DRAB {
		@Override
		public int getExcelIndex() { return DARK_YELLOW.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {107, 142, 35}; }
		@Override
		public String getHex() { return "#6B8E23"; }
		@Override
		public String getExcelName() { return "OliveDrab"; }
		@Override
		public short getPOIIndex() { return DARK_YELLOW.getPOIIndex(); }
	},

	/**
	 * OLIVE repeats DARK_YELLOW's RGB and hex, so fromHexString("#808000") and the nearest-colour
	 * search for {128, 128, 0} both return DARK_YELLOW, the earlier constant.
	 */
	OLIVE {
		@Override
		public int getExcelIndex() { return DARK_YELLOW.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {128, 128, 0}; }
		@Override
		public String getHex() { return "#808000"; }
		@Override
		public String getExcelName() { return "Olive"; }
		@Override
		public short getPOIIndex() { return DARK_YELLOW.getPOIIndex(); }
	},

	DARK_OLIVE_GREEN {
		@Override
		public int getExcelIndex() { return OLIVE_GREEN.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {85, 107, 47}; }
		@Override
		public String getHex() { return "#556B2F"; }
		@Override
		public String getExcelName() { return "DarkOliveGreen"; }
		@Override
		public short getPOIIndex() { return OLIVE_GREEN.getPOIIndex(); }
	},

	MEDIUM_AQUAMARINE {
		@Override
		public int getExcelIndex() { return AQUA.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {102, 205, 170}; }
		@Override
		public String getHex() { return "#66CDAA"; }
		@Override
		public String getExcelName() { return "MediumAquamarine"; }
		@Override
		public short getPOIIndex() { return AQUA.getPOIIndex(); }
	},

	LIGHT_SEA_GREEN {
		@Override
		public int getExcelIndex() { return AQUA.getExcelIndex(); }
		@Override
		public int[] getRGB() { return new int[] {32, 178, 170}; }
		@Override
		public String getHex() { return "#20B2AA"; }
		@Override
		public String getExcelName() { return "LightSeaGreen"; }
		@Override
		public short getPOIIndex() { return AQUA.getPOIIndex(); }
	};
	
	
	// --- Public Methods ---
	
	public abstract int getExcelIndex();
	/**
	 * Each implementation builds a new array on every call, so a caller may change the returned
	 * triple without altering the constant.
	 */
	public abstract int[] getRGB();
	/**
	 * Palette and web constants give '#' followed by six upper-case hex digits; fromHexString
	 * compares the whole string, '#' included.
	 */
	public abstract String getHex();
	/**
	 * Multi-word palette names contain a space, such as "Grey 25%" or "Light Blue", and parse uses
	 * that space to route input to fromExcelName.
	 */
	public abstract String getExcelName();
	/**
	 * Kept separate from getExcelIndex; fromPOIIndex narrows its int argument to short before
	 * comparing with this value.
	 */
	public abstract short getPOIIndex();
	
	/**
	 * The tests run in a fixed order and the first hit decides. Any '#' anywhere means a hex
	 * lookup, a numeric string is read as a POI index, a space means an Excel display name, and an
	 * underscore means an exact constant name after upper-casing. A null value throws
	 * NullPointerException at the first indexOf.
	 */
	public static Colour parse(String value)
	{
		// Worked cases: "#ff0000" gives RED, "12" gives BLUE through POI index 12, "Grey 25%"
		// gives GREY_25, and "light_coral" gives LIGHT_CORAL through valueOf("LIGHT_CORAL"). An
		// underscored name with no matching constant throws IllegalArgumentException instead of
		// returning AUTO.
		if (-1 != value.indexOf('#')) return fromHexString(value);
		else if (Strings.isNumber(value)) return fromPOIIndex(Integer.parseInt(value));
		else if (-1 != value.indexOf(' ')) return fromExcelName(value);
		else if (-1 != value.indexOf('_')) return valueOf(value.toUpperCase());
		
		// Remaining single-word input such as "pink" or "Gold" is matched against constant names
		// ignoring case, giving PINK and GOLD; anything unmatched gives AUTO.
		Colour[] colours = Colour.values();
		for (Colour colour : colours) {
			if (colour.name().equalsIgnoreCase(value)) return colour;
		}
		
		return Colour.AUTO;
	}
	
	/**
	 * Linear scan returning the first constant whose POI index equals the argument narrowed to
	 * short. The cast wraps, so 65546 (65536 + 10) matches RED just as 10 does.
	 */
	private static Colour fromPOIIndex(int index)
	{
		Colour[] colours = Colour.values();
		for (Colour colour : colours) {
			if (colour.getPOIIndex() == (short)index) return colour;
		}
		
		return Colour.AUTO;
	}
	
	/**
	 * Needs an exact, case-insensitive match of the full text including '#'. "#ff0000" finds RED,
	 * while "#f00", " #FF0000" or a near value such as "#FF0001" all give AUTO; use
	 * toNearestExcelColour for approximate matches.
	 */
	private static Colour fromHexString(String value)
	{
		Colour[] colours = Colour.values();
		for (Colour colour : colours) {
			if (colour.getHex().equalsIgnoreCase(value)) return colour;
		}
		
		return Colour.AUTO;
	}
	
	/**
	 * Compares against getExcelName ignoring case, so "grey 50%" finds GREY_50 and "light blue"
	 * finds LIGHT_BLUE; any text with a space that matches no display name gives AUTO.
	 */
	private static Colour fromExcelName(String value)
	{
		Colour[] colours = Colour.values();
		for (Colour colour : colours) {
			if (colour.getExcelName().equalsIgnoreCase(value)) return colour;
		}
		
		return Colour.AUTO;
	}
	
	/**
	 * Narrows each component to a byte, keeping its low eight bits, so 255 becomes byte -1 (bits
	 * FF) and 256 becomes 0. At most three components are read, and a shorter array leaves the
	 * rest zero, so {255} yields bytes FF 00 00. The bytes go to Strings.encodeAsHex, and the
	 * result is upper-cased and prefixed with '#'.
	 */
	public static String RGBToHex(int[] rgb)
	{
		byte[] castDown = new byte[3];
		// The double bound stops at three bytes and at the end of rgb, so neither a longer nor a
		// shorter array overruns either array.
		for (int i = 0; i < castDown.length && rgb.length > i; i++) castDown[i] = (byte) rgb[i];
		
		return "#" + Strings.encodeAsHex(castDown).toUpperCase();
	}
	
	/**
	 * Strips one leading '#' if present and decodes the rest through Strings.decodeFromHex. An
	 * empty string throws StringIndexOutOfBoundsException at charAt(0), and null throws
	 * NullPointerException.
	 */
	public static int[] hexToRGB(String hex)
	{
		int[] rgb = new int[3];
		
		byte[] directConvert = Strings.decodeFromHex(hex.charAt(0) == '#' ? hex.substring(1) : hex);
		// Java bytes are signed, so the & 0xFF mask turns byte -1 back into 255. One slot is
		// written per decoded byte, so fewer than three bytes leave zeros and more than three
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < directConvert.length; i++) rgb[i] = directConvert[i] & 0xFF;
		
		return rgb;
	}
	
	/**
	 * Guards only null and text shorter than six characters, returning AUTO for them, so "#FFF"
	 * gives AUTO; any longer text goes through hexToRGB and then the RGB search.
	 */
	public static Colour toNearestExcelColour(String hexValue)
	{
		if (null != hexValue && hexValue.length() >= 6)
			return toNearestExcelColour(hexToRGB(hexValue));
		else return Colour.AUTO;
	}
	
	/**
	 * Returns the constant at the smallest distance, and that may be a web colour such as SALMON
	 * rather than a palette slot; a caller that needs a palette slot reads getPOIIndex, which web
	 * colours take from their palette constant. Arrays shorter than three give AUTO, and only the
	 * first three components are used.
	 */
	public static Colour toNearestExcelColour(int[] rgb)
	{
		if (rgb.length < 3) return Colour.AUTO;
		
		// Stays null if no distance falls below the start value, which only out-of-range
		// components can cause: {1000, 1000, 1000} is about 1290 from WHITE, so null is returned.
		Colour found = null;
		Colour[] colours = Colour.values();
		
		double min = 450, next;				// -- Just above sqrt(255^2 * 3), the largest possible distance.
		for (int i = 0; i < colours.length; i++) {
			next = diff(colours[i].getRGB(), rgb);
			// Strict less-than keeps the earlier constant on ties, so {0, 0, 0} returns BLACK, not
			// AUTO. For example, {254, 1, 1} is about 1.73 from RED and ends there, since no
			// constant is closer.
			if (next < min) {
				min = next;
				found = colours[i];
			}
		}
		
		return found;
	}
	
	// --- Private Methods ---
	private static double diff(int[] rgb1, int[] rgb2)
	{
		// Straight-line distance in RGB space over indices 0 to 2 of both arrays. For components
		// from 0 to 255, each squared difference is at most 65025, so the int sum cannot overflow.
		// Example: RED {255, 0, 0} against INDIAN_RED {205, 92, 92} gives 2500 + 8464 + 8464 =
		// 19428, a distance of about 139.4.
		return Math.sqrt(
				   (rgb1[0] - rgb2[0]) * (rgb1[0] - rgb2[0]) 
				 + (rgb1[1] - rgb2[1]) * (rgb1[1] - rgb2[1]) 
				 + (rgb1[2] - rgb2[2]) * (rgb1[2] - rgb2[2])
		);
	}
}
