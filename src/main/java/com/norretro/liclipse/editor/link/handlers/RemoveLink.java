/*
 * Command handler that removes link regions from the active editor based on its current selection.
 * It looks up the editor's CustomLinkImplementation and source viewer through EnableLinkListener,
 * reads document and selection with the mouse adapter's static helper, and passes that pair on. A
 * missing editor, implementation or viewer makes the command do nothing.
 */
package com.norretro.liclipse.editor.link.handlers;

import com.norretro.liclipse.editor.link.CustomLinkImplementation;
import com.norretro.liclipse.editor.link.EnableLinkListener;
import com.norretro.liclipse.editor.link.LiClipseLinkMouseAdapter;

import org.norretro.liclipsetext.shared_core.structure.Tuple;
import org.norretro.liclipsetext.shared_ui.EditorUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.ITextEditor;

public class RemoveLink extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ITextEditor editor = EditorUtils.getActiveEditor();
        if (editor != null) {
            CustomLinkImplementation customLinkImplementation = EnableLinkListener.getCustomLinkImplementation(editor);
            if (customLinkImplementation != null) {
                ISourceViewer sourceViewer = EnableLinkListener.getSourceViewer(editor);
                if (sourceViewer != null) {
                    Tuple<IDocument, ITextSelection> documentAndSelection = LiClipseLinkMouseAdapter
                            .getDocumentAndSelection(sourceViewer);
                    // The pair may be null when the viewer lacks a document, a selection provider
                    // or a text selection; it is passed on unchanged.
                    customLinkImplementation.removeRegion(documentAndSelection);
                }
            }
        }
        return null;
    }

}
