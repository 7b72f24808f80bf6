/*
 * Seeds the default preference scope for the editor plug-in: vertical indent guides are on for
 * this editor and for other editors, they use the editor foreground colour, a fallback colour
 * comes from LiClipsePreferences, and transparency starts at 100.
 */
package com.norretro.liclipse.editor.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.resource.StringConverter;
import org.osgi.service.prefs.Preferences;

/**
 * This class should initialize the default scope.
 */
public class LiClipsePreferencesInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        Preferences node = new DefaultScope().getNode("com.norretro.liclipse.editor");

        node.putBoolean("USE_VERTICAL_INDENT_GUIDE", true);
        node.putBoolean("USE_VERTICAL_INDENT_GUIDE_FOR_OTHER_EDITORS", true);
        node.putBoolean("USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND", true);
        // A preference node only holds strings and primitives, so the default colour is stored in
        // StringConverter's string form.
        node.put("VERTICAL_INDENT_COLOR", StringConverter.asString(LiClipsePreferences.DEFAULT_VERTICAL_INDENT_COLOR));
        node.putInt("VERTICAL_INDENT_TRANSPARENCY", 100);
    }

}
