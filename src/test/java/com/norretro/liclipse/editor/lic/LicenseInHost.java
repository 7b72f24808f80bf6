/*
 * Checks the licence handling of LiClipseEditorPlugin in a running workbench with no licence
 * installed. It covers plugin start-up, the UNREGISTERED window title, and the activation time
 * stored twice, once in the LiClipse user directory and once in the plugin state location. It also
 * covers the trial dialog once that time is over 30 days old, and the Validate button on the
 * licence preference page. activationFile gives the path both copies share below their directory.
 */
package com.norretro.liclipse.editor.lic;

import static com.norretro.liclipse.editor.HostTestRunner.answerNativeDialog;
import static com.norretro.liclipse.editor.HostTestRunner.check;
import static com.norretro.liclipse.editor.HostTestRunner.checkEquals;
import static com.norretro.liclipse.editor.HostTestRunner.click;
import static com.norretro.liclipse.editor.HostTestRunner.find;
import static com.norretro.liclipse.editor.HostTestRunner.openPreferencePage;
import static com.norretro.liclipse.editor.HostTestRunner.waitUntil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.texteditor.TextEditorPlugin;
import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.osgi.framework.Bundle;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

public class LicenseInHost {

    private final LiClipseEditorPlugin plugin = LiClipseEditorPlugin.getDefault();

    /**
     * Start-up must turn on incremental find in the Find/Replace dialog settings, and with no
     * licence the manager reports invalid with a reason.
     */
    public void testPluginStartsAndChecksLicenseOnce() {
        checkEquals(Bundle.ACTIVE, plugin.getBundle().getState());
        IDialogSettings settings = TextEditorPlugin.getDefault().getDialogSettings()
                .getSection("org.eclipse.ui.texteditor.FindReplaceDialog");
        check(settings.getBoolean("incremental"), "find/replace incremental not set");
        check(!plugin.licManager.getLicenseValid(), "no licence must not be valid");
        check(plugin.licManager.getInvalidMsg() != null, "no reason for the invalid licence");
    }

    public void testUnregisteredTitleAndActivationTime() throws Exception {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // The title suffix is polled for, up to 15 s. The activation file holds milliseconds since
        // the epoch as text, and both copies must hold the same value.
        waitUntil("(UNREGISTERED) title", 15000, () -> window.getShell().getText().endsWith(" (UNREGISTERED)"));
        File activation = activationFile(LicManager.getLiClipseUserDir());
        long time = Long.parseLong(FileUtils.getFileContents(activation));
        check(time <= System.currentTimeMillis(), "activation time in the future");
        checkEquals(time, Long.parseLong(FileUtils.getFileContents(activationFile(plugin.getStateLocation().toFile()))));
    }

    public void testTrialDialogAfter30Days() throws Exception {
        // 31L makes the product a long: 31 days is 2,678,400,000 ms, above Integer.MAX_VALUE, so
        // int arithmetic would overflow. Both copies get the same back-dated value.
        String old = "" + (System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        FileUtils.writeStrToFile(old, activationFile(LicManager.getLiClipseUserDir()));
        FileUtils.writeStrToFile(old, activationFile(plugin.getStateLocation().toFile()));
        new CheckRegistered().start();
        Display display = Display.getCurrent();
        // The trial dialog is the shell whose data is a DialogNotifier; the one-element array lets
        // the lambda record it, and doClose dismisses it once found.
        Shell[] found = new Shell[1];
        waitUntil("trial dialog", 15000, () -> {
            for (Shell shell : display.getShells()) {
                if (shell.getData() instanceof DialogNotifier) {
                    found[0] = shell;
                }
            }
            return found[0] != null;
        });
        ((DialogNotifier) found[0].getData()).doClose();
    }

    public void testLicensePageValidate() throws Exception {
        PreferenceDialog dialog = openPreferencePage("com.norretro.liclipse.editor.lic.LicensePreferencesPage");
        try {
            Composite page = (Composite) ((PreferencePage) dialog.getSelectedPage()).getControl();
            check(find(page, Label.class, "Status: Unregistered") != null, "no unregistered status");
            Text text = find(page, Text.class, null);
            Button validate = find(page, Button.class, "Validate");

            // Licence text is saved to liclipse.license in the user directory. An empty entry
            // brings up a message and writes nothing. Non-empty text is written even when it fails
            // validation, and the status stays Unregistered.
            File saved = new File(LicManager.getLiClipseUserDir(), "liclipse.license");
            text.setText("");
            // answerNativeDialog is set up before each click and its flag read afterwards, to
            // confirm that a message box was shown.
            AtomicBoolean answered = answerNativeDialog();
            click(validate);
            check(answered.get(), "no 'License not entered.' message");
            check(!saved.exists(), "empty licence saved");

            text.setText("not a license");
            answered = answerNativeDialog();
            click(validate);
            check(answered.get(), "no validation message");
            check(!plugin.licManager.getLicenseValid(), "invalid licence accepted");
            checkEquals("not a license", FileUtils.getFileContents(saved));
            check(find(page, Label.class, "Status: Unregistered") != null, "no unregistered status");
        } finally {
            dialog.close();
        }
    }

    /**
     * The file lives under 'etc' and is named by the MD5 of 'Activation' followed by the plugin
     * version, so each version has its own activation file.
     */
    private static File activationFile(File dir) {
        return new File(new File(dir, "etc"), StringUtils.md5("Activation" + LiClipseEditorPlugin.getVersion()));
    }
}
