/*
 * Registers a part listener on every workbench window at startup and hands each editor that is
 * already open to it, so editors restored before this code ran are handled too. earlyStartup first
 * loads the editor plugin, then queues all the work on the display thread. That work walks every
 * window, page and editor reference, calling partOpened for each instantiated editor. It then adds
 * the listener from EnableLinkListener.get() to the current windows and registers a window
 * listener that adds it to windows opened later and relayouts a window's shells when it is
 * activated.
 */
package com.norretro.liclipse.editor.link;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

import org.norretro.liclipsetext.shared_ui.utils.RunInUiThread;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Adds the listener to open editors so that we enable/disable links
 */
public class EnableLinksEarlyStartup implements IStartup {

    private static void addListeners(IWorkbenchWindow window) {
        IPartService partService = window.getPartService();
        partService.addPartListener(EnableLinkListener.get());
    }

    /**
     * Notifies the editors already opened and registers the part listener in current and later opened windows.
     */
    @Override
    public void earlyStartup() {
        LiClipseEditorPlugin.getDefault(); //Just initialize it to make sure it's loaded.
        // asyncExec runs the body later on the display's UI thread, where workbench windows, pages
        // and widgets are accessed.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                IWorkbenchWindow[] workbenchWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
                for (IWorkbenchWindow window : workbenchWindows) {
                    IWorkbenchPage[] pages = window.getPages();
                    for (IWorkbenchPage page : pages) {
                        for (IEditorReference ref : page.getEditorReferences()) {
                            // getEditor(false) does not restore an editor that has not been
                            // instantiated yet and returns null for it, so such references are
                            // skipped rather than created just to be notified.
                            IEditorPart part = ref.getEditor(false);
                            if (part != null) {
                                EnableLinkListener.get().partOpened(part);
                            }
                        }
                    }
                }

                // Add handling for already opened windows.
                for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                    // Windows opened after this loop are covered by the window listener registered
                    // next.
                    addListeners(window);
                }

                // Add handling for later opened windows.
                PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {

                    @Override
                    public void windowOpened(IWorkbenchWindow window) {
                        addListeners(window);
                    }

                    @Override
                    public void windowClosed(IWorkbenchWindow window) {

                    }

                    @Override
                    public void windowActivated(IWorkbenchWindow window) {
                        //When a window gets activated, relayout its shells.
                        final Shell shell = window.getShell();
                        boolean runNowIfInUiThread = false;
                        RunInUiThread.async(new Runnable() {
                            @Override
                            public void run() {
                                // By the time the queued runnable runs, the window's shell or any
                                // child shell may have been disposed, so each one is checked
                                // before use.
                                if (!shell.isDisposed()) {
                                    Shell[] shells = shell.getShells();
                                    for (Shell shell : shells) {
                                        if (!shell.isDisposed()) {
                                            // layout(true, true) drops cached sizes and lays out
                                            // every descendant, not only the direct children.
                                            shell.layout(true, true);
                                        }
                                    }
                                }
                            }
                        }, runNowIfInUiThread);
                    }

                    @Override
                    public void windowDeactivated(IWorkbenchWindow window) {

                    }
                });
            }

        });
    }

}
