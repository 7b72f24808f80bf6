/*
 * Turns mouse gestures on the editor's text widget into link-region edits on a
 * CustomLinkImplementation that this adapter creates and owns. A ctrl+alt+shift press sets the
 * started flag, and the matching release adds regions built from the current text selection, then
 * selects the first one. A plain alt press switches the editor into block selection mode and hooks
 * an escape key listener that switches it back. Any other press outside every annotated link
 * region clears the flag and exits link mode. Editor and viewer are held through weak references,
 * and a cleared reference makes the step that needs it do nothing.
 */
package com.norretro.liclipse.editor.link;

import java.lang.ref.WeakReference;
import java.util.List;

import org.norretro.liclipsetext.shared_core.structure.Tuple;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension5;

/**
 * Handles clicks (ctrl+alt+shift+mouse click) and when the mouse itself is being released (added to the custom link
 * implementation).
 *
 */
public class LiClipseLinkMouseAdapter extends MouseAdapter {


    /**
     * Weak references let a closed editor or viewer be collected while this adapter lives; the
     * same reference objects are handed to CustomLinkImplementation.
     */
    private final WeakReference<ITextEditor> textEditor;
    private final WeakReference<ISourceViewer> textViewer;
    private final CustomLinkImplementation customLinkImplementation;

    /**
     * Reacts only to an ESC release: it detaches itself from the widget and turns block selection
     * mode off, so the next alt press must attach it again.
     */
    private final class EscapeListener implements KeyListener {
        private final StyledText control;

        private EscapeListener(StyledText control) {
            this.control = control;
        }

        @Override
        public void keyReleased(KeyEvent e) {
            if (e.keyCode == SWT.ESC) {
                control.removeKeyListener(this);
                final ITextEditor iTextEditor = textEditor.get();
                if (iTextEditor instanceof ITextEditorExtension5) {
                    ITextEditorExtension5 iTextEditorExtension5 = (ITextEditorExtension5) iTextEditor;
                    iTextEditorExtension5.setBlockSelectionMode(false);
                }
            }
        }

        @Override
        public void keyPressed(KeyEvent e) {
        }
    }

    /**
     * Created on first request and returned on every later call whatever control is passed, so
     * repeated alt presses add this same listener object.
     */
    private EscapeListener listener;

    private EscapeListener getBlockEscapeListener(StyledText control) {
        if (listener == null) {
            listener = new EscapeListener(control);
        }
        return listener;
    }

    /**
     * Returns null when the viewer has no selection provider or document, or when its selection is
     * not a text selection; the static form is also used by the remove-link command.
     */
    public static Tuple<IDocument, ITextSelection> getDocumentAndSelection(ISourceViewer textViewer) {
        ISelectionProvider selectionProvider = textViewer.getSelectionProvider();
        ISelection selection = null;
        IDocument document = textViewer.getDocument();
        if (selectionProvider != null && document != null) {
            selection = selectionProvider.getSelection();
        }
        if (selection instanceof ITextSelection) {
            ITextSelection textSelection = (ITextSelection) selection;
            return new Tuple<IDocument, ITextSelection>(document, textSelection);
        }
        return null;
    }

    /**
     * Returns null once the weak viewer reference has been cleared.
     */
    Tuple<IDocument, ITextSelection> getDocumentAndSelection() {
        ISourceViewer viewer = textViewer.get();
        if (viewer == null) {
            return null;
        }
        return getDocumentAndSelection(viewer);
    }

    public LiClipseLinkMouseAdapter(ITextEditor textEditor, ISourceViewer viewer) {
        this.textEditor = new WeakReference<ITextEditor>(textEditor);
        this.textViewer = new WeakReference<ISourceViewer>(viewer);
        // CustomLinkImplementation receives the weak references, not the objects, so it sees the
        // same cleared state as this adapter.
        this.customLinkImplementation = new CustomLinkImplementation(this.textEditor, this.textViewer);
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        // A double click goes through the release logic, so ctrl+alt+shift double click adds
        // regions too, provided the press before it set started.
        mouseUp(e);
    }

    /**
     * Set only by a ctrl+alt+shift press and read by mouseUp, so a release with those modifiers
     * counts only when its press had them as well.
     */
    private boolean started;

