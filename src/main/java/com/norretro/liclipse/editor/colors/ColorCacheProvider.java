/*
 * Supplies the color preferences page with a cache whose colors come from the current color theme,
 * and replaces that page's per-color editors with a note and a link. Clicking the link moves the
 * open preferences dialog to the color theme page, where colors are actually configured.
 */
package com.norretro.liclipse.editor.colors;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

import org.norretro.liclipsetext.editor.common.partitioning.IColorCache;
import org.norretro.liclipsetext.editor.common.partitioning.IColorCacheProvider;
import org.norretro.liclipsetext.editor.preferences.LiClipseColorsPreferencesPage;
import org.norretro.liclipsetext.shared_ui.field_editors.LabelFieldEditor;
import org.norretro.liclipsetext.shared_ui.field_editors.LinkFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class ColorCacheProvider implements IColorCacheProvider {

    @Override
    public IColorCache createColorCache(IPreferenceStore prefs) {
        // The cache is built on the editor plug-in's own preference store; the prefs argument is
        // not passed on.
        return new ColorThemeLiClipseColorCache(LiClipseEditorPlugin.getDefault().getPreferenceStore());
    }

    @Override
    public boolean createFieldEditors(LiClipseColorsPreferencesPage liClipseColorsPreferencesPage, Composite parent) {
        // The "UNUSED" keys name no real preference, because these editors only show text and
        // store nothing.
        liClipseColorsPreferencesPage
                .addField(new LabelFieldEditor("UNUSED", "Settings handled by the color theme.", parent));

        LinkFieldEditor link = new LinkFieldEditor("UNUSED", "Configure colors at the <a>Color Theme</a> page.",
                parent, new SelectionListener() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        String id = "com.github.eclipsecolortheme.preferences.ColorThemePreferencePage";
                        // Assumes the page is hosted in a workbench preferences dialog; openPage
                        // switches that dialog to the color theme page by its id.
                        IWorkbenchPreferenceContainer workbenchPreferenceContainer = (IWorkbenchPreferenceContainer) liClipseColorsPreferencesPage
                                .getContainer();
                        workbenchPreferenceContainer.openPage(id, null);
                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }
                });
        // The link is not added with addField, so this call is what creates its widget inside
        // parent.
        link.getLinkControl(parent);
        return true;
    }

}
