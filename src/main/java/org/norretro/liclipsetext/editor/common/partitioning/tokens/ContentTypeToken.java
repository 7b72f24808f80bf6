package org.norretro.liclipsetext.editor.common.partitioning.tokens;

import org.eclipse.jface.text.rules.Token;
import org.norretro.liclipsetext.editor.common.partitioning.LiClipseTextAttribute;

/**
 * The token of a content type (its data): the colour cache sets the attribute it paints with.
 */
public class ContentTypeToken extends Token implements ITextAttributeProviderToken {

    private volatile LiClipseTextAttribute attribute;

    public ContentTypeToken(String contentType) {
        super(contentType);
    }

    @Override
    public void setTextAttribute(LiClipseTextAttribute attribute) {
        this.attribute = attribute;
    }

    @Override
    public LiClipseTextAttribute getPreviouslySetTextAttribute() {
        return attribute;
    }
}
