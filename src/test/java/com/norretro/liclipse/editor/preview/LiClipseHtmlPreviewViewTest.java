/*
 * Checks the HTML that UpdateInfo.toHtml builds for the preview, calling it directly with text, a
 * file in a temporary directory and a language. HTML input is kept and wrapped in html, head and
 * body tags, with a base element pointing at the file's folder. Markdown and restructured text
 * come out converted, and any other language, or none, gives an empty string.
 */
package com.norretro.liclipse.editor.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norretro.liclipsetext.editor.languages.LiClipseLanguage;

import com.norretro.liclipse.editor.preview.LiClipseHtmlPreviewView.UpdateInfo;

public class LiClipseHtmlPreviewViewTest {

    @TempDir
    Path dir;

    /**
     * The language is built from its name alone, and null stands for a file with no language.
     */
    private String toHtml(String contents, String languageName) {
        File file = dir.resolve("a.txt").toFile();
        LiClipseLanguage language = languageName == null ? null : new LiClipseLanguage(languageName);
        return new UpdateInfo(contents, "txt", file, language).toHtml();
    }

    /**
     * The base href is the directory's file URI, so relative links in the preview resolve beside
     * the file.
     */
    private String base() {
        return "<base href=\"" + dir.toFile().toURI() + "\"/>";
    }

    @Test
    public void testHtmlAsIsWithBase() {
        assertEquals("<html><head>" + base() + "</head><body><p>x</p></body></html>", toHtml("<p>x</p>", "html"));
        // A complete document is not wrapped a second time; the base element is placed first
        // inside its existing head.
        assertEquals("<html><head>" + base() + "<title>t</title></head><body>b</body></html>",
                toHtml("<html><head><title>t</title></head><body>b</body></html>", "html"));
    }

    @Test
    public void testMarkdownAndRstThroughPandoc() {
        String md = toHtml("# Title\n\nsome *em*\n", "markdown");
        // Only the start, the end and the em tag of the converted markdown are checked, so the
        // exact attributes of the h1 tag are left open.
        assertTrue(md.startsWith("<html><head>" + base() + "</head><body><h1"), md);
        assertTrue(md.contains("<em>em</em>") && md.endsWith("</body></html>"), md);
        assertTrue(toHtml("Title\n=====\n\n**strong**\n", "restructured text").contains("<strong>strong</strong>"));
    }

    @Test
    public void testOtherOrNoLanguage() {
        assertEquals("", toHtml("<p>x</p>", null));
        assertEquals("", toHtml("<p>x</p>", "Python"));
    }
}
