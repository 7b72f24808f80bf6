/*
 * Registers default values in the plugin's default preference scope: empty strings for the raw
 * license text and the six license fields, and true for MULTIPLE_CURSOR_AFTER_FIND. An empty
 * username, the default, is what the preferences page treats as unregistered.
 */
package com.norretro.liclipse.editor.lic;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.osgi.service.prefs.Preferences;

/**
 * Sets the default values for the license preferences.
 */
@SuppressWarnings("deprecation")
public class LicensePreferenceInitializer extends AbstractPreferenceInitializer {

    /**
     * LICENSE_STR holds the raw pasted text edited on the preferences page; the LIC_* keys are
     * written by LicManager, and only after a license validates.
     */
    public static final String LICENSE_STR = "LICENSE_STR";
    public static final String LIC_USERNAME = "USERNAME";
    public static final String LIC_EMAIL = "EMAIL";
    public static final String LIC_VERSION = "VERSION";
    public static final String LIC_TYPE = "TYPE";
    public static final String LIC_DEVS = "DEVS";
    public static final String LIC_DATE = "DATE";

    public static final String MULTIPLE_CURSOR_AFTER_FIND = "MULTIPLE_CURSOR_AFTER_FIND";

    public void initializeDefaultPreferences() {
        Preferences node = new DefaultScope().getNode("com.norretro.liclipse.editor");
        node.put(LIC_USERNAME, "");
        node.put(LIC_EMAIL, "");
        node.put(LICENSE_STR, "");
        node.put(LIC_VERSION, "");
        node.put(LIC_TYPE, "");
        node.put(LIC_DEVS, "");
        node.put(LIC_DATE, "");
        node.putBoolean(MULTIPLE_CURSOR_AFTER_FIND, true);
    }

}
