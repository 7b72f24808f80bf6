/*
 * Exercises ColorThemeLiClipseColorCache against an in-memory PreferenceStore and a ColorTheme
 * built entry by entry. The cache resolves a text attribute from the current theme of the
 * ColorThemeManager singleton, and falls back to the store's foreground keys when the theme has no
 * foreground entry. When the theme changes, it pushes new attributes into the ContentTypeTokens
 * registered with it. The theme lives in a singleton, so it is cleared after every test.
 */
package com.norretro.liclipse.editor.colors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.norretro.liclipsetext.editor.common.partitioning.LiClipseTextAttribute;
import org.norretro.liclipsetext.editor.common.partitioning.tokens.ContentTypeToken;
import org.norretro.liclipsetext.editor.languages.LiClipseLanguage;

import com.github.eclipsecolortheme.ColorTheme;
import com.github.eclipsecolortheme.ColorThemeManager;
import com.github.eclipsecolortheme.ColorThemeSetting;
import com.github.eclipsecolortheme.SepiaColorTheme;
import com.norretro.liclipse.theme.e4.ProcessThemeActivationOnStartup;

public class ColorThemeLiClipseColorCacheTest {

    /**
     * JUnit Jupiter builds a new instance per test method, so store, cache and theme start empty
     * for each test.
     */
    private final PreferenceStore store = new PreferenceStore();
    private final ColorThemeLiClipseColorCache cache = new ColorThemeLiClipseColorCache(store);
    private final ColorTheme theme = new ColorTheme("test");

    /**
     * Clearing the singleton's theme keeps one test's theme from leaking into the next test run in
     * the same JVM.
     */
    @AfterEach
    public void noTheme() {
        ColorThemeManager.getSingleton().setCurrentTheme(null);
    }

    /**
     * Adds or replaces a theme entry; a null background and an empty style give no background and
     * no style bits, as testStyleBitsAndBackground checks.
     */
    private void put(String entry, String color, String background, String style) {
        theme.getEntries().put(entry, new ColorThemeSetting(color, background, style));
    }

    private RGB fg(String contentType, String colorName) {
        return cache.getTextAttribute(contentType, colorName).getForeground().getRGB();
    }

    @Test
    public void testLookupOrder() {
        put("keyword", "#010101", null, "");
        put("string", "#020202", null, "");
        put("foreground", "#030303", null, "");
        ColorThemeManager.getSingleton().setCurrentTheme(theme);

        // The colour name wins when the theme has an entry for it, and the returned attribute
        // keeps the content type and colour name it was asked for.
        LiClipseTextAttribute byName = cache.getTextAttribute("string.single", "keyword");
        assertEquals(new RGB(1, 1, 1), byName.getForeground().getRGB());
        assertEquals("string.single", byName.contentType);
        assertEquals("keyword", byName.colorName);
        // With an unknown colour name the content type is tried by its dotted parts:
        // 'string.single.raw' reaches the 'string' entry, while 'stringy', which only shares the
        // letters, falls through to the 'foreground' entry.
        assertEquals(new RGB(2, 2, 2), fg("string.single.raw", "unknown"));
        assertEquals(new RGB(3, 3, 3), fg("stringy", "unknown"));

        // Without a 'foreground' entry in the theme, the store keys foreground_COLOR (as 'r,g,b')
        // and foreground_STYLE (SWT style bits) supply the attribute.
        theme.getEntries().remove("foreground");
        store.setValue("foreground_COLOR", "4,5,6");
        store.setValue("foreground_STYLE", SWT.BOLD);
        TextAttribute fromPrefs = cache.getTextAttribute("other", "unknown");
        assertEquals(new RGB(4, 5, 6), fromPrefs.getForeground().getRGB());
        assertEquals(SWT.BOLD, fromPrefs.getStyle());
    }

    @Test
    public void testStyleBitsAndBackground() {
        put("all", "#000000", "#FFFF00", "bold italic underline strikethrough");
        put("plain", "#000000", null, "");
        ColorThemeManager.getSingleton().setCurrentTheme(theme);

        TextAttribute all = cache.getTextAttribute("all", "all");
        // Each style word sets one bit: bold and italic map to SWT bits, underline and
        // strikethrough to TextAttribute's own flags. The hex background '#FFFF00' becomes
        // RGB(255,255,0).
        assertEquals(SWT.BOLD | SWT.ITALIC | TextAttribute.UNDERLINE | TextAttribute.STRIKETHROUGH, all.getStyle());
        assertEquals(new RGB(255, 255, 0), all.getBackground().getRGB());
        TextAttribute plain = cache.getTextAttribute("plain", "plain");
        assertEquals(SWT.NORMAL, plain.getStyle());
        assertNull(plain.getBackground());
    }

    @Test
    public void testThemeChangeUpdatesRegisteredTokens() {
        // Maps content type comment.line to colour token name 'comment'; the default content type
        // gets no mapping here.
        LiClipseLanguage language = new LiClipseLanguage("test");
        language.contentTypeToColorTokenName.put("comment.line", "comment");
        ContentTypeToken comment = new ContentTypeToken("comment.line");
        ContentTypeToken dflt = new ContentTypeToken(IDocument.DEFAULT_CONTENT_TYPE);
        // Registering a token sets its attribute at once from the theme current at that moment:
        // green 3F7F5F for comments and black for the rest.
        cache.registerContentTypeToken(comment, language);
        cache.registerContentTypeToken(dflt, language);
        // no theme chosen: the default theme
        assertEquals(new RGB(0x3F, 0x7F, 0x5F), comment.getPreviouslySetTextAttribute().getForeground().getRGB());
        assertEquals(new RGB(0, 0, 0), dflt.getPreviouslySetTextAttribute().getForeground().getRGB());

        // After earlyStartup has run, switching to Sepia must notify the reload listener exactly
        // once with an empty name. It must also give both registered tokens Sepia's attributes,
        // with the comment turning italic.
        List<String> reloaded = new ArrayList<>();
        cache.registerOnReloadColorsListener(name -> reloaded.add(name));
        new ProcessThemeActivationOnStartup().earlyStartup();
        ColorThemeManager.getSingleton().setCurrentTheme(SepiaColorTheme.getTheme());

        assertEquals(List.of(""), reloaded);
        LiClipseTextAttribute attribute = comment.getPreviouslySetTextAttribute();
        assertEquals(new RGB(0xA0, 0x87, 0x6E), attribute.getForeground().getRGB());
        assertEquals(SWT.ITALIC, attribute.getStyle());
        assertEquals(new RGB(0x5B, 0x46, 0x36), dflt.getPreviouslySetTextAttribute().getForeground().getRGB());
    }
}
