package com.mivorio.dev331365.app406915;

import android.graphics.Color;

final class ColorParser {
	// "#rrggbb" or "#aarrggbb" to a colour; IllegalArgumentException for anything else.
	static int parseColor(String color) {
		if (!color.matches("#([0-9a-fA-F]{2})?[0-9a-fA-F]{6}")) {
			throw new IllegalArgumentException("Unknown color: " + color);
		}
		return Color.parseColor(color);
	}
}
