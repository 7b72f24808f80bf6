package org.norretro.liclipsetext.editor.common;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.editors.text.TextEditor;
import org.norretro.liclipsetext.shared_core.string.TextSelectionUtils;

/**
 * The text editor the framework's editors are based on.
 */
public class BaseLiClipseEditor extends TextEditor {

    public IDocument getDocument() {
        return getDocumentProvider().getDocument(getEditorInput());
    }

    /**
     * @return the document and the current selection (must be called in the UI thread).
     */
    public TextSelectionUtils createTextSelectionUtils() {
        return new TextSelectionUtils(getDocument(), (ITextSelection) getSelectionProvider().getSelection());
    }
}
