// Small stand-in for the outside colour theme library (no registry serves it).
package com.github.eclipsecolortheme;

/**
 * A second theme: warm browns on a light background.
 */
public class SepiaColorTheme {

    private static final ColorTheme theme = new ColorTheme("Sepia").put("foreground", "#5B4636", "")
            .put("comment", "#A0876E", "italic").put("string", "#2E7D32", "").put("keyword", "#B5400B", "bold");

    public static ColorTheme getTheme() {
        return theme;
    }
}
