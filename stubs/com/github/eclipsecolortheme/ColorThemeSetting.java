// Small stand-in for the outside colour theme library (no registry serves it).
package com.github.eclipsecolortheme;

import org.eclipse.swt.graphics.FontData;

/**
 * The colour, optional background and style of one entry of a theme.
 */
public class ColorThemeSetting {

    private final Color color;
    private final Color backgroundColor;
    private final String style;

    /**
     * @param backgroundColor null for none.
     * @param style the words bold, italic, underline, strikethrough that apply (space separated).
     */
    public ColorThemeSetting(String color, String backgroundColor, String style) {
        this.color = new Color(color);
        this.backgroundColor = backgroundColor == null ? null : new Color(backgroundColor);
        this.style = " " + style + " ";
    }

    public Color getColor() {
        return color;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public boolean useCustomBackground() {
        return backgroundColor != null;
    }

    /**
     * The themes of this stand-in set no fonts.
     */
    public boolean useCustomFont() {
        return false;
    }

    public FontData getFont() {
        return null;
    }

    public boolean isBoldEnabled() {
        return style.contains(" bold ");
    }

    public boolean isItalicEnabled() {
        return style.contains(" italic ");
    }

    public boolean isUnderlineEnabled() {
        return style.contains(" underline ");
    }

    public boolean isStrikethroughEnabled() {
        return style.contains(" strikethrough ");
    }
}
