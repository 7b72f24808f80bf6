package org.norretro.liclipsetext.shared_ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours by RGB (made once) and the colours stored in a preference store (read when asked, so
 * they always follow the store).
 */
public abstract class ColorCache {

    protected final IPreferenceStore preferences;
    private final Map<RGB, Color> colors = new HashMap<>();

    public ColorCache(IPreferenceStore preferences) {
        this.preferences = preferences;
    }

    public synchronized Color getColor(RGB rgb) {
        return colors.computeIfAbsent(rgb, Color::new);
    }

    /**
     * @return the colour stored under the key or null if none is stored.
     */
    public Color getNamedColor(String key) {
        String value = preferences.getString(key);
        if (value.isEmpty()) {
            return null;
        }
        return getColor(StringConverter.asRGB(value));
    }

    public Color getColor(String key) {
        return getNamedColor(key);
    }

    /**
     * Called when the given property changed; the colours of the store are read when asked, so
     * nothing is held here to reload.
     */
    public void reloadProperty(String name) {
    }

    protected abstract TextAttribute getTextAttribute(String contentType, String colorName);
}
