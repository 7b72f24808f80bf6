/*
 * Checks how LanguagesManager maps file names to languages: the extension decides, whatever its
 * case or the folders in the path, and Makefile gives null. isValidTextFile accepts an HTML file
 * but not a PNG image.
 */
package org.norretro.liclipsetext.editor.languages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

public class LanguagesManagerTest {

    @Test
    public void testLanguageLookup() {
        LanguagesManager manager = new LanguagesManager();
        assertEquals("YAML", manager.getLanguageFromFilename("a.YML").name);
        assertEquals("markdown", manager.getLanguageFromFilename("dir/readme.md").name);
        assertEquals("restructured text", manager.getLanguageFromFilename("doc.rst").name);
        assertNull(manager.getLanguageFromFilename("Makefile"));
        assertTrue(manager.isValidTextFile(new File("page.html")));
        assertFalse(manager.isValidTextFile(new File("image.png")));
    }
}
