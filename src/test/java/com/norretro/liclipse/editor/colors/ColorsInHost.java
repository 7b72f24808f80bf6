/*
 * Checks three things in a running workbench: LiClipse editors repaint when the colour theme
 * changes, the LiClipse colors preference page hands off to the Color Theme page, and vertical
 * indent guides are painted as the preference store says. Token colours are read from the editor's
 * StyledText style ranges. Guide colours are sampled by painting the widget into an offscreen
 * image through pixel. Each test restores preferences, the theme and the open editors in finally
 * blocks, so later host tests start from the defaults.
 */
package com.norretro.liclipse.editor.colors;

import static com.norretro.liclipse.editor.HostTestRunner.check;
import static com.norretro.liclipse.editor.HostTestRunner.checkEquals;
import static com.norretro.liclipse.editor.HostTestRunner.find;
import static com.norretro.liclipse.editor.HostTestRunner.openPreferencePage;
import static com.norretro.liclipse.editor.HostTestRunner.waitUntil;
import static org.norretro.liclipsetext.editor.common.LiClipseEditorInHost.file;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.github.eclipsecolortheme.ColorThemeManager;
import com.github.eclipsecolortheme.preferences.ColorThemePreferencePage;
import com.norretro.liclipse.editor.LiClipseEditorPlugin;
import com.norretro.liclipse.editor.link.EnableLinkListener;

public class ColorsInHost {

    /**
     * Matches the '255,0,0' guide colour the indent test stores.
     */
    private static final RGB RED = new RGB(255, 0, 0);

    private static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /**
     * The StyledText under an editor's source viewer, reached through EnableLinkListener.
     */
    private static StyledText text(ITextEditor editor) {
        return EnableLinkListener.getSourceViewer(editor).getTextWidget();
    }

    public void testTokenColoursFollowTheme() throws Exception {
        // Offset 0 is inside the '# note' comment, which the default theme paints green 3F7F5F.
        ITextEditor editor = (ITextEditor) IDE.openEditor(page(), file("colors.py", "# note\nx = 1\n"));
        StyledText text = text(editor);
        checkEquals(new RGB(0x3F, 0x7F, 0x5F), text.getStyleRangeAtOffset(0).foreground.getRGB());
        PreferenceDialog dialog = openPreferencePage("com.github.eclipsecolortheme.preferences.ColorThemePreferencePage");
        try {
            PreferencePage themePage = (PreferencePage) dialog.getSelectedPage();
            // The theme page's List is located with no label; Default must be selected at first,
            // and Sepia is then picked by its item text.
            List list = find((Composite) themePage.getControl(), List.class, null);
            checkEquals("Default", list.getItem(list.getSelectionIndex()));
            list.select(list.indexOf("Sepia"));
            themePage.performOk();
            // The new colour is polled for, up to 5000 ms, rather than read right after performOk.
            waitUntil("repainted in the new theme", 5000,
                    () -> new RGB(0xA0, 0x87, 0x6E).equals(text.getStyleRangeAtOffset(0).foreground.getRGB()));
            StyleRange comment = text.getStyleRangeAtOffset(0);
            check((comment.fontStyle & SWT.ITALIC) != 0, "comment not italic");
            // Offset 7 is the 'x' that starts the second line ('# note' plus its newline is 7
            // characters), so it shows Sepia's default foreground 5B4636.
            checkEquals(new RGB(0x5B, 0x46, 0x36), text.getStyleRangeAtOffset(7).foreground.getRGB());
        } finally {
            dialog.close();
            // Resetting the singleton theme to null and closing editors without saving leave the
            // workbench on the default theme for later tests.
            ColorThemeManager.getSingleton().setCurrentTheme(null);
            page().closeAllEditors(false);
        }
    }

    public void testColorsPageLinkOpensColorThemePage() {
        PreferenceDialog dialog = openPreferencePage(
                "org.norretro.liclipsetext.editor.preferences.LiClipseColorsPreferencesPage");
        try {
            Composite c = (Composite) ((PreferencePage) dialog.getSelectedPage()).getControl();
            check(find(c, Label.class, "Settings handled by the color theme.") != null, "no label");
            Link link = find(c, Link.class, "Configure colors at the <a>Color Theme</a> page.");
            // Firing Selection on the link must switch the open dialog to the
            // ColorThemePreferencePage.
            link.notifyListeners(SWT.Selection, new Event());
            check(dialog.getSelectedPage() instanceof ColorThemePreferencePage, "not on the Color Theme page");
        } finally {
            dialog.close();
        }
    }

