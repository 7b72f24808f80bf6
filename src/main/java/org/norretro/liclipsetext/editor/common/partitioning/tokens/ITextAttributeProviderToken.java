package org.norretro.liclipsetext.editor.common.partitioning.tokens;

import org.norretro.liclipsetext.editor.common.partitioning.LiClipseTextAttribute;

/**
 * A token that paints with the text attribute last set in it.
 */
public interface ITextAttributeProviderToken {

    void setTextAttribute(LiClipseTextAttribute attribute);

    LiClipseTextAttribute getPreviouslySetTextAttribute();
}
