/*
 * Drives two LiClipse preference pages inside a running workbench: the vertical indent guide page
 * and the multi-cursor page. Each test opens its page through HostTestRunner, finds widgets by
 * type and label, toggles them, and checks which controls the page enables. It then calls
 * performOk and reads the result back from the plugin preference store. The keys a test saves are
 * reset to their defaults in a finally block, and the dialog is closed.
 */
package com.norretro.liclipse.editor;

import static com.norretro.liclipse.editor.HostTestRunner.check;
import static com.norretro.liclipse.editor.HostTestRunner.checkEquals;
import static com.norretro.liclipse.editor.HostTestRunner.click;
import static com.norretro.liclipse.editor.HostTestRunner.find;
import static com.norretro.liclipse.editor.HostTestRunner.openPreferencePage;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

import com.norretro.liclipse.editor.link.preferences.LiClipseMultiCursorPreferencesPage;

public class PreferencePagesInHost {

    /**
     * Shared plugin store that performOk writes to, so values saved here outlive the dialog unless
     * reset.
     */
    private final IPreferenceStore store = LiClipseEditorPlugin.getDefault().getPreferenceStore();

    public void testVerticalIndentGuidePage() throws Exception {
        checkEquals("210,210,210", store.getDefaultString("VERTICAL_INDENT_COLOR"));
        checkEquals(100, store.getDefaultInt("VERTICAL_INDENT_TRANSPARENCY"));
        PreferenceDialog dialog = openPreferencePage(
                "com.norretro.liclipse.editor.common.vertical_indent_guides.LiClipseVerticalIndentGuidePreferencesPage");
        try {
            PreferencePage page = (PreferencePage) dialog.getSelectedPage();
            Composite c = (Composite) page.getControl();
            Button liclipse = find(c, Button.class, "Use vertical indent guide in LiClipse editors?");
            Button others = find(c, Button.class, "Use vertical indent guide for other editors (i.e.: JDT, CDT, etc)?");
            Button foreground = find(c, Button.class, "Use the editor foreground as the color?");
            Text transparency = find(c, Text.class, null);
            // The colour button belongs to a private ColorFieldEditor, so it is reached by
            // reflection on the selectionColorFieldEditor field; renaming that field breaks this
            // lookup at run time, not at compile time.
            java.lang.reflect.Field f = page.getClass().getDeclaredField("selectionColorFieldEditor");
            f.setAccessible(true);
            Button color = ((ColorFieldEditor) f.get(page)).getColorSelector().getButton();

            // With the defaults the editor foreground serves as the guide colour, so the
            // own-colour button starts disabled while the foreground and transparency controls are
            // on.
            check(foreground.isEnabled() && transparency.isEnabled() && !color.isEnabled(), "initial state");
            click(foreground);
            check(color.isEnabled(), "own colour not enabled");
            // Turning off only the LiClipse-editor guide keeps the dependent controls enabled
            // while the other-editor guide is on. With both off, every dependent control is
            // disabled. Turning the other-editor guide back on re-enables the colour button,
            // because the foreground option was unticked earlier.
            click(liclipse);
            check(foreground.isEnabled(), "other editors still on");
            click(others);
            check(!foreground.isEnabled() && !transparency.isEnabled() && !color.isEnabled(), "guide off");
            click(others);
            check(foreground.isEnabled() && color.isEnabled(), "guide back on");

            // The KeyUp notification after each setText drives the page's validation: 256 must
            // make the page invalid and 128 valid.
            transparency.setText("256");
            transparency.notifyListeners(SWT.KeyUp, new Event());
            check(!page.isValid(), "256 accepted");
            transparency.setText("128");
            transparency.notifyListeners(SWT.KeyUp, new Event());
            check(page.isValid(), "128 refused");
            // performOk saves the final widget state: the LiClipse guide was left off and the
            // foreground option unticked, hence both booleans are expected false.
            page.performOk();
            checkEquals(128, store.getInt("VERTICAL_INDENT_TRANSPARENCY"));
            check(!store.getBoolean("USE_VERTICAL_INDENT_GUIDE"), "guide still on");
            check(!store.getBoolean("USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND"), "foreground still used");
        } finally {
            store.setToDefault("VERTICAL_INDENT_TRANSPARENCY");
            store.setToDefault("USE_VERTICAL_INDENT_GUIDE");
            store.setToDefault("USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND");
            dialog.close();
        }
    }

    /**
     * The multi-cursor setting defaults to true; one click on its checkbox plus performOk must
     * store false, read back through the page's static accessor.
     */
    public void testMultiCursorPage() {
        check(LiClipseMultiCursorPreferencesPage.linkMultipleCursorAfterFind(), "default must be true");
        PreferenceDialog dialog = openPreferencePage(
                "com.norretro.liclipse.editor.link.preferences.LiClipseMultiCursorPreferencesPage");
        try {
            PreferencePage page = (PreferencePage) dialog.getSelectedPage();
            click(find((Composite) page.getControl(), Button.class,
                    "After a find action, link regions (multiple cursors)?"));
            page.performOk();
            check(!LiClipseMultiCursorPreferencesPage.linkMultipleCursorAfterFind(), "not stored");
        } finally {
            store.setToDefault("MULTIPLE_CURSOR_AFTER_FIND");
            dialog.close();
        }
    }
}
