package com.norretro.liclipse.editor.link;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IMultiTextSelection;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.norretro.liclipsetext.editor.common.BaseLiClipseEditor;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_ui.utils.RunInUiThread;
import org.python.pydev.shared_ui.editor.VerticalIndentGuidesPainter;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;
import com.norretro.liclipse.editor.link.preferences.LiClipseMultiCursorPreferencesPage;

/**
 * Hooks the link mouse adapter (Ctrl+Alt+Shift click to link regions), the linking of the occurrences
 * a find action selects and the vertical indent guides in each text editor opened.
 */
public class EnableLinkListener implements IPartListener {

    private static final EnableLinkListener instance = new EnableLinkListener();

    // The adapter of each hooked editor (forgotten when the editor closes).
    private final Map<ITextEditor, LiClipseLinkMouseAdapter> adapters = new HashMap<>();
    private boolean redrawOnIndentGuidePreferences;

    /**
     * Shows the guides in the framework's editors while USE_VERTICAL_INDENT_GUIDE is on (other editors
     * only get a painter when their setting was on as they opened).
     */
    private static class IndentGuidePreferencesProvider extends LiClipseAbstractIndentGuidePreferencesProvider {

        private final boolean liClipseEditor;

        IndentGuidePreferencesProvider(boolean liClipseEditor) {
            this.liClipseEditor = liClipseEditor;
        }

        @Override
        public boolean isShowing() {
            return !liClipseEditor
                    || LiClipseEditorPlugin.getDefault().getPreferenceStore().getBoolean("USE_VERTICAL_INDENT_GUIDE");
        }
    }

    public static EnableLinkListener get() {
        return instance;
    }

    /**
     * @return the link implementation of the editor or null if it was not hooked.
     */
    public static CustomLinkImplementation getCustomLinkImplementation(ITextEditor editor) {
        LiClipseLinkMouseAdapter adapter = instance.adapters.get(editor);
        if (adapter == null) {
            return null;
        }
        return adapter.getCustomLinkImplementation();
    }

    /**
     * @return the source viewer of the editor or null if it has none.
     */
    public static ISourceViewer getSourceViewer(ITextEditor editor) {
        Object target = editor.getAdapter(ITextOperationTarget.class);
        if (target instanceof ISourceViewer) {
            return (ISourceViewer) target;
        }
        return null;
    }

    @Override
    public void partOpened(IWorkbenchPart part) {
        if (!(part instanceof ITextEditor)) {
            return;
        }
        ITextEditor editor = (ITextEditor) part;
        ISourceViewer viewer = getSourceViewer(editor);
        if (viewer == null || viewer.getTextWidget() == null) {
            return;
        }
        LiClipseLinkMouseAdapter adapter = new LiClipseLinkMouseAdapter(editor, viewer);
        viewer.getTextWidget().addMouseListener(adapter);
        adapters.put(editor, adapter);
        viewer.getSelectionProvider().addSelectionChangedListener(
                event -> linkFoundOccurrences(adapter, viewer, event.getSelection()));
        installIndentGuides(editor, viewer.getTextWidget());
    }

    /**
     * When MULTIPLE_CURSOR_AFTER_FIND is on, a selection of several ranges holding the same text (as
     * Find/Replace's Select All leaves it) becomes linked regions, and only the first one stays selected.
     */
    private static void linkFoundOccurrences(LiClipseLinkMouseAdapter adapter, ISourceViewer viewer, ISelection selection) {
        if (!(selection instanceof IMultiTextSelection) || !LiClipseMultiCursorPreferencesPage.linkMultipleCursorAfterFind()) {
            return;
        }
        IRegion[] regions = ((IMultiTextSelection) selection).getRegions();
        IDocument document = viewer.getDocument();
        if (regions.length < 2 || regions[0].getLength() == 0) {
            return;
        }
        try {
            String text = document.get(regions[0].getOffset(), regions[0].getLength());
            for (IRegion region : regions) {
                if (!text.equals(document.get(region.getOffset(), region.getLength()))) {
                    return;
                }
            }
        } catch (BadLocationException e) {
            Log.log(e);
            return;
        }
        for (IRegion region : regions) {
            adapter.getCustomLinkImplementation().addRegion(new LinkRegion(region.getOffset(), region.getLength()));
        }
        viewer.getSelectionProvider().setSelection(new TextSelection(document, regions[0].getOffset(), regions[0].getLength()));
    }

    private void installIndentGuides(ITextEditor editor, StyledText styledText) {
        IPreferenceStore store = LiClipseEditorPlugin.getDefault().getPreferenceStore();
        boolean liClipseEditor = editor instanceof BaseLiClipseEditor;
        if (!liClipseEditor && !store.getBoolean("USE_VERTICAL_INDENT_GUIDE_FOR_OTHER_EDITORS")) {
            return;
        }
        styledText.addPaintListener(new VerticalIndentGuidesPainter(new IndentGuidePreferencesProvider(liClipseEditor)));
        if (!redrawOnIndentGuidePreferences) {
            redrawOnIndentGuidePreferences = true;
            // Hooked editors repaint when a setting of the guides changes.
            store.addPropertyChangeListener(event -> {
                if (event.getProperty().contains("VERTICAL_INDENT")) {
                    RunInUiThread.async(() -> {
                        for (ITextEditor e : adapters.keySet()) {
                            getSourceViewer(e).getTextWidget().redraw();
                        }
                    }, true);
                }
            });
        }
    }

    @Override
    public void partClosed(IWorkbenchPart part) {
        LiClipseLinkMouseAdapter adapter = adapters.remove(part);
        if (adapter != null) {
            // Leaves link mode so that its listener does not stay in a document still open elsewhere.
            adapter.getCustomLinkImplementation().exit();
        }
    }

    @Override
    public void partActivated(IWorkbenchPart part) {
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {
    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {
    }
}
