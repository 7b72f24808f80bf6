package org.norretro.liclipsetext.shared_ui;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.norretro.liclipsetext.shared_core.log.Log;

public class EditorUtils {

    /**
     * @return the active text editor or null if there's none (must be called in the UI thread).
     */
    public static ITextEditor getActiveEditor() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null) {
            return null;
        }
        IWorkbenchPage page = window.getActivePage();
        if (page == null) {
            return null;
        }
        IEditorPart editor = page.getActiveEditor();
        if (editor == null) {
            return null;
        }
        return editor.getAdapter(ITextEditor.class);
    }

    /**
     * @return the files of the editors open in the window (in every window when null), once each:
     * IFile for workspace files, File for other local files (must be called in the UI thread).
     */
    public static Collection<Object> getFilesInOpenEditors(IWorkbenchWindow window) {
        Collection<Object> ret = new LinkedHashSet<>();
        IWorkbenchWindow[] windows = window != null ? new IWorkbenchWindow[] { window }
                : PlatformUI.getWorkbench().getWorkbenchWindows();
        for (IWorkbenchWindow w : windows) {
            for (IWorkbenchPage page : w.getPages()) {
                for (IEditorReference ref : page.getEditorReferences()) {
                    try {
                        IEditorInput input = ref.getEditorInput();
                        IFile file = input.getAdapter(IFile.class);
                        if (file != null) {
                            ret.add(file);
                        } else if (input instanceof IURIEditorInput) {
                            URI uri = ((IURIEditorInput) input).getURI();
                            if (uri != null && "file".equals(uri.getScheme())) {
                                ret.add(new File(uri));
                            }
                        }
                    } catch (PartInitException e) {
                        Log.log(e);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Opens a file of the filesystem in the editor for its name (in the active page).
     * @return the editor or null if it could not be opened.
     */
    public static IEditorPart openFile(File file, boolean activate) {
        try {
            IFileStore store = EFS.getLocalFileSystem().getStore(file.toURI());
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            return page.openEditor(new FileStoreEditorInput(store), IDE.getEditorDescriptorForFileStore(store, true)
                    .getId(), activate);
        } catch (PartInitException e) {
            Log.log(e);
            return null;
        }
    }
}
