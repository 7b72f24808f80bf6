/*
 * Supplies the colour and transparency for vertical indent guides from preferences. The
 * constructor fetches the editor plugin's preference store and the text plugin's colour cache
 * once, so both plugins must be available before an instance is built. getColor returns the
 * widget's foreground when the boolean preference is set, otherwise the cached colour.
 */
package com.norretro.liclipse.editor.link;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

import org.norretro.liclipsetext.editor.LiClipseTextEditorPlugin;
import org.norretro.liclipsetext.editor.common.partitioning.IColorCache;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.python.pydev.shared_ui.editor.IVerticalIndentGuidePreferencesProvider;

public abstract class LiClipseAbstractIndentGuidePreferencesProvider implements IVerticalIndentGuidePreferencesProvider {

    private IPreferenceStore preferenceStore;
    private IColorCache colorManager;

    public LiClipseAbstractIndentGuidePreferencesProvider() {
        this.preferenceStore = LiClipseEditorPlugin.getDefault().getPreferenceStore();
        this.colorManager = LiClipseTextEditorPlugin.getDefault().getColorManager();
    }

    /**
     * @return the color that should be used for drawing the indent
     */
    public Color getColor(StyledText styledText) {
        // When this flag is not set, the store returns false and the cached colour below is used.
        if (preferenceStore.getBoolean("USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND")) {
            return styledText.getForeground();
        }
        return colorManager.getColor("VERTICAL_INDENT_COLOR");
    }

    /**
     * @return the transparency to be used for drawing the indent.
     */
    public int getTransparency() {
        // The value comes straight from the store, which returns 0 when no value or default is
        // set.
        return preferenceStore.getInt("VERTICAL_INDENT_TRANSPARENCY");
    }

}