    @Override
    public void mouseDown(MouseEvent e) {
        // All three of ctrl, alt and shift must be held; any other bits in stateMask are not
        // checked.
        if ((e.stateMask & SWT.CTRL) != 0) {
            if ((e.stateMask & SWT.ALT) != 0) {
                if ((e.stateMask & SWT.SHIFT) != 0) {
                    started = true;
                    // This is ok, it's the mouse click to select the region.
                    return;
                }
            }
        }

        // Alt with neither ctrl nor shift enables block selection instead of linking.
        if ((e.stateMask & SWT.ALT) != 0) {
            if ((e.stateMask & SWT.CTRL) == 0) {
                if ((e.stateMask & SWT.SHIFT) == 0) {
                    // It's just alt!
                    final ITextEditor iTextEditor = textEditor.get();
                    if (iTextEditor instanceof ITextEditorExtension5) {
                        ITextEditorExtension5 iTextEditorExtension5 = (ITextEditorExtension5) iTextEditor;
                        iTextEditorExtension5.setBlockSelectionMode(true);
                    }
                    ISourceViewer viewer = textViewer.get();
                    if (viewer != null) {
                        StyledText control = viewer.getTextWidget();
                        EscapeListener listener = getBlockEscapeListener(control);
                        control.addKeyListener(listener);
                    }

                    // Block selection also clears the flag and exits link mode, as the fallback at
                    // the end of this method does.
                    started = false;
                    customLinkImplementation.exit();
                    return;
                }
            }
        }

        // If it reached here and we are in the middle of a link region it must be cancelled!
        Widget widget = e.widget;
        // Only a StyledText can map the click to an offset; for any other widget the press goes
        // straight to exiting link mode.
        if (widget instanceof StyledText) {
            StyledText styledText = (StyledText) widget;
            int offsetAtLocation;
            try {
                // getOffsetAtLocation throws when no character lies under the point; such a press
                // is ignored and link mode stays as it is.
                offsetAtLocation = styledText.getOffsetAtLocation(new Point(e.x, e.y));
            } catch (Exception exception) {
                return;
            }
            // A press inside any annotated link region keeps link mode active; contains(int) is
            // inclusive, so a click exactly at a region's end offset also counts as inside.
            List<LinkRegion> regionsFromAnnotations = this.customLinkImplementation.getRegionsFromAnnotations(null);
            for (LinkRegion linkRegion : regionsFromAnnotations) {
                if (linkRegion.contains(offsetAtLocation)) {
                    // This mouse down may be in the middle of the link region! It's ok.
                    return;
                }
            }
        }

        started = false;
        customLinkImplementation.exit();
    }

    @Override
    public void mouseUp(MouseEvent e) {
        if ((e.stateMask & SWT.CTRL) != 0) {
            if ((e.stateMask & SWT.ALT) != 0) {
                if ((e.stateMask & SWT.SHIFT) != 0) {
                    if (!started) {
                        // Wasn't trigger with a click pressed
                        return;
                    }
                    // The viewer's text selection is preferred; when it is unavailable but the
                    // viewer still exists, the widget's selection range becomes a single region.
                    Tuple<IDocument, ITextSelection> documentAndSelection = getDocumentAndSelection();
                    ISourceViewer viewer = textViewer.get();
                    if (viewer == null || documentAndSelection == null) {
                        // Without a text selection, create the region based on the widget's current selection range.
                        if (viewer == null) {
                            return;
                        }

                        StyledText control = viewer.getTextWidget();
                        // getSelectionRange gives the start offset in x and the length in y, the
                        // order LinkRegion's constructor takes.
                        Point selectionRange = control.getSelectionRange();

                        LinkRegion region = new LinkRegion(selectionRange.x, selectionRange.y);
                        customLinkImplementation.addRegion(region);
                        return;
                    }
                    ITextSelection textSelection = documentAndSelection.o2;
                    // A selection over several lines yields one region per line.
                    List<LinkRegion> regions = LinkRegion.createFromTextSelection(textSelection, documentAndSelection.o1);
                    for (LinkRegion linkRegion : regions) {
                        customLinkImplementation.addRegion(linkRegion);
                    }
                    // The first region becomes the selection, e.g. regions at offsets 10 and 30,
                    // each of length 3, select offsets 10 to 13.
                    if (regions.size() > 0) {
                        // If a link was created, select the first item.
                        ISelectionProvider selectionProvider = viewer.getSelectionProvider();
                        IDocument document = viewer.getDocument();
                        if (selectionProvider != null && document != null) {
                            LinkRegion firstRegion = regions.get(0);
                            selectionProvider.setSelection(new TextSelection(document, firstRegion.offset, firstRegion.len));
                        }
                    }
                }
            }
        }
    }

    public CustomLinkImplementation getCustomLinkImplementation() {
        return this.customLinkImplementation;
    }
}
