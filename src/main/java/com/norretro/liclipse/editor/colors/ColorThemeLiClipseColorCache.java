/*
 * Color cache that builds token text attributes (foreground, background, style bits and font) from
 * the active color theme, falling back to the default theme and then to a foreground entry. Tokens
 * passed to registerContentTypeToken get an attribute at once and are kept, grouped by content
 * type, so they can be restyled later. A theme change restyles every kept token, while reloading a
 * _COLOR or _STYLE property restyles only tokens whose color name matches. In both cases reload
 * listeners are told before tokens are updated.
 */
package com.norretro.liclipse.editor.colors;

import com.norretro.liclipse.theme.e4.ProcessThemeActivationOnStartup;
import com.github.eclipsecolortheme.Color;
import com.github.eclipsecolortheme.ColorTheme;
import com.github.eclipsecolortheme.ColorThemeManager;
import com.github.eclipsecolortheme.ColorThemeSetting;
import com.github.eclipsecolortheme.DefaultColorTheme;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.norretro.liclipsetext.editor.common.partitioning.IColorCache;
import org.norretro.liclipsetext.editor.common.partitioning.LiClipseTextAttribute;
import org.norretro.liclipsetext.editor.common.partitioning.tokens.ContentTypeToken;
import org.norretro.liclipsetext.editor.common.partitioning.tokens.ITextAttributeProviderToken;
import org.norretro.liclipsetext.editor.languages.LiClipseLanguage;
import org.norretro.liclipsetext.shared_core.callbacks.CallbackWithListeners;
import org.norretro.liclipsetext.shared_core.callbacks.ICallbackListener;
import org.norretro.liclipsetext.shared_ui.ColorCache;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class ColorThemeLiClipseColorCache extends ColorCache implements IColorCache {

    /**
     * Listeners get the reloaded property name, or an empty string when the whole theme changed.
     */
    private final CallbackWithListeners<String> onReloadColors = new CallbackWithListeners<String>();

    @Override
    public void registerOnReloadColorsListener(ICallbackListener<String> listener) {
        onReloadColors.registerListener(listener);
    }

    @Override
    public void unregisterOnReloadColorsListener(ICallbackListener<String> listener) {
        onReloadColors.unregisterListener(listener);
    }

    public ColorThemeLiClipseColorCache(IPreferenceStore prefs) {
        super(prefs);
        // On every theme change, listeners are told with an empty name and the empty name passed
        // to updateTextAttributes restyles all registered tokens.
        ProcessThemeActivationOnStartup.onThemeChanged.registerListener(new ICallbackListener<ColorTheme>() {

            @Override
            public Object call(ColorTheme obj) {
                onReloadColors.call("");
                updateTextAttributes(contentTypeToTokens, "");
                return null;
            }
        });
    }

    /**
     * E.g. "keyword_STYLE" gives true and "keyword" gives false; a null property throws
     * NullPointerException.
     */
    public static boolean isColorOrStyleProperty(String property) {
        if (!property.endsWith("_COLOR") && !property.endsWith("_STYLE")) {
            return false;
        }
        return true;
    }

    /**
     * Flags are OR-ed onto SWT.NORMAL, which is 0; a bold, underlined setting yields SWT.BOLD |
     * TextAttribute.UNDERLINE.
     */
    private int getStyle(ColorThemeSetting colorThemeSetting) {
        int ret = SWT.NORMAL;
        if (colorThemeSetting.isBoldEnabled()) {
            ret |= SWT.BOLD;
        }
        if (colorThemeSetting.isItalicEnabled()) {
            ret |= SWT.ITALIC;
        }
        if (colorThemeSetting.isUnderlineEnabled()) {
            ret |= TextAttribute.UNDERLINE;
        }
        if (colorThemeSetting.isStrikethroughEnabled()) {
            ret |= TextAttribute.STRIKETHROUGH;
        }
        return ret;
    }

    /**
     * One Font per distinct FontData, so tokens sharing a theme font share one Font instance.
     */
    private Map<FontData, Font> fontCache = new HashMap<FontData, Font>();

    @Override
    protected LiClipseTextAttribute getTextAttribute(final String contentType, final String colorName) {
        // Lookup order is the color name, then the content type and each of its dotted prefixes,
        // then the theme's foreground entry, then the preference store.
        ColorThemeManager singleton = ColorThemeManager.getSingleton();
        ColorTheme currentTheme = singleton.getCurrentTheme();
        if (currentTheme == null) {
            currentTheme = DefaultColorTheme.getDefaultTheme();
        }

        Map<String, ColorThemeSetting> entries = currentTheme.getEntries();
        String temp = contentType;
        ColorThemeSetting setting;

        // first: the color token name
        setting = entries.get(colorName);
        if (setting != null) {
            return getTextAttributeFromColorThemeSetting(contentType, colorName, setting);
        }

        // For content type "a.b.c" this tries "a.b.c", "a.b" and "a", then stops once no dot is
        // left.
        while (true) {
            // second: the content type and its dotted parents
            setting = entries.get(temp);

            if (setting != null) {
                return getTextAttributeFromColorThemeSetting(contentType, colorName, setting);
            }
            int i = temp.lastIndexOf('.');
            if (i == -1) {
                break;
            }
            temp = temp.substring(0, i);
        }

        // Ok: last... use foreground
        ColorThemeSetting foregroundSetting = entries.get("foreground");
        // When the theme has no foreground entry, the color and style come from the
        // foreground_COLOR and foreground_STYLE preferences and no background is set.
        if (foregroundSetting != null) {
            return getTextAttributeFromColorThemeSetting(contentType, colorName, foregroundSetting);
        } else {
            return new LiClipseTextAttribute(contentType, colorName, getNamedColor("foreground" + "_COLOR"), null,
                    preferences.getInt("foreground_STYLE"));
        }
    }

    private LiClipseTextAttribute getTextAttributeFromColorThemeSetting(final String contentType,
            final String colorName, ColorThemeSetting colorThemeSetting) {
        Color foregroundColor = colorThemeSetting.getColor();
        org.eclipse.swt.graphics.Color foreground = null;
        // A setting without a color leaves the foreground null.
        if (foregroundColor != null) {
            foreground = getColor(foregroundColor.getRGB());
        }

        org.eclipse.swt.graphics.Color background = null;
        // The background color is used only when the setting turns on a custom background.
        if (colorThemeSetting.useCustomBackground()) {
            Color backgroundColor = colorThemeSetting.getBackgroundColor();
            if (backgroundColor != null) {
                background = getColor(backgroundColor.getRGB());
            }
        }
        Font font = null;

        if (colorThemeSetting.useCustomFont()) {
            FontData fontData = colorThemeSetting.getFont();
            if (fontData != null) {
                font = fontCache.get(fontData);
                if (font == null) {
                    // The font is made on the calling thread's display and kept under its FontData
                    // key, so later lookups reuse it instead of creating another.
                    font = new Font(Display.getCurrent(), fontData);
                    fontCache.put(fontData, font);
                }
            }
        }
        return new LiClipseTextAttribute(contentType, colorName, foreground, background, getStyle(colorThemeSetting),
                font);
    }

    public boolean isValidScope(String colorName) {
        // A JFace preference store returns an empty string for an unknown key, so a scope without
        // a stored color is reported invalid.
        String colorCode = preferences.getString(colorName + "_COLOR");
        if (colorCode.length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void reloadProperty(String name) {
        super.reloadProperty(name);
        // Listeners are told first, then tokens whose color name equals the given name (without
        // its "_COLOR" or "_STYLE" suffix) are recomputed.
        onReloadColors.call(name);
        // "_COLOR" and "_STYLE" are both six characters, so "keyword_STYLE" and "keyword_COLOR"
        // both reduce to "keyword"; other names are matched as they are.
        updateTextAttributes(contentTypeToTokens,
                isColorOrStyleProperty(name) ? name.substring(0, name.length() - "_COLOR".length()) : name);
    }

    /**
     * Properties without a _COLOR or _STYLE suffix are ignored.
     */
    public void checkReloadProperty(String property) {
        if (isColorOrStyleProperty(property)) {
            reloadProperty(property);
        }
    }

    /**
     * Keys are content types; each value is a weak set, so a token drops out once nothing else
     * refers to it.
     */
    private final Map<String, Set<ITextAttributeProviderToken>> contentTypeToTokens = new HashMap<String, Set<ITextAttributeProviderToken>>();

    public void registerContentTypeToken(ContentTypeToken token, LiClipseLanguage language) {
        // The token's data must be its content type string, or this cast fails.
        String contentType = (String) token.getData();
        synchronized (contentTypeToTokens) {
            String colorName = getColorTokenNameForContentType(contentType, language);
            // The attribute is computed and set during registration, so a new token is styled
            // before any reload happens.
            LiClipseTextAttribute textAttribute = getTextAttribute(contentType, colorName);

            token.setTextAttribute(textAttribute);
            Set<ITextAttributeProviderToken> weakHashSet = contentTypeToTokens.get(contentType);
            if (weakHashSet == null) {
                // Created on first use for each content type; adding the same token again keeps a
                // single entry.
                weakHashSet = Collections.newSetFromMap(new WeakHashMap<ITextAttributeProviderToken, Boolean>());
                contentTypeToTokens.put(contentType, weakHashSet);
            }
            weakHashSet.add(token);
        }
    }

    private String getColorTokenNameForContentType(final String contentType, LiClipseLanguage language) {
        // The language's mapping comes first; otherwise the default content type maps to
        // "foreground" and any other content type is used as its own color name.
        String colorName = language.contentTypeToColorTokenName.get(contentType);

        if (colorName == null) {
            if (contentType.equals(IDocument.DEFAULT_CONTENT_TYPE)) {
                colorName = "foreground";
            } else {
                colorName = contentType;
            }
        }
        return colorName;
    }

    /**
     * @param colorName: empty string means update all.
     */
    private void updateTextAttributes(Map<String, Set<ITextAttributeProviderToken>> contentTypeToTokensMap,
            String colorName) {
        Set<Entry<String, Set<ITextAttributeProviderToken>>> entrySet;
        entrySet = contentTypeToTokensMap.entrySet();

        for (Entry<String, Set<ITextAttributeProviderToken>> entry : entrySet) {
            Set<ITextAttributeProviderToken> value = entry.getValue();
            for (ITextAttributeProviderToken token : value) {
                // Each token was given an attribute when registered, and its stored content type
                // and color name are what the recomputed attribute is built from.
                LiClipseTextAttribute data = token.getPreviouslySetTextAttribute();
                // An empty colorName matches every token; otherwise only tokens with exactly that
                // color name are recomputed.
                if (colorName.isEmpty() || colorName.equals(data.colorName)) {
                    LiClipseTextAttribute textAttribute = getTextAttribute(data.contentType, data.colorName);
                    token.setTextAttribute(textAttribute);
                }
            }
        }
    }

}
