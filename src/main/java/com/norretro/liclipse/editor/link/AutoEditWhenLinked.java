/*
 * Switches an editor into a restricted editing mode while linked editing is active, and switches
 * it back afterwards. disableRegularAutoEdit turns off the viewer's automatic editions, forces
 * insert mode and prepends a strategy that cancels typed commands landing inside any linked
 * region. restoreRegularAutoEdit undoes these steps, using state remembered in the fields. The
 * installed flag makes the two calls pair up, so a second disable or restore without the other in
 * between does nothing.
 */
package com.norretro.liclipse.editor.link;

import java.util.List;

import org.norretro.liclipsetext.shared_core.utils.DocUtils;
import org.norretro.liclipsetext.shared_ui.editor.ITextViewerExtensionAutoEditions;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension3;

/**
 * Class to make sure that auto-editing doesn't mess up things when in linked mode
 * 
 */
public class AutoEditWhenLinked {

    /**
     * Partition content types of the linked document, read at install time; restore needs the same
     * list to remove the strategy from each type.
     */
    private String[] contentTypes;
    private boolean installed = false;

    private IAutoEditStrategy autoEditSkip;
    /**
     * Set only when the editor actually had to be switched to INSERT; null means there is no mode
     * to restore.
     */
    private ITextEditorExtension3.InsertMode prevInsertMode;

    void disableRegularAutoEdit(final CustomLinkImplementation customLinkImplementation, ITextViewer textViewer, ITextEditor textEditor) {
        // Earlier setup is undone first so the strategy is not left registered under an older list
        // of content types.
        if (contentTypes != null) {
            restoreRegularAutoEdit(textViewer, textEditor);
        }

        try {
            IDocument doc = customLinkImplementation.getDoc();
            // Without a document, or if partitioning fails, linking cannot continue, so link mode
            // is exited instead of installing anything.
            if (doc == null) {
                customLinkImplementation.exit();
                return;
            }
            this.contentTypes = DocUtils.getAllDocumentContentTypes(doc);
        } catch (BadPartitioningException e) {
            this.contentTypes = null;
            customLinkImplementation.exit();
            return;
        }

        if (installed) {
            return;
        }
        installed = true;

        if (textViewer instanceof ITextViewerExtension) {
            ITextViewerExtension textViewerExtension = (ITextViewerExtension) textViewer;
            textViewerExtension.prependVerifyKeyListener(keyListenerSkip);
        }

        if (textViewer instanceof ITextViewerExtensionAutoEditions) {
            ITextViewerExtensionAutoEditions a = (ITextViewerExtensionAutoEditions) textViewer;
            a.setAutoEditionsEnabled(false);
        }
        if (textViewer instanceof org.python.pydev.shared_ui.editor.ITextViewerExtensionAutoEditions) {
            org.python.pydev.shared_ui.editor.ITextViewerExtensionAutoEditions a = (org.python.pydev.shared_ui.editor.ITextViewerExtensionAutoEditions) textViewer;
            a.setAutoEditionsEnabled(false);
        }

        if (textEditor instanceof ITextEditorExtension3) {
            ITextEditorExtension3 e3 = (ITextEditorExtension3) textEditor;

            ITextEditorExtension3.InsertMode insertMode = e3.getInsertMode();
            if (insertMode != ITextEditorExtension3.INSERT) {
                try {
                    e3.setInsertMode(ITextEditorExtension3.INSERT);
                    // Assigned only after setInsertMode succeeds, so a rejected mode leaves
                    // nothing to restore later.
                    prevInsertMode = insertMode;
                } catch (IllegalArgumentException e) {
                    //do nothing
                }
            }
        }
        autoEditSkip = new IAutoEditStrategy() {

            @Override
            public void customizeDocumentCommand(IDocument myDoc, DocumentCommand command) {
                // Looks for a linked region containing the command's offset; the first one found
                // stops the search, and commands outside every region pass through unchanged.
                int selOffset = command.offset;
                List<LinkRegion> regionsFromAnnotations = customLinkImplementation.getRegionsFromAnnotations(null);
                for (LinkRegion region : regionsFromAnnotations) {
                    if (region.contains(selOffset)) { //it will be added to this region (either because other annotation  added it from a previous event or because this one matches the region)
                        command.doit = false;
                        // The command is cancelled and the caret is placed after the range it
                        // would have replaced: offset 10, length 3 gives caret 13.
                        command.caretOffset = command.offset + command.length;
                        return;
                    }
                }
            }
        };

        if (textViewer instanceof ITextViewerExtension2) {
            ITextViewerExtension2 vExtension = (ITextViewerExtension2) textViewer;
            // Auto-edit strategies are registered per content type, so the strategy is prepended
            // once for each partition type and runs ahead of the strategies already there.
            for (int i = 0; i < this.contentTypes.length; i++) {
                vExtension.prependAutoEditStrategy(autoEditSkip, this.contentTypes[i]);
            }
            return;
        }

    }

    /**
     * Reverses disableRegularAutoEdit in the same order, but only when it was installed.
     */
    void restoreRegularAutoEdit(ITextViewer textViewer, ITextEditor textEditor) {
        if (!installed) {
            return;
        }
        installed = false;

        if (textViewer instanceof ITextViewerExtension) {
            ITextViewerExtension textViewerExtension = (ITextViewerExtension) textViewer;
            textViewerExtension.removeVerifyKeyListener(keyListenerSkip);
        }

        if (textViewer instanceof ITextViewerExtensionAutoEditions) {
            ITextViewerExtensionAutoEditions a = (ITextViewerExtensionAutoEditions) textViewer;
            a.setAutoEditionsEnabled(true);

        }

        if (textViewer instanceof org.python.pydev.shared_ui.editor.ITextViewerExtensionAutoEditions) {
            org.python.pydev.shared_ui.editor.ITextViewerExtensionAutoEditions a = (org.python.pydev.shared_ui.editor.ITextViewerExtensionAutoEditions) textViewer;
            a.setAutoEditionsEnabled(true);
        }

        // The insert mode is put back only when disable changed it and the editor still supports
        // insert modes.
        if (prevInsertMode != null) {
            if (textEditor instanceof ITextEditorExtension3) {
                ITextEditorExtension3 e3 = (ITextEditorExtension3) textEditor;
                e3.setInsertMode(this.prevInsertMode);
                prevInsertMode = null;
            }

        }

        if (this.autoEditSkip == null) {
            return;
        }

        String[] cts = this.contentTypes;
        // Cleared before the removal loop, so a later disable does not try to restore again with
        // this list.
        this.contentTypes = null;

        if (textViewer instanceof ITextViewerExtension2 && cts != null) {
            ITextViewerExtension2 vExtension = (ITextViewerExtension2) textViewer;
            for (int i = 0; i < cts.length; i++) {
                vExtension.removeAutoEditStrategy(this.autoEditSkip, cts[i]);
            }
        }

        this.autoEditSkip = null;

    }

    /**
     * Does nothing with the key events; it is kept in a field so the same instance that was
     * prepended is the one removed.
     */
    private VerifyKeyListener keyListenerSkip = new VerifyKeyListener() {

        @Override
        public void verifyKey(VerifyEvent event) {
        }
    };

}
