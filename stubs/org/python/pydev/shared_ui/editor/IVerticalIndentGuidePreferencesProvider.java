// Small stand-in for the outside library that declares this (no registry serves it).
package org.python.pydev.shared_ui.editor;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

/**
 * What the vertical indent guides painter asks: whether to draw now, in which colour and alpha.
 */
public interface IVerticalIndentGuidePreferencesProvider {

    boolean isShowing();

    Color getColor(StyledText styledText);

    /**
     * @return the alpha (0 = transparent, 255 = opaque).
     */
    int getTransparency();
}
