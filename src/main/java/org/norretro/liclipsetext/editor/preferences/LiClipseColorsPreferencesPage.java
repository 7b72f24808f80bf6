/*
 * A grid-layout preference page over the plugin's preference store, whose field editors all come
 * from the colour cache provider.
 */
package org.norretro.liclipsetext.editor.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.norretro.liclipsetext.editor.LiClipseTextEditorPlugin;

/**
 * The colours page of the framework's editors: its fields come from the colour cache provider.
 */
public class LiClipseColorsPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public LiClipseColorsPreferencesPage() {
        super(GRID);
        setPreferenceStore(LiClipseTextEditorPlugin.getDefault().getPreferenceStore());
    }

    /**
     * Nothing is needed from the workbench.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

    /**
     * The provider gets this page and its field parent and adds its editors through addField; its
     * boolean result is ignored.
     */
    @Override
    protected void createFieldEditors() {
        LiClipseTextEditorPlugin.getDefault().getColorCacheProvider().createFieldEditors(this,
                getFieldEditorParent());
    }

    /**
     * Widens addField from protected to public so the provider can call it.
     */
    @Override
    public void addField(FieldEditor editor) {
        super.addField(editor);
    }
}
