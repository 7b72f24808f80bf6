package com.norretro.liclipse.editor.preferences;

import org.eclipse.swt.graphics.RGB;

/**
 * Default values for the plug-in's preferences.
 */
public class LiClipsePreferences {

    public static final RGB DEFAULT_VERTICAL_INDENT_COLOR = new RGB(210, 210, 210);
}
