/*
 * Sends messages and throwables to the running platform's log under this bundle's name, or to
 * stderr when Log is not loaded from an OSGi bundle or the platform is not running. Every public
 * entry logs at ERROR except logInfo, which logs at INFO.
 */
package org.norretro.liclipsetext.shared_core.log;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Logs to the Eclipse log when the platform runs, else to stderr.
 */
public class Log {

    /**
     * The throwable's message may be null; the logged text is then "null".
     */
    public static void log(Throwable e) {
        log(IStatus.ERROR, e.getMessage(), e);
    }

    public static void log(String msg) {
        log(IStatus.ERROR, msg, null);
    }

    public static void log(String msg, Throwable e) {
        log(IStatus.ERROR, msg, e);
    }

    public static void logInfo(String msg) {
        log(IStatus.INFO, msg, null);
    }

    private static void log(int severity, String msg, Throwable e) {
        Bundle bundle = FrameworkUtil.getBundle(Log.class);
        if (bundle != null && Platform.isRunning()) {
            Platform.getLog(bundle).log(new Status(severity, bundle.getSymbolicName(), String.valueOf(msg), e));
        } else {
            System.err.println(msg);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }
}
