// Small stand-in for the outside colour theme library (no registry serves it).
package com.github.eclipsecolortheme;

import org.eclipse.swt.graphics.RGB;

/**
 * A colour of a theme, given as #rrggbb.
 */
public class Color {

    private final RGB rgb;

    public Color(String hex) {
        int value = Integer.parseInt(hex.substring(1), 16);
        rgb = new RGB(value >> 16, (value >> 8) & 0xFF, value & 0xFF);
    }

    public RGB getRGB() {
        return rgb;
    }
}
