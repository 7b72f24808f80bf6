package com.norretro.liclipse.editor.search;

import org.eclipse.core.resources.IFile;

/**
 * The line of a file where a match was found.
 */
public class LiClipseModuleLineElement {

    private final IFile parent;
    private final int line;
    private final String contents;

    /**
     * @param line 0-based.
     */
    public LiClipseModuleLineElement(IFile parent, int line, int lineStartOffset, String contents) {
        this.parent = parent;
        this.line = line;
        this.contents = contents;
    }

    public IFile getParent() {
        return parent;
    }

    /**
     * The label in the result tree: "12: the line's text".
     */
    @Override
    public String toString() {
        return (line + 1) + ": " + contents.trim();
    }
}
