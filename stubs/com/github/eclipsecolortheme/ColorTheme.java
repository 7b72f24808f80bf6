// Small stand-in for the outside colour theme library (no registry serves it).
package com.github.eclipsecolortheme;

import java.util.HashMap;
import java.util.Map;

/**
 * A named set of settings by entry name (e.g. foreground, comment, keyword, string).
 */
public class ColorTheme {

    private final String name;
    private final Map<String, ColorThemeSetting> entries = new HashMap<>();

    public ColorTheme(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, ColorThemeSetting> getEntries() {
        return entries;
    }

    ColorTheme put(String entry, String color, String style) {
        entries.put(entry, new ColorThemeSetting(color, null, style));
        return this;
    }
}
