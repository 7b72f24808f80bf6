/*
 * Holds the editor framework's shared services as one eagerly made instance whose getters create
 * each service on first call and keep it. The colour manager depends on the other two: the first
 * call to getColorManager looks up the contributed colour cache provider and hands it the
 * framework's preference store.
 */
package org.norretro.liclipsetext.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.norretro.liclipsetext.editor.common.partitioning.IColorCache;
import org.norretro.liclipsetext.editor.common.partitioning.IColorCacheProvider;
import org.norretro.liclipsetext.editor.languages.LanguagesManager;
import org.norretro.liclipsetext.shared_core.log.Log;

/**
 * The editor framework's shared state (not an activator: the bundle's activator is
 * LiClipseEditorPlugin).
 */
public class LiClipseTextEditorPlugin {

    public static final String COLOR_CACHE_PROVIDER_POINT = "com.norretro.liclipse.editor.color_cache_provider";

    private static final LiClipseTextEditorPlugin plugin = new LiClipseTextEditorPlugin();
    /**
     * Static and lazy, created under the class lock by getLanguagesManager; the other getters lock
     * the single instance instead.
     */
    private static LanguagesManager languagesManager;

    private IPreferenceStore preferenceStore;
    private IColorCacheProvider colorCacheProvider;
    private IColorCache colorManager;

    public static LiClipseTextEditorPlugin getDefault() {
        return plugin;
    }

    public static synchronized LanguagesManager getLanguagesManager() {
        if (languagesManager == null) {
            languagesManager = new LanguagesManager();
        }
        return languagesManager;
    }

    /**
     * @return the framework's own preference store.
     */
    public synchronized IPreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            // Instance scope under the framework's own node name, so these settings are kept apart
            // from those of LiClipseEditorPlugin's store.
            preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.norretro.liclipsetext.editor");
        }
        return preferenceStore;
    }

    /**
     * @return the first contribution to the color_cache_provider extension point.
     */
    public synchronized IColorCacheProvider getColorCacheProvider() {
        if (colorCacheProvider == null) {
            for (IConfigurationElement element : Platform.getExtensionRegistry()
                    .getConfigurationElementsFor(COLOR_CACHE_PROVIDER_POINT)) {
                try {
                    // The first contribution that instantiates wins; a failing one is logged and
                    // the next is tried. If none succeeds the field stays null, so the lookup runs
                    // again on the next call.
                    colorCacheProvider = (IColorCacheProvider) element.createExecutableExtension("class");
                    break;
                } catch (CoreException e) {
                    Log.log(e);
                }
            }
        }
        return colorCacheProvider;
    }

    /**
     * @return the colour cache made once by the contributed colour cache provider.
     */
    public synchronized IColorCache getColorManager() {
        if (colorManager == null) {
            // Made once and shared by every editor, so token registrations and reload listeners
            // from all editors meet in this one cache.
            colorManager = getColorCacheProvider().createColorCache(getPreferenceStore());
        }
        return colorManager;
    }
}
