package com.norretro.liclipse.editor.link;

import com.norretro.liclipse.editor.epl.updater.CustomLinkPositionUpdater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.norretro.liclipsetext.shared_core.callbacks.ICallback;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.structure.Tuple;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Link mode implementation which manages the annotations of the linked regions (two annotations per region: one for
 * the cursor position and one for the link itself).
 * <p>
 * It works based on calls to {@link #addRegion(LinkRegion)}, {@link #setSelection(TextSelection)},
 * {@link #removeRegion(Tuple)} and {@link #stopStartCompoundChange()}.
 * <p>
 * Note that when activating the link mode, a listener is added to the document.
 */
public class CustomLinkImplementation {

    // Annotation used when it's in the mode to change selected links
    static final String ANNOTATION_TYPE = "org.eclipse.ui.internal.workbench.texteditor.link.master";

    // Cursor annotations used when it's in link mode (editors already use this one...).
    static final String CURSOR_ANNOTATION_TYPE = "org.eclipse.ui.internal.workbench.texteditor.link.exit";

    // Viewer of the editor (weak reference).
    private final WeakReference<ISourceViewer> textViewer;

    // Key listener which leaves the link mode on Esc and restarts the compound change when the cursor is moved.
    private final Closer closer;

    // Weak reference to the editor.
    private final WeakReference<ITextEditor> textEditor;

    // Listener for document changes.
    private final ApplyLinkedEditsDocumentListener docListener;

    // In case we're not working with an editor, this is the member that keeps the reference to the document
    // on which actions should be done.
    private IDocument doc;

    // Annotations added to keep track of the links. Contains 2 annotations per region.
    private Annotation[] annotationsAdded;

    // When the compound change mode is inside a change.
    private boolean inChange = false;

    // Disables the regular auto edit while in link mode (and restores it on exit).
    private final AutoEditWhenLinked autoEditWhenLinked = new AutoEditWhenLinked();

    // Model holding the link annotations.
    private CustomLinkAnnotationModel annotationModel;

    // The current selected text (could be set directly instead of the editor)
    private ITextSelection selection;

    // Updater position for the position category we're using to track the selections.
    private final IPositionUpdater positionUpdater;

    // Updater position for the cursor position category we're using to track the cursor position.
    private final IPositionUpdater positionUpdaterCursor;

    // Reference to old document in case we switch it and need to make the changes in the new one as well.
    private IDocument oldDoc;

    /**
     * @return the name of the category where we add positions related to the link.
     */
    private String getCategory() {
        // The name is built from this instance's toString, so each link implementation gets its
        // own position category in a shared document; exit removes the category by rebuilding the
        // same name.
        return this.toString() + "_ann";
    }

    /**
     * @return the name of the category where we add positions related to the cursor position.
     */
    private String getCategoryCursor() {
        // This uses the same per-instance naming as getCategory. It is kept apart from it so the
        // cursor positions can use the default updater while the link positions use the custom
        // one.
        return this.toString() + "_cursor";
    }

    /**
     * This class listens to key events to know when to leave the link mode.
     */
    private final class Closer implements KeyListener {

        private final StyledText styledText;

        private Closer(StyledText styledText) {
            this.styledText = styledText;
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // The listener detaches itself before exit, so a later Esc in the same widget does
            // nothing.
            if (e.keyCode == SWT.ESC) {
                // Leave link mode when Esc is typed.
                styledText.removeKeyListener(this);
                exit();
            }
            if (e.keyCode == SWT.ARROW_DOWN
                    || e.keyCode == SWT.ARROW_UP
                    || e.keyCode == SWT.ARROW_LEFT
                    || e.keyCode == SWT.ARROW_RIGHT
            ) {
                // When moving, just stop the change and start a new one (so that each movement becomes a single undo
                // unit).
                stopStartCompoundChange();
            }
        }

        @Override
        public void keyPressed(KeyEvent e) {
        }
    }

    /**
     * @return whether the link mode is currently active.
     */
    public boolean isActive() {
        // A null array means inactive. An empty array counts as active: it means apply ran but
        // produced no regions.
        if (annotationsAdded == null) {
            return false;
        }
        return true;
    }

    /**
     * Constructor for when only having the document and selection.
     */
    public CustomLinkImplementation(IDocument doc, ITextSelection selection) {
        // Without a viewer there is no compound change, key listener or annotation install. Only
        // the document positions and the document listener are managed.
        this.doc = doc;
        this.selection = selection;
        this.positionUpdater = new CustomLinkPositionUpdater(getCategory());
        this.positionUpdaterCursor = new DefaultPositionUpdater(getCategoryCursor());
        this.closer = null;
        this.docListener = new ApplyLinkedEditsDocumentListener(this);
        this.textViewer = null;
        this.textEditor = null;
        initialize();
    }

    /**
     * Constructor taking weak references to ITextEditor and ISourceViewer (so, not keeping them alive).
     */
    public CustomLinkImplementation(WeakReference<ITextEditor> textEditor, WeakReference<ISourceViewer> viewer) {
        this.positionUpdater = new CustomLinkPositionUpdater(getCategory());
        this.positionUpdaterCursor = new DefaultPositionUpdater(getCategoryCursor());
        this.textViewer = viewer;
        this.textEditor = textEditor;
        // The viewer must still be alive here, because a cleared reference fails at getTextWidget.
        ISourceViewer sourceViewer = viewer.get();

        // Note:  viewer should not  be kept alive!
        StyledText styledText = sourceViewer.getTextWidget();

        this.closer = new Closer(styledText);
        this.docListener = new ApplyLinkedEditsDocumentListener(this);
        initialize();
    }

    private void initialize() {
        IDocument document = getDoc();
        this.annotationModel = new CustomLinkAnnotationModel();
        // oldDoc is recorded even when null. checkReset only reacts when a non-null document is
        // replaced by a different one.
        this.oldDoc = document;
        if (document == null) {
            return;
        }
        document.addPositionUpdater(positionUpdater);
        document.addPositionUpdater(positionUpdaterCursor);
        annotationModel.connect(document);
    }

    private void checkReset() {
        // Check if the current document changed (in case it did, we have to reset all annotations).
        IDocument newDoc = getDoc();
        // The cleanup steps run in separate try blocks, so a failure in one still lets the others
        // run before initialize binds the new document.
        if (oldDoc != null && oldDoc != newDoc) {
            exit(oldDoc); // Clear the annotations in the old doc.
            try {
                annotationModel.disconnect(oldDoc);
            } catch (Exception e) {
                Log.log(e);
            }
            try {
                oldDoc.removePositionUpdater(positionUpdater);
            } catch (Exception e) {
                Log.log(e);
            }
            try {
                oldDoc.removePositionUpdater(positionUpdaterCursor);
            } catch (Exception e) {
                Log.log(e);
            }
            initialize();
        }
    }

    /**
     * Ends a compound change if it was already in a compound change and starts it again.
     */
    public void stopStartCompoundChange() {
        checkReset();
        endChange();
        beginChange();
    }

    /**
     * Starts a compound change.
     */
    private void beginChange() {
        // inChange is only set when a viewer exists, so endChange never closes a compound change
        // that was not opened. The viewer is assumed to implement ITextViewerExtension.
        if (!inChange) {
            ISourceViewer viewer = getTextViewer();
            if (viewer != null) {
                inChange = true;
                ITextViewerExtension extension = (ITextViewerExtension) viewer;
                IRewriteTarget target = extension.getRewriteTarget();
                target.beginCompoundChange();
            }
        }
    }

    /**
     * Closes a compound change.
     */
    private void endChange() {
        if (inChange) {
            ISourceViewer viewer = getTextViewer();
            if (viewer != null) {
                inChange = false;
                ITextViewerExtension extension = (ITextViewerExtension) viewer;
                IRewriteTarget target = extension.getRewriteTarget();
                target.endCompoundChange();
            }
        }
    }

    /**
     * @return the text editor associated with the link.
     */
    private ITextEditor getTextEditor() {
        if (this.textEditor == null) {
            return null;
        }
        return this.textEditor.get();
    }

    /**
     * @return the document where we added the link.
     */
    IDocument getDoc() {
        // An explicitly passed document takes precedence over the editor's current input.
        if (this.doc != null) {
            return this.doc;
        }
        try {
            ITextEditor editor = getTextEditor();
            if (editor == null) {
                return null;
            }
            return editor.getDocumentProvider().getDocument(editor.getEditorInput());

        } catch (Exception e) {
            // We have no document.
            Log.log(e);
            return null;
        }
    }

    /**
     * Sets the current text selection.
     */
    void setSelection(TextSelection textSelection) {
        this.selection = textSelection;
    }

    /**
     * @return the text selection (either from the current editor or from the passed selection).
     */
    ITextSelection getSelection() {
        // An explicitly set selection takes precedence over the editor's selection provider.
        if (this.selection != null) {
            return this.selection;
        }
        try {
            ITextEditor editor = getTextEditor();
            if (editor == null) {
                return null;
            }
            return (ITextSelection) editor.getSelectionProvider().getSelection();
        } catch (Exception e) {
            // We have no selection.
            Log.log(e);
            return null;
        }
    }

    /**
     * Closes the link mode.
     */
    public void exit() {
        exit(null);
    }

    /**
     * Closes the link mode in the given document (if null, uses the default doc).
     */
    private void exit(IDocument d) {
        endChange();
        ISourceViewer viewer = getTextViewer();
        // Clear the links/cursor positions
        if (this.annotationsAdded != null && viewer != null) {
            this.annotationModel.removeAllAnnotations();
        }
        // This is cleared even without a viewer, so isActive reports false after any exit.
        this.annotationsAdded = null;
        if (d == null) {
            d = getDoc();
        }
        if (d != null) {
            // The listener and categories are removed from the given document, which may be the
            // old one from checkReset rather than the current one.
            d.removeDocumentListener(docListener);
            removeCategories(d);
        }
        if (viewer != null) {
            // Leaving link mode by any path (not only Esc) drops the key listener.
            removeCloser(viewer.getTextWidget());
            autoEditWhenLinked.restoreRegularAutoEdit(viewer, getTextEditor());
            annotationModel.uninstall(viewer);
        }
    }

    private void removeCloser(StyledText styledText) {
        // The widget is null once the viewer's control is disposed.
        if (styledText != null) {
            styledText.removeKeyListener(closer);
        }
    }

    private void removeCategories(IDocument d) {
        String category = getCategory();
        try {
            // This throws when no region was ever added, since categories are only created in
            // apply. That case is ignored.
            d.removePositionCategory(category);
        } catch (BadPositionCategoryException e) {
            //ignore
        }

        category = getCategoryCursor();
        try {
            d.removePositionCategory(category);
        } catch (BadPositionCategoryException e) {
            //ignore
        }
    }

    /**
     * Adds the region passed to the given list of regions. If there are intersecting regions, they are merged.
     *
     * @return the region which was not kept in the list (the given region if it's inside an existing region or the
     * existing region it replaced), or null.
     */
    public static LinkRegion addRegion(LinkRegion region, List<LinkRegion> regions) {
        // Only the first matching region is acted on. After a merge the loop stops, so the merged
        // region is not checked again against the regions not yet visited.
        Iterator<LinkRegion> it = regions.iterator();

        while (it.hasNext()) {
            LinkRegion next = it.next();
            if (next.contains(region)) {
                return region; //ok, we're inside the other region, so, it's ok to keep the previous state
            }
            if (region.contains(next)) {
                it.remove();
                // Only this one contained region is replaced. Other regions also inside the new
                // one stay in the list.
                regions.add(region); //replace the region
                return next;
            }
            if (region.intersects(next)) {
                it.remove();
                // In a merge neither original survives, and null is returned.
                region = region.merge(next);
                break;
            }
        }
        regions.add(region);
        return null;
    }

    /**
     * Adds a Region to the link.
     */
    public void addRegion(final LinkRegion region) {
        checkReset();

        changeRegion(new ICallback<Object, RegionsInfo>() {

            @Override
            public Object call(RegionsInfo regionInfo) {
                regionInfo.changeAddNewRegion(region);
                return null;
            }
        });
    }

    /**
     * Removes a region from the values to change (note that it's similar to {@link #addRegion(LinkRegion)} in what is
     * done, but it receives a Tuple[doc, selection] instead of the region, so, it's easier
     * to call in a 'delayed' manner
     */
    public void removeRegion(Tuple<IDocument, ITextSelection> documentAndSelection) {
        checkReset();
        ITextSelection textSelection = documentAndSelection.o2;
        final LinkRegion region = new LinkRegion(textSelection.getOffset(), textSelection.getLength());
        changeRegion(new ICallback<Object, RegionsInfo>() {

            @Override
            public Object call(RegionsInfo regionInfo) {
                regionInfo.changeRemoveRegion(region);
                return null;
            }
        });
    }

    private void changeRegion(ICallback<Object, RegionsInfo> changeRegionsCallback) {
        IDocument doc = getDoc();
        if (doc == null) {
            Log.log("CustomLinkImplementation: no IDocument available");
            return;
        }
        // Any platform linked mode on the document is closed first, so its positions don't compete
        // with these regions.
        LinkedModeModel.closeAllModels(doc);
        ISourceViewer viewer = getTextViewer();
        annotationModel.checkInstalled(viewer);
        // Each add or remove of a region becomes its own undo unit.
        stopStartCompoundChange();

        // The current regions are rebuilt from the live annotation positions. These may have moved
        // with edits since the last apply.
        RegionsInfo regionInfoFromAnnotations = getRegionInfoFromAnnotations();
        changeRegionsCallback.call(regionInfoFromAnnotations);

        String category = getCategory();
        String categoryCursor = getCategoryCursor();
        // apply returns null on an early error. In that case the listeners below are not
        // registered.
        annotationsAdded = regionInfoFromAnnotations.apply(doc, category, categoryCursor, annotationModel);

        if (annotationsAdded != null) {

            // The viewer check also guards closer, which is null in the document-only constructor.
            if (viewer != null) {
                StyledText styledText = viewer.getTextWidget();
                // Each region added comes here, so the listener is removed first to keep one.
                removeCloser(styledText);
                styledText.addKeyListener(closer);
            }
            doc.addDocumentListener(docListener);
            autoEditWhenLinked.disableRegularAutoEdit(this, viewer, getTextEditor());
        }
    }

    /**
     * @return the text viewer that should be used to show the annotations.
     */
    private ISourceViewer getTextViewer() {
        if (textViewer != null) {
            return textViewer.get();
        }
        return null;
    }

    /**
     * @return a List of LinkRegion from the annotations (that have positions defined) that are found in the current doc.
     */
    public List<LinkRegion> getRegionsFromAnnotations(final Annotation dropAnnotation) {
        checkReset();
        List<LinkRegion> ret = new ArrayList<LinkRegion>();
        // An empty list is returned when link mode is inactive.
        if (annotationsAdded == null || annotationsAdded.length == 0) {
            return ret;
        }

        for (Annotation annotation : this.annotationsAdded) {
            // dropAnnotation lets the caller compute the regions as if one link were already gone.
            if (annotation != dropAnnotation) {
                // Cursor annotations share annotationsAdded but are skipped. Only link annotations
                // form regions.
                if (annotation.getType().equals(ANNOTATION_TYPE)) {
                    Position position = this.annotationModel.getPosition(annotation);
                    if (position != null) {
                        LinkRegion region = new LinkRegion(position.offset, position.length, annotation);
                        addRegion(region, ret);
                    }
                }
            }
        }
        // Merging may leave the list out of order, so it is sorted by start offset.
        Collections.sort(ret, new Comparator<LinkRegion>() {
            @Override
            public int compare(LinkRegion o1, LinkRegion o2) {
                return o1.offset - o2.offset;
            }
        });
        return ret;
    }

    /**
     * Information gotten from the annotations (used later to set the new regions).
     */
    private static final class RegionsInfo {

        /**
         * Keeps track of the regions defined.
         */
        private List<LinkRegion> regions = new ArrayList<LinkRegion>(1);

        /**
         * Annotations which were already created and still do not need to be changed.
         */
        private Map<String, Map<Position, Annotation>> annotationTypeToPosAndAnnotation = new HashMap<String, Map<Position, Annotation>>();

        /**
         * Annotations which are invalid (should be removed later on).
         */
        private List<Annotation> invalidAnnotations = new ArrayList<Annotation>();

        /**
         * Used to signal that a region is to be added.
         */
        private LinkRegion addRegion;

        /**
         * Used to signal that a region is to be removed.
         */
        private LinkRegion removeRegion;

        public void addRemoveAnnotation(Annotation annotation) {
            invalidAnnotations.add(annotation);
        }

        public void addAnnotation(Annotation annotation, Position position) {
            String type = annotation.getType();
            // Existing annotations are grouped by type and then by Position. JFace Position
            // equality compares offset and length, so each type keeps at most one annotation per
            // range.
            Map<Position, Annotation> map = annotationTypeToPosAndAnnotation.get(type);
            if (map == null) {
                map = new HashMap<Position, Annotation>();
                annotationTypeToPosAndAnnotation.put(type, map);
            }
            // A deleted position, or a second annotation of the same type on the same range, is
            // scheduled for removal and not reused.
            if (position.isDeleted || map.containsKey(position)) {
                invalidAnnotations.add(annotation);
                position.delete();
            } else {
                map.put(position, annotation);
            }
        }

        public void setRegionsCreated(List<LinkRegion> regions) {
            this.regions = regions;
        }

        public void changeRemoveRegion(LinkRegion region) {
            // Each RegionsInfo accepts at most one removal and one addition.
            Assert.isTrue(removeRegion == null);
            removeRegion = region;
        }

        public void changeAddNewRegion(LinkRegion region) {
            Assert.isTrue(addRegion == null);
            addRegion = region;
        }

        private Annotation getExistingAnnotation(String cursorAnnotationType, Position pos) {
            Map<Position, Annotation> map = annotationTypeToPosAndAnnotation.get(cursorAnnotationType);
            if (map != null) {
                // The entry is removed, so an existing annotation is reused at most once. Whatever
                // is left is invalidated in makeRemainingAnnotationsInvalid.
                return map.remove(pos);
            }
            return null;
        }

        private void makeRemainingAnnotationsInvalid() {
            // The ones left in the map are not reusable anymore
            Set<Entry<String, Map<Position, Annotation>>> entrySet = annotationTypeToPosAndAnnotation.entrySet();
            for (Iterator<Entry<String, Map<Position, Annotation>>> iterator = entrySet.iterator(); iterator.hasNext();) {
                Entry<String, Map<Position, Annotation>> entry = iterator.next();
                Map<Position, Annotation> value = entry.getValue();
                Set<Entry<Position, Annotation>> positionEntries = value.entrySet();
                for (Entry<Position, Annotation> positionEntry : positionEntries) {
                    Position pos = positionEntry.getKey();
                    // The position is marked deleted so updaters stop tracking it. The annotation
                    // itself is removed later in apply.
                    pos.delete(); // just mark it as deleted
                    invalidAnnotations.add(positionEntry.getValue());
                }
            }
        }

        /**
         * Applies the changes based on the current state (the region to add is added before the region to remove is
         * removed).
         */
        public Annotation[] apply(IDocument doc, String category, String categoryCursor,
                CustomLinkAnnotationModel annotationModel) {
            if (addRegion != null) {
                CustomLinkImplementation.addRegion(addRegion, regions);
            }
            if (removeRegion != null) {
                Iterator<LinkRegion> it = regions.iterator();
                while (it.hasNext()) {
                    LinkRegion next = it.next();
                    // Remove anything that intersects, contains or is contained by the region to remove.
                    if (removeRegion.intersects(next) || next.contains(removeRegion) || removeRegion.contains(next)) {
                        it.remove();
                    }
                }
            }

            List<Annotation> ret = null;
            // All model changes happen under the model lock and between start/endModifications.
            // The finally block always ends them, even on failure.
            synchronized (annotationModel.getLockObject()) {
                annotationModel.startModifications();
                try {
                    // Categories are created lazily on the first apply and removed again in exit.
                    if (!doc.containsPositionCategory(category)) {
                        doc.addPositionCategory(category);
                    }
                    if (!doc.containsPositionCategory(categoryCursor)) {
                        doc.addPositionCategory(categoryCursor);
                    }

                    // The result holds two annotations per region, always the cursor annotation
                    // first and then the link annotation.
                    ret = new ArrayList<Annotation>(regions.size());

                    for (LinkRegion r : regions) {

                        //Cursor position where we should go if we exit the link mode
                        Position pos = new Position(r.offset);

                        Annotation curr = getExistingAnnotation(CURSOR_ANNOTATION_TYPE, pos);
                        if (curr == null) {
                            curr = new Annotation(CURSOR_ANNOTATION_TYPE, false, "");
                            try {
                                // If registering the position fails, the annotation is still
                                // added, but its position is then not moved by the category
                                // updater.
                                doc.addPosition(categoryCursor, pos);
                            } catch (Exception e) {
                                Log.log(e);
                            }
                            annotationModel.addAnnotation(curr, pos);
                        }
                        ret.add(curr);

                        //Position of the link itself.
                        pos = new Position(r.offset, r.len);
                        // A reused annotation keeps the position object it already has in the
                        // model. A new Position is only registered when nothing matched.
                        curr = getExistingAnnotation(ANNOTATION_TYPE, pos);
                        if (curr == null) {
                            //Annotation for the actual link.
                            curr = new Annotation(ANNOTATION_TYPE, false, "");
                            try {
                                doc.addPosition(category, pos);
                            } catch (Exception e) {
                                Log.log(e);
                            }
                            annotationModel.addAnnotation(curr, pos);
                        }
                        ret.add(curr);
                    }

                    // Annotations that no remaining region matched, together with those found
                    // invalid earlier, are removed in one batch.
                    makeRemainingAnnotationsInvalid();
                    for (Annotation annotation : this.invalidAnnotations) {
                        annotationModel.removeAnnotation(annotation);
                    }

                } catch (Exception e) {
                    Log.log(e);
                    try {
                        // On failure every link annotation is dropped rather than leaving a partly
                        // updated set.
                        annotationModel.removeAllAnnotations();
                    } catch (Exception e1) {
                        Log.log(e1);
                    }

                } finally {
                    annotationModel.endModifications();
                }
            }
            // ret is only null when the failure happened before the list was created.
            if (ret == null) { // error.
                return null;
            }
            return ret.toArray(new Annotation[ret.size()]);
        }
    }

    /**
     * Gets the information from the annotations (and puts it in the RegionsInfo).
     */
    public RegionsInfo getRegionInfoFromAnnotations() {
        checkReset();

        RegionsInfo ret = new RegionsInfo();

        // An inactive link mode yields empty regions and no pending removals.
        List<LinkRegion> regions = new ArrayList<LinkRegion>();

        if (annotationsAdded == null || annotationsAdded.length == 0) {
            return ret;
        }

        for (Annotation annotation : this.annotationsAdded) {
            Position position = this.annotationModel.getPosition(annotation);
            if (position != null) {
                LinkRegion region = new LinkRegion(position.offset, position.length, annotation);

                if (annotation.getType().equals(ANNOTATION_TYPE)) {
                    addRegion(region, regions);
                }
                // Both annotation types are recorded for reuse, but only link annotations
                // contribute regions.
                ret.addAnnotation(annotation, position);
            } else {
                // An annotation without a position is no longer in the model, so it is only queued
                // for removal.
                ret.addRemoveAnnotation(annotation);
            }
        }
        ret.setRegionsCreated(regions);
        return ret;
    }

}
