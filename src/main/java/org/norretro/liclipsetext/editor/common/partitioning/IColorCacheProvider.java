package org.norretro.liclipsetext.editor.common.partitioning;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.norretro.liclipsetext.editor.preferences.LiClipseColorsPreferencesPage;

/**
 * Contributed to the color_cache_provider extension point: makes the colour cache of the framework
 * and fills the colours preference page.
 */
public interface IColorCacheProvider {

    IColorCache createColorCache(IPreferenceStore prefs);

    boolean createFieldEditors(LiClipseColorsPreferencesPage page, Composite parent);
}