    /**
     * @return the colour painted at the middle of the line of the offset, at its left.
     */
    private static RGB pixel(ITextEditor editor, int offset) {
        StyledText text = text(editor);
        // SWT refuses to create an Image with a zero dimension, so the widget must have a height
        // before its size is used.
        waitUntil("editor laid out", 5000, () -> text.getSize().y > 0);
        Point size = text.getSize();
        Image image = new Image(text.getDisplay(), size.x, size.y);
        GC gc = new GC(image);
        try {
            Event paint = new Event();
            paint.gc = gc;
            paint.width = size.x;
            paint.height = size.y;
            // A Paint event whose gc targets the image makes the widget's paint listeners draw
            // into the offscreen image, where pixels can be read back.
            text.notifyListeners(SWT.Paint, paint);
            Point p = text.getLocationAtOffset(offset);
            ImageData data = image.getImageData();
            // The pixel value goes through the image's palette, which turns it into RGB for both
            // direct and indexed images.
            return data.palette.getRGB(data.getPixel(p.x, p.y + text.getLineHeight() / 2));
        } finally {
            // GC and Image hold native resources, so both are disposed even when sampling throws.
            gc.dispose();
            image.dispose();
        }
    }

    public void testIndentGuides() throws Exception {
        IPreferenceStore store = LiClipseEditorPlugin.getDefault().getPreferenceStore();
        store.setValue("USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND", false);
        store.setValue("VERTICAL_INDENT_COLOR", "255,0,0");
        // With transparency 255 the sampled guide pixels are expected to equal RED exactly.
        store.setValue("VERTICAL_INDENT_TRANSPARENCY", 255);
        String contents = "def f():\n    if x:\n        y\n";
        // line3 is 19, the start of the third line: 'def f():' plus newline is 9 characters and '
        // if x:' plus newline is 10.
        int line3 = contents.indexOf("        y");
        try {
            ITextEditor own = (ITextEditor) IDE.openEditor(page(), file("guides.py", contents));
            // Guides are expected at columns 0 and 4, the indent levels above, and none at column
            // 2, which lies between them.
            checkEquals(RED, pixel(own, line3));
            checkEquals(RED, pixel(own, line3 + 4));
            check(!RED.equals(pixel(own, line3 + 2)), "guide between indent levels");
            store.setValue("USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND", true);
            // With the foreground option on, the guide takes the StyledText's foreground colour
            // instead of the stored red.
            checkEquals(text(own).getForeground().getRGB(), pixel(own, line3 + 4));
            store.setValue("USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND", false);
            store.setValue("USE_VERTICAL_INDENT_GUIDE", false);
            check(!RED.equals(pixel(own, line3 + 4)), "guide shown while off");

            store.setValue("USE_VERTICAL_INDENT_GUIDE_FOR_OTHER_EDITORS", false);
            String textEditor = "org.eclipse.ui.DefaultTextEditor";
            // The other-editor setting is read when an editor opens: one opened while it was off
            // shows no guide even after the setting is turned on, while one opened afterwards
            // does.
            ITextEditor before = (ITextEditor) IDE.openEditor(page(), file("guides1.c", contents), textEditor);
            store.setValue("USE_VERTICAL_INDENT_GUIDE_FOR_OTHER_EDITORS", true);
            ITextEditor after = (ITextEditor) IDE.openEditor(page(), file("guides2.c", contents), textEditor);
            check(!RED.equals(pixel(before, line3 + 4)), "guide in an editor opened while off");
            checkEquals(RED, pixel(after, line3 + 4));
        } finally {
            // All five keys changed here are reset and editors closed unsaved, even when a check
            // failed.
            for (String key : new String[] { "USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND", "VERTICAL_INDENT_COLOR",
                    "VERTICAL_INDENT_TRANSPARENCY", "USE_VERTICAL_INDENT_GUIDE",
                    "USE_VERTICAL_INDENT_GUIDE_FOR_OTHER_EDITORS" }) {
                store.setToDefault(key);
            }
            page().closeAllEditors(false);
        }
    }
}
