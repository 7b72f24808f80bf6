package com.norretro.liclipse.editor.search;

import org.eclipse.core.resources.IFile;
import org.eclipse.search.ui.text.Match;

/**
 * A match in a file, with the line it is in (shown as the leaf of the result tree).
 */
public class LiClipseModuleMatch extends Match {

    private final LiClipseModuleLineElement lineElement;

    public LiClipseModuleMatch(IFile file, int offset, int length, LiClipseModuleLineElement lineElement) {
        super(file, offset, length);
        this.lineElement = lineElement;
    }

    public LiClipseModuleLineElement getLineElement() {
        return lineElement;
    }

    @Override
    public String toString() {
        return lineElement.toString();
    }
}
