/*
 * Preference page for one boolean kept in the editor plugin's preference store under
 * MULTIPLE_CURSOR_AFTER_FIND, plus a label describing how to create and remove link regions by
 * hand. The static accessor reads the same key, so the string must stay identical in both places.
 */
package com.norretro.liclipse.editor.link.preferences;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

import org.norretro.liclipsetext.shared_ui.field_editors.LabelFieldEditor;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LiClipseMultiCursorPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public LiClipseMultiCursorPreferencesPage() {
        super(GRID);
        // The field editors load and save through the plugin's store, the same store the static
        // accessor below reads.
        IPreferenceStore store = LiClipseEditorPlugin.getDefault().getPreferenceStore();
        setPreferenceStore(store);
    }

    @Override
    protected void createFieldEditors() {
        Composite parent = getFieldEditorParent();

        addField(new BooleanFieldEditor("MULTIPLE_CURSOR_AFTER_FIND", "After a find action, link regions (multiple cursors)?",
                parent));
        addField(new LabelFieldEditor("unused",
                "Note: it's still possible to create linked regions (multiple cursors)\n"
                        + "through Ctrl + Alt + double click or Ctrl + Alt + mouse drag\n"
                        + "and unlink a region with Shift + Alt + K.",
                parent));
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    public static boolean linkMultipleCursorAfterFind() {
        // IPreferenceStore.getBoolean returns false when the key has neither a stored value nor a
        // registered default.
        return LiClipseEditorPlugin.getDefault().getPreferenceStore().getBoolean("MULTIPLE_CURSOR_AFTER_FIND");
    }

}
