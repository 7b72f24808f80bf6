/*
 * A JFace TextAttribute that also carries the content type and the colour name it was built for,
 * both fixed when it is constructed.
 */
package org.norretro.liclipsetext.editor.common.partitioning;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * A text attribute that knows the content type and colour name it was made for.
 */
public class LiClipseTextAttribute extends TextAttribute {

    public final String contentType;
    public final String colorName;

    public LiClipseTextAttribute(String contentType, String colorName, Color foreground, Color background,
            int style) {
        // Passes a null font, which TextAttribute treats as the text widget's default font.
        this(contentType, colorName, foreground, background, style, null);
    }

    /**
     * Colours and style go to TextAttribute unchanged; style takes SWT style bits such as
     * SWT.BOLD.
     */
    public LiClipseTextAttribute(String contentType, String colorName, Color foreground, Color background,
            int style, Font font) {
        super(foreground, background, style, font);
        this.contentType = contentType;
        this.colorName = colorName;
    }
}
