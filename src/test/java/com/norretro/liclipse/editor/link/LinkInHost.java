/*
 * Checks, in a running workbench, the linked-edit support attached to text editors.
 * Ctrl+Alt+Shift+click adds the current selection as a linked region, Alt+click leaves linked
 * mode, and the RemoveLink command drops the region under the caret. Find/Replace's Select All
 * links its occurrences when MULTIPLE_CURSOR_AFTER_FIND is on. Each test opens 'foo bar foo' from
 * a temporary file and reaches the editor's CustomLinkImplementation through EnableLinkListener.
 */
package com.norretro.liclipse.editor.link;

import static com.norretro.liclipse.editor.HostTestRunner.check;
import static com.norretro.liclipse.editor.HostTestRunner.checkEquals;
import static com.norretro.liclipse.editor.HostTestRunner.waitUntil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IFindReplaceTargetExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.texteditor.ITextEditor;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

public class LinkInHost {

    private static final String REMOVE_LINK = "com.norretro.liclipse.editor.link.handlers.RemoveLink";

    /**
     * The editor is opened on a local file store, not a workspace resource, and is returned only
     * once EnableLinkListener reports a CustomLinkImplementation for it, waiting up to 10 s.
     */
    private ITextEditor openEditor(IWorkbenchPage page) throws Exception {
        Path file = Files.createTempFile("link", ".txt");
        file.toFile().deleteOnExit();
        Files.writeString(file, "foo bar foo");
        ITextEditor editor = (ITextEditor) IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(file.toUri()));
        waitUntil("editor hooked", 10000, () -> EnableLinkListener.getCustomLinkImplementation(editor) != null);
        return editor;
    }

    /**
     * Fakes a left-button click with the given modifier mask: a MouseDown followed by a MouseUp on
     * the text widget.
     */
    private static void clickWith(ISourceViewer viewer, int stateMask) {
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
            Event e = new Event();
            e.button = 1;
            e.stateMask = stateMask;
            viewer.getTextWidget().notifyListeners(type, e);
        }
    }

    /**
     * Counts KeyUp listeners whose wrapped listener class is nested in CustomLinkImplementation;
     * the checks expect one while linked mode is on and none after it ends.
     */
    private static int linkKeyListeners(ISourceViewer viewer) {
        int count = 0;
        for (Listener l : viewer.getTextWidget().getListeners(SWT.KeyUp)) {
            if (l instanceof TypedListener
                    && ((TypedListener) l).getEventListener().getClass().getEnclosingClass() == CustomLinkImplementation.class) {
                count++;
            }
        }
        return count;
    }

    public void testStartupHooksEditorAndCtrlAltShiftClickLinks() throws Exception {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        ITextEditor editor = openEditor(page);
        ISourceViewer viewer = EnableLinkListener.getSourceViewer(editor);
        CustomLinkImplementation link = EnableLinkListener.getCustomLinkImplementation(editor);

        // The second 'foo' is linked before the first, yet the regions come back ordered by
        // offset. Linking two regions still adds a single key listener.
        editor.selectAndReveal(8, 3);
        clickWith(viewer, SWT.CTRL | SWT.ALT | SWT.SHIFT);
        editor.selectAndReveal(0, 3);
        clickWith(viewer, SWT.CTRL | SWT.ALT | SWT.SHIFT);
        checkEquals(Arrays.asList(new LinkRegion(0, 3), new LinkRegion(8, 3)), link.getRegionsFromAnnotations(null));
        checkEquals(1, linkKeyListeners(viewer));

        // A plain Alt click ends linked mode and removes its key listener; once the editor is
        // closed, EnableLinkListener returns no implementation for it.
        clickWith(viewer, SWT.ALT);
        check(!link.isActive(), "alt click leaves linked mode");
        checkEquals(0, linkKeyListeners(viewer));
        page.closeEditor(editor, false);
        check(EnableLinkListener.getCustomLinkImplementation(editor) == null, "closed editor forgotten");
    }

    public void testRemoveLinkCommand() throws Exception {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        ITextEditor editor = openEditor(page);
        CustomLinkImplementation link = EnableLinkListener.getCustomLinkImplementation(editor);
        IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
        // M2+M3+K is Shift+Alt+K in the platform's modifier notation.
        check(Arrays.asList(bindings.getActiveBindingsFor(REMOVE_LINK)).contains(KeySequence.getInstance("M2+M3+K")),
                "Shift+Alt+K bound");

        link.addRegion(new LinkRegion(0, 3));
        link.addRegion(new LinkRegion(8, 3));
        IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
        // A caret at 5 lies in 'bar', in no region, so the command removes nothing; a caret at 9
        // is inside the second 'foo', whose region is removed.
        editor.selectAndReveal(5, 0);
        handlers.executeCommand(REMOVE_LINK, null);
        checkEquals(2, link.getRegionsFromAnnotations(null).size());

        editor.selectAndReveal(9, 0);
        handlers.executeCommand(REMOVE_LINK, null);
        checkEquals(Arrays.asList(new LinkRegion(0, 3)), link.getRegionsFromAnnotations(null));
        page.closeEditor(editor, false);
    }

    public void testFindSelectAllLinksOccurrencesOnlyWithTheSetting() throws Exception {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        ITextEditor editor = openEditor(page);
        ISourceViewer viewer = EnableLinkListener.getSourceViewer(editor);
        CustomLinkImplementation link = EnableLinkListener.getCustomLinkImplementation(editor);
        // Find/Replace's Select All hands the occurrences found to this target.
        IFindReplaceTargetExtension4 target = (IFindReplaceTargetExtension4) editor.getAdapter(IFindReplaceTarget.class);
        IRegion[] found = { new Region(0, 3), new Region(8, 3) };
        IPreferenceStore store = LiClipseEditorPlugin.getDefault().getPreferenceStore();
        // With the setting off, handing the two occurrences to the find target leaves linked mode
        // off; with the setting back at its default, the same call links both.
        store.setValue("MULTIPLE_CURSOR_AFTER_FIND", false);
        target.setSelection(found);
        check(!link.isActive(), "not linked with the setting off");

        store.setToDefault("MULTIPLE_CURSOR_AFTER_FIND");
        editor.selectAndReveal(0, 0);
        target.setSelection(found);
        checkEquals(Arrays.asList(new LinkRegion(0, 3), new LinkRegion(8, 3)), link.getRegionsFromAnnotations(null));
        // Typing 'x' while both whole words are linked replaces each 'foo', giving 'x bar x'.
        Event typed = new Event();
        typed.character = 'x';
        viewer.getTextWidget().notifyListeners(SWT.KeyDown, typed);
        checkEquals("x bar x", viewer.getDocument().get());
        page.closeEditor(editor, false);
    }
}
