/*
 * Plug-in activator that keeps a static reference to the running instance and does its startup
 * work in start. Startup runs a one-time license check, then on the first start only turns on
 * incremental search in the text editor's Find/Replace dialog settings, recording in this
 * plug-in's preference store that this was done. Static helpers read the bundle version header,
 * build a fixed release date, resolve bundle-relative paths to files and pass the user directory
 * lookup to LicManager. getDefault returns null until start has run, and getFile depends on it.
 */
package com.norretro.liclipse.editor;

import com.norretro.liclipse.editor.lic.LicManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Dictionary;
import java.util.GregorianCalendar;

import org.norretro.liclipsetext.shared_core.log.Log;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.internal.texteditor.TextEditorPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class LiClipseEditorPlugin extends AbstractUIPlugin {

    /**
     * Preference key whose boolean marks that the Find/Replace default was already applied; an
     * unset key reads as false.
     */
    private static final String SET_FIND_REPLACE_INCREMENTAL_FIRST_TIME = "SET_FIND_REPLACE_INCREMENTAL_FIRST_TIME";

    // The plug-in ID
    public static final String PLUGIN_ID = "com.norretro.liclipse.editor";

    /**
     * Reads the Bundle-Version manifest header; if the bundle can't be found Platform.getBundle
     * returns null, and that or any other failure is logged and the built-in fallback string is
     * returned instead.
     */
    public static String getVersion() {
        try {
            Bundle bundle = Platform.getBundle(PLUGIN_ID);
            Dictionary<String, String> headers = bundle.getHeaders();
            return headers.get("Bundle-Version");
        } catch (Exception e) {
            Log.log(e);
            return "12.0.1";
        }
    }

    public static Date getReleaseDate() {
        int year = 2025;
        int month = 2;
        int day = 8;
        // GregorianCalendar months are zero-based, so month - 1 turns the one-based month into its
        // index (2 becomes 1).
        GregorianCalendar cal = new GregorianCalendar(year, month - 1, day);
        return cal.getTime();
    }

    public final LicManager licManager = new LicManager();

    // The shared instance
    private static LiClipseEditorPlugin plugin;

    /**
     * The constructor
     */
    public LiClipseEditorPlugin() {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start succeeds; from here on getDefault and getFile can reach this
        // instance.
        plugin = this;

        // The license check sits outside the try below, so an exception from it leaves start
        // instead of being logged.
        licManager.checkLicenseIsValidOnce();
        try {
            IPreferenceStore store = this.getPreferenceStore();
            // false on the first start because the key has never been stored, which sends control
            // into the one-time block.
            boolean set = store.getBoolean(SET_FIND_REPLACE_INCREMENTAL_FIRST_TIME);
            if (!set) {
                // We only want to do this once.
                store.setValue(SET_FIND_REPLACE_INCREMENTAL_FIRST_TIME, true);

                // These dialog settings belong to the text editor plug-in; the Find/Replace
                // section is created if the dialog has never stored settings.
                IDialogSettings settings = TextEditorPlugin.getDefault().getDialogSettings();
                String id = "org.eclipse.ui.texteditor.FindReplaceDialog";
                IDialogSettings dialogSettings = settings.getSection(id);
                if (dialogSettings == null) {
                    dialogSettings = settings.addNewSection(id);
                }

                dialogSettings.put("incremental", true);
            }
        } catch (Exception e) {
            // A failure here is only logged, so the plug-in still finishes starting.
            Log.log(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * @return the shared instance
     */
    public static LiClipseEditorPlugin getDefault() {
        return plugin;
    }

    public static File getFile(IPath relative) {
        try {
            Bundle bundle = getDefault().getBundle();
            // The path is resolved inside this plug-in's bundle; toFileURL gives a file-system
            // URL, and its IOException is rethrown unchecked with the path in the message.
            URL url = FileLocator.find(bundle, relative, null);
            return new File(FileLocator.toFileURL(url).getPath());
        } catch (IOException e) {
            throw new RuntimeException("Unable to get path: " + relative);
        }
    }

    public static File getLiClipseUserDir() {
        return LicManager.getLiClipseUserDir();
    }
}
