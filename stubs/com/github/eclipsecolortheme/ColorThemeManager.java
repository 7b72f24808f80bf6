// Small stand-in for the outside colour theme library (no registry serves it).
package com.github.eclipsecolortheme;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Knows the themes, the current one (none until one is chosen) and who to tell when it changes.
 */
public class ColorThemeManager {

    private static final ColorThemeManager singleton = new ColorThemeManager();

    private final List<Consumer<ColorTheme>> listeners = new CopyOnWriteArrayList<>();
    private volatile ColorTheme currentTheme;

    public static ColorThemeManager getSingleton() {
        return singleton;
    }

    public List<ColorTheme> getThemes() {
        return List.of(DefaultColorTheme.getDefaultTheme(), SepiaColorTheme.getTheme());
    }

    /**
     * @return the chosen theme or null if none was chosen.
     */
    public ColorTheme getCurrentTheme() {
        return currentTheme;
    }

    /**
     * Makes the theme the current one and tells the listeners.
     */
    public void setCurrentTheme(ColorTheme theme) {
        currentTheme = theme;
        for (Consumer<ColorTheme> listener : listeners) {
            listener.accept(theme);
        }
    }

    public void addThemeChangeListener(Consumer<ColorTheme> listener) {
        listeners.add(listener);
    }
}
