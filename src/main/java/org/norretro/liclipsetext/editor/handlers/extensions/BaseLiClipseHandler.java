package org.norretro.liclipsetext.editor.handlers.extensions;

/**
 * A contribution that serves the editors of one language (by its name).
 */
public class BaseLiClipseHandler {

    public final String languageName;

    public BaseLiClipseHandler(String languageName) {
        this.languageName = languageName;
    }
}
