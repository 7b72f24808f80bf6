package org.norretro.liclipsetext.editor;

import org.norretro.liclipsetext.editor.languages.LanguagesManager;

/**
 * The editor framework's shared state (not an activator: the bundle's activator is
 * LiClipseEditorPlugin).
 */
public class LiClipseTextEditorPlugin {

    private static final LiClipseTextEditorPlugin plugin = new LiClipseTextEditorPlugin();
    private static LanguagesManager languagesManager;

    public static LiClipseTextEditorPlugin getDefault() {
        return plugin;
    }

    public static synchronized LanguagesManager getLanguagesManager() {
        if (languagesManager == null) {
            languagesManager = new LanguagesManager();
        }
        return languagesManager;
    }
}
