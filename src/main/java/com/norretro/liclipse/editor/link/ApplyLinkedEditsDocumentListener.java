package com.norretro.liclipse.editor.link;

import java.util.ArrayList;
import java.util.List;

import org.norretro.liclipsetext.shared_core.log.Log;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Mirrors an edit made in one linked region into every region of the same annotation. The way to
 * mirror it is chosen before the change, while the selection and regions still show the old text.
 * It is applied after the change.
 */
public final class ApplyLinkedEditsDocumentListener implements IDocumentListener {

    private MultiTextEdit edit;
    private boolean inSelfChange = false;
    private final CustomLinkImplementation customLinkImplementation;
    private LinkRegion match;
    private static final int METHOD_FULL_REPLACE = 1;
    private static final int METHOD_RELATIVE = 2;
    private static final int METHOD_APPEND_TO_END = 3;

    private int method;
    private int selectionToEventDelta;

    public ApplyLinkedEditsDocumentListener(CustomLinkImplementation customLinkImplementation) {
        this.customLinkImplementation = customLinkImplementation;
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        // Ignores the edits this listener applies itself.
        if (inSelfChange) {
            return;
        }
        ITextSelection selection = customLinkImplementation.getSelection();
        int selOffset = selection.getOffset();
        int selLen = selection.getLength();

        // Cleared first so that an early exit leaves no region from an earlier event for
        // updateEdit to use.
        this.match = null;

        LinkRegion selRegion = new LinkRegion(selOffset, selLen);
        LinkRegion evRegion = new LinkRegion(event.fOffset, event.fLength);

        // ok, determine the way we should link it...

        //either the selection matches the entire event region
        if (selLen > 0 && evRegion.equals(selRegion)) {
            //ok, all matches
        } else if (event.fOffset < selOffset + selLen && selRegion.contains(event.fOffset + event.fLength)) {
            // event starts before offset and continues in it.
        } else if (selRegion.contains(event.fOffset)) {
            // event starts inside selection

        } else {
            // The change does not touch the selection, so linked mode ends.
            this.customLinkImplementation.exit();
            return;
        }

        this.method = METHOD_RELATIVE;
        List<LinkRegion> regionsFromAnnotations = customLinkImplementation.getRegionsFromAnnotations(null);

        // Only regions starting at or before the selection offset are checked. The loop stops at
        // the first region that starts after it.
        for (LinkRegion region : regionsFromAnnotations) {
            if (region.offset > selOffset) {
                break; //it matches up to before offset
            }
            // A non-empty selection that covers exactly one region means the whole region is being
            // replaced, so every linked region is replaced in full.
            if (region.len > 0 && region.equals(selRegion)) {
                this.match = region;
                this.method = METHOD_FULL_REPLACE; //important: only annotation that matches that does a full replace!
                this.selectionToEventDelta = event.fOffset - region.offset;
                return;
            }
        }
        for (LinkRegion region : regionsFromAnnotations) {
            // Now, go to where it's at the selection
            if (region.offset > selOffset) {
                break; //it matches up to before offset
            }
            if (region.contains(selOffset)) {

                // The caret sits at the region end with an empty selection and the event covers
                // zero or one char, so the text is appended. E.g. region 10..13 and an insert at
                // 13 with length 0 give delta 0, so a region at 20 with length 3 gets the text at
                // 23.
                if (region.offset + region.len == selOffset && selLen == 0 && (evRegion.len == 1 || evRegion.len == 0)) {
                    // Means that we've just gone past the text for some
                    // reason
                    this.method = METHOD_APPEND_TO_END;
                    this.selectionToEventDelta = event.fOffset + event.fLength - (region.offset + region.len);

                } else if (region.contains(evRegion)) {
                    // Ok, the event is within the selected region
                    this.selectionToEventDelta = event.fOffset - region.offset;
                } else if (evRegion.len == 1 && evRegion.offset + 1 == region.offset) {
                    //not a big deal if a   single char is pressed to get out of it (and still the update should happen on the region)
                    this.selectionToEventDelta = event.fOffset - region.offset;
                } else {
                    //otherwise, we're actually changing something outside the region, so, just get out of mode.
                    continue; //continue and get out of it.
                }
                this.match = region;
                return;
            }
        }

        // No region holds both the selection and the event, so linked mode ends.
        this.customLinkImplementation.exit();
    }

    @Override
    public void documentChanged(final DocumentEvent event) {
        final IDocumentExtension ext = (IDocumentExtension) event.fDocument;
        if (inSelfChange) {
            return;
        }

        try {
            // The document must not be changed while listeners are being notified, so the mirrored
            // edits run once notification is over.
            ext.registerPostNotificationReplace(this, new IDocumentExtension.IReplace() {

                @Override
                public void perform(IDocument document, IDocumentListener owner) {
                    // Linked mode may have ended between registering this replace and running it.
                    if (!customLinkImplementation.isActive() || inSelfChange) {
                        return;
                    }
                    // Removed during the edit, together with inSelfChange, so the mirrored edits
                    // are not mirrored again. It is re-added in the finally block even when
                    // applying fails.
                    document.removeDocumentListener(owner);
                    try {

                        inSelfChange = true;
                        //now, it's our turn to make modifications to the document (using IDocument)
                        try {
                            updateEdit(event);
                            if (edit != null) {
                                edit.apply(document, TextEdit.CREATE_UNDO | TextEdit.UPDATE_REGIONS);
                            }
                        } finally {
                            inSelfChange = false;
                        }
                    } catch (Exception e) {
                        Log.log(e);
                    } finally {
                        document.addDocumentListener(owner);
                    }
                }
            });
        } catch (Exception e) {
            Log.log(e);
        }
    }

    protected void updateEdit(DocumentEvent event) {
        if (match == null) {
            return;
        }
        IDocument doc = event.fDocument;
        if (doc == null) {
            Log.log("Null doc");
            return;
        }
        // This is the length after the change, since updateEdit runs from documentChanged.
        int docLen = doc.getLength();
        int replaceLen = event.fLength;
        List<LinkRegion> regionsFromAnnotations = customLinkImplementation.getRegionsFromAnnotations(match.annotation);

        List<LinkRegion> lst = new ArrayList<LinkRegion>();
        for (LinkRegion region : regionsFromAnnotations) {
            CustomLinkImplementation.addRegion(region, lst);
        }
        edit = new MultiTextEdit();
        for (LinkRegion r : lst) {
            String replaceText = event.fText;

            if (method == METHOD_FULL_REPLACE) {
                createReplace(r.offset, r.len, replaceText, docLen);

            } else if (method == METHOD_RELATIVE) {
                // Each region is edited at the same distance from its start. An event at 12 in a
                // region at 10 gives delta 2, so a region at 30 is edited at 32. With delta 7 and
                // length 5 the offset is clamped to 35.
                int offset = r.offset + selectionToEventDelta;
                if (offset > r.offset + r.len) {
                    offset = r.offset + r.len; //It went over the limit of this region, so, replace the full region.
                }
                createReplace(offset, replaceLen, replaceText, docLen);

            } else if (method == METHOD_APPEND_TO_END) {
                createReplace(r.offset + r.len - replaceLen + selectionToEventDelta, replaceLen, replaceText, docLen);
            } else {
                Log.log("Unexpected method:" + this.method);
            }
        }
    }

    private void createReplace(int offset, int len, String replaceText, int docLen) {
        // Edits that would start before the document or run past its end are dropped instead of
        // failing the whole edit.
        if (offset < 0) {
            return;
        }
        if (offset + len > docLen) {
            return;
        }
        edit.addChild(new ReplaceEdit(offset, len, replaceText));
    }

}
