/*
 * Runs a low-priority daemon thread that records a first-activation timestamp under up to three
 * "etc" folders and then polls the plugin's license manager forever. While the license is invalid
 * it posts UI runnables every 60 seconds that append "(UNREGISTERED)" to every workbench window
 * title, register a part listener and, once 30 days have passed since the earliest recorded
 * activation, open the non-blocking DialogNotifier once. When valid it polls every two hours and,
 * if titles were marked, removes the marker and the listener. The volatile flags inAsync and
 * markedUnregistered are shared between the polling thread and the UI runnables, and the part
 * listener interrupts the sleep so activating a part triggers an earlier check.
 */
package com.norretro.liclipse.editor.lic;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CheckRegistered extends Thread {

    /**
     * Poll interval in seconds while the license is not valid.
     */
    private static final int TIME_TO_CHECK_WHEN_NOT_VALIDATED_IN_SECONDS = 60;
    /**
     * 60 * 60 * 2 = 7200 seconds, so a valid license is rechecked every two hours.
     */
    private static final int TIME_TO_CHECK_AFTER_VALIDATED_IN_SECONDS = 60 * 60 * 2;
    /**
     * The long literals keep the product in long arithmetic: 30 days is 2,592,000,000 ms, which
     * exceeds the int maximum of 2,147,483,647.
     */
    private static final long ONE_MONTH_IN_MILLIS = 1000l * 60l * 60l * 24l * 30l;

    /**
     * Daemon status means this endless loop does not keep the JVM alive at shutdown.
     */
    public CheckRegistered() {
        this.setName("Check");
        this.setDaemon(true);
        this.setPriority(MIN_PRIORITY);
    }

    /**
     * Set while a posted runnable is doing its work, so another runnable that finds it true skips
     * its work entirely.
     */
    private volatile boolean inAsync = false;
    /**
     * Tells the valid branch whether any title was marked and needs restoring; without it the
     * valid path would post a runnable every two hours for nothing.
     */
    private volatile boolean markedUnregistered = false;

    /**
     * Only read and written inside runnables run through asyncExec, so it is touched only on the
     * UI thread.
     */
    private boolean notifiedWithDialogOnce = false;

    @Override
    public void run() {
        // wait() needs the monitor; the 2-second delay is ended early by an interrupt, which is
        // ignored.
        synchronized (this) {
            try {
                wait(2 * 1000);
            } catch (InterruptedException e1) {
            }
        }

        // The first loop pass sleeps only 1 second; after that it is replaced by one of the two
        // intervals.
        int seconds = 1;
        Set<File> set = new HashSet<File>();
        String key = "Activation" + LiClipseEditorPlugin.getVersion();

        // Hashing a version-dependent key gives each plugin version its own timestamp file name.
        key = StringUtils.md5(key);

        // Each candidate location sits in its own try so a failure in one still lets the others be
        // added; the set drops duplicate paths.
        try {
            File f = LiClipseEditorPlugin.getFile(new Path("/"));
            if (!f.exists()) {
                f.mkdirs();
            }

            f = new File(f, "etc");
            if (!f.exists()) {
                f.mkdirs();
            }

            f = new File(f, key);
            set.add(f);
        } catch (Exception e) {
        }

        try {
            File f = LiClipseEditorPlugin.getLiClipseUserDir();
            if (f != null) {
                f = new File(f, "etc");
                if (!f.exists()) {
                    f.mkdirs();
                }

                f = new File(f, key);
                set.add(f);
            }
        } catch (Exception e) {
        }

        try {
            IPath stateLocation = LiClipseEditorPlugin.getDefault().getStateLocation();
            File f = stateLocation.toFile();
            if (!f.exists()) {
                f.mkdirs();
            }

            f = new File(f, "etc");
            if (!f.exists()) {
                f.mkdirs();
            }

            f = new File(f, key);
            set.add(f);
        } catch (Exception e) {
        }

        Set<File> writeTo = new HashSet<File>();
        long actTime = System.currentTimeMillis();

        // The earliest activation time found in any of the files is the one considered
        for (File file : set) {
            // A stored value is adopted only if it is not later than the smallest seen so far;
            // e.g. with now=5000 and files holding 900 then 1000, actTime becomes 900 and the 1000
            // file is queued for rewrite. Missing, empty or unparsable files are queued too.
            boolean timeConsidered = false;
            try {
                if (file.exists()) {
                    String contents = FileUtils.getFileContents(file);
                    if (contents != null && contents.length() > 0) {
                        long foundTime = Long.parseLong(contents.trim());
                        if (foundTime <= actTime) {
                            actTime = foundTime;
                            timeConsidered = true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.log(e);
            }
            if (!timeConsidered) {
                writeTo.add(file);
            }
        }

        for (File file : writeTo) {
            try {
                // Writes the chosen time in decimal so the parseLong above reads it back.
                FileUtils.writeStrToFile("" + actTime, file);
            } catch (Exception e) {
            }
        }

        // A separate variable is needed because actTime is reassigned and so cannot be captured by
        // the anonymous runnable.
        long initialActivation = actTime;
        while (true) {
            try {
                try {
                    // An interrupt from the part listener ends this sleep early and the check runs
                    // at once.
                    Thread.sleep(seconds * 1000);
                } catch (InterruptedException e) {
                }

                final LiClipseEditorPlugin plugin = LiClipseEditorPlugin.getDefault();
                if (plugin == null) {
                    // The loop just sleeps again with the same interval until the plugin is
                    // available.
                    continue; //We're shutting down!
                }

                boolean validated = plugin.licManager.getLicenseValid();
                if (!validated) {
                    seconds = TIME_TO_CHECK_WHEN_NOT_VALIDATED_IN_SECONDS;

                    // Title and dialog changes must happen on the display thread; asyncExec queues
                    // them and returns without waiting.
                    final Display disp = Display.getDefault();
                    disp.asyncExec(new Runnable() {

                        @Override
                        public void run() {
                            if (!inAsync) {
                                try {
                                    inAsync = true;

                                    addListener();

                                    IWorkbench workbench = PlatformUI.getWorkbench();
                                    for (IWorkbenchWindow iWorkbenchWindow : workbench.getWorkbenchWindows()) {
                                        Shell shell = iWorkbenchWindow.getShell();
                                        if (shell == null) {
                                            // This return leaves the whole runnable, so the dialog
                                            // check and markedUnregistered are skipped; finally
                                            // still clears inAsync.
                                            return; //Workspace not loaded or something similar
                                        }
                                        String text = shell.getText();
                                        // The contains check keeps repeated passes from appending
                                        // the marker twice; "Proj - X" becomes "Proj - X
                                        // (UNREGISTERED)".
                                        if (!text.contains(" (UNREGISTERED)")) {
                                            if (!text.endsWith(" ")) {
                                                text += " ";
                                        }
                                        text += "(UNREGISTERED)";
                                        }
                                        shell.setText(text);
                                    }

                                    // The flag limits the dialog to one showing per thread
                                    // lifetime, and it only opens once now minus initialActivation
                                    // exceeds ONE_MONTH_IN_MILLIS.
                                    if (!notifiedWithDialogOnce) {
                                        // Wait 30 days
                                        if (System.currentTimeMillis() - initialActivation > ONE_MONTH_IN_MILLIS) {
                                            notifiedWithDialogOnce = true;

                                            // getCurrent is non-null here because this runnable
                                            // executes on the UI thread.
                                            Display disp = Display.getCurrent();
                                            Shell shell = new Shell(disp);

                                            DialogNotifier notifier = new DialogNotifier(shell);
                                            notifier.open();
                                        }
                                    }

                                    markedUnregistered = true;
                                } finally {
                                    inAsync = false;
                                }
                            }
                        }
                    });
                } else {
                    seconds = TIME_TO_CHECK_AFTER_VALIDATED_IN_SECONDS;
                    // When no title was marked there is nothing to undo, so no UI work is queued.
                    if (markedUnregistered) {
                        final Display disp = Display.getDefault();
                        disp.asyncExec(new Runnable() {

                            @Override
                            public void run() {
                                if (!inAsync) {
                                    try {
                                        removeListener();
                                        inAsync = true;
                                        IWorkbench workbench = PlatformUI.getWorkbench();
                                        for (IWorkbenchWindow iWorkbenchWindow : workbench
                                                .getWorkbenchWindows()) {
                                            Shell shell = iWorkbenchWindow.getShell();
                                            if (shell == null) {
                                                return; //Workspace not loaded or something similar
                                            }
                                            String text = shell.getText();
                                            if (text.contains("(UNREGISTERED)")) {
                                                // The first pass removes the marker with its leading
                                                // space ("X (UNREGISTERED)" becomes "X"); the second
                                                // removes any marker left without one.
                                                text = StringUtils.replaceAll(text, " (UNREGISTERED)", "");
                                                text = StringUtils.replaceAll(text, "(UNREGISTERED)", "");
                                                shell.setText(text);
                                            }

                                        }
                                        markedUnregistered = false;
                                    } finally {
                                        inAsync = false;
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the polling loop alive after any failure in one pass.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only partActivated reacts; the other callbacks are required by the interface and do nothing.
     */
    private final IPartListener2 listener = new IPartListener2() {

        @Override
        public void partVisible(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partOpened(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partInputChanged(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partHidden(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partDeactivated(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partClosed(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partBroughtToTop(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partActivated(IWorkbenchPartReference partRef) {
            // Interrupts this thread's sleep so the next license check runs without waiting out
            // the interval.
            interrupt(); //When a part is activated, just wake it up
        }

    };

    /**
     * Called from the UI runnable; windows whose part service is null are skipped.
     */
    protected void removeListener() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        for (IWorkbenchWindow iWorkbenchWindow : workbench.getWorkbenchWindows()) {
            IPartService partService = (IPartService) iWorkbenchWindow.getService(IPartService.class);
            if (partService != null) {
                partService.removePartListener(listener);
            }
        }
    }

    /**
     * Registers the shared listener on the part service of each open window.
     */
    protected void addListener() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        for (IWorkbenchWindow iWorkbenchWindow : workbench.getWorkbenchWindows()) {
            IPartService partService = (IPartService) iWorkbenchWindow.getService(IPartService.class);
            if (partService != null) {
                partService.addPartListener(listener);
            }
        }
    }
}
