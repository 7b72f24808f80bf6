// Small stand-in for the outside colour theme library (no registry serves it).
package com.github.eclipsecolortheme;

/**
 * The theme used while none is chosen.
 */
public class DefaultColorTheme {

    private static final ColorTheme theme = new ColorTheme("Default").put("foreground", "#000000", "")
            .put("comment", "#3F7F5F", "").put("string", "#2A00FF", "").put("keyword", "#7F0055", "bold");

    public static ColorTheme getDefaultTheme() {
        return theme;
    }
}
