package org.norretro.liclipsetext.shared_ui.utils;

import org.eclipse.swt.widgets.Display;

public class RunInUiThread {

    public static void async(Runnable r) {
        async(r, false);
    }

    /**
     * Runs the runnable later in the UI thread (or right away when already in it and runNowIfInUiThread).
     */
    public static void async(Runnable r, boolean runNowIfInUiThread) {
        if (runNowIfInUiThread && Display.getCurrent() != null) {
            r.run();
            return;
        }
        Display.getDefault().asyncExec(r);
    }
}
