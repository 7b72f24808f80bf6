/*
 * Preference page where the user pastes a license and presses Validate. Validation applies the
 * text field to the store, saves the text to the license locations, reruns the license check and
 * shows the result in a message box. Three labels show registration details read from the store
 * values that LicManager writes on success and clears on every load.
 */
package com.norretro.liclipse.editor.lic;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.norretro.liclipsetext.shared_ui.field_editors.MultiStringFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LicensePreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    private Label labelUser;
    private Label labelType;
    private Label labelVersion;
    private MultiStringFieldEditor licenseContentsFieldEditor;

    public LicensePreferencesPage() {
        super(GRID);
        // Uses the plugin's store so the license text editor and the LIC_* values from LicManager
        // share one store.
        setPreferenceStore(LiClipseEditorPlugin.getDefault().getPreferenceStore());
    }

    @Override
    protected void createFieldEditors() {
        Composite composite = getFieldEditorParent();
        GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);
        composite.setLayout(new GridLayout());

        String msg1 = "Please paste the license you received and press 'Validate'.";

        Label createLabel = createLabel(composite);
        createLabel.setText("\n\n" + msg1);

        licenseContentsFieldEditor = new MultiStringFieldEditor(LicensePreferenceInitializer.LICENSE_STR,
                "License:", composite, true);
        addField(licenseContentsFieldEditor);

        Button button = new Button(composite, SWT.PUSH);
        button.setText("Validate");
        button.setFont(composite.getFont());
        button.addSelectionListener(new ValidateButtonListener());
        createAndSetGridData(button);

        labelUser = createLabel(composite);
        labelType = createLabel(composite);
        labelVersion = createLabel(composite);

        // Called last because it needs all three labels to exist.
        updateLicenseInfo();
    }

    private Label createLabel(Composite composite) {
        Label ret = new Label(composite, SWT.NONE);
        composite.setFont(composite.getFont());
        createAndSetGridData(ret);
        return ret;
    }

    private void createAndSetGridData(Control control) {
        GridData gridData1 = new GridData(GridData.FILL_HORIZONTAL);
        // The control spans two grid columns and takes any extra width.
        gridData1.horizontalSpan = 2;
        gridData1.grabExcessHorizontalSpace = true;
        control.setLayoutData(gridData1);
    }

    private class ValidateButtonListener implements SelectionListener {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Applying first copies the text field into the store; doValidate reads LICENSE_STR
            // from the store, so without it the previously saved text would be checked.
            performApply();
            doValidate();
        }

        private void doValidate() {
            updateLicenseInfo();
            IPreferenceStore preferenceStore = getPreferenceStore();
            String license = preferenceStore.getString(LicensePreferenceInitializer.LICENSE_STR);
            // \r\n is replaced before a lone \r, otherwise each \r\n would become two newlines.
            license = license.replaceAll("\r\n", "\n");
            license = license.replaceAll("\r", "\n");

            LicManager licManager = LiClipseEditorPlugin.getDefault().licManager;
            String in = license.trim();
            // Empty input after trimming only shows a hint; nothing is saved or checked.
            if (in.length() == 0) {
                MessageBox message = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
                message.setText("License not entered.");
                message.setMessage("Please enter the license contents for validation.");
                message.open();
                return;
            }

            // Saved before checking so the load reads the newly pasted text.
            licManager.saveLicenseToBundle(in);
            setErrorMessage(null);

            String txt = "LiClipse";

            String msg = "License validated";
            // The returned text is shown only as the reason when the license is invalid.
            String validStr = licManager.checkLicenseIsValid();
            if (licManager.getLicenseValid() == false) {
                msg = "License not validated.\nReason:\n\n" + validStr;
            }

            MessageBox message = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
            message.setText(txt);
            message.setMessage(msg);
            message.open();

            // Refreshes the labels from the values LicManager just wrote or cleared, then reloads
            // the text field from the store.
            updateLicenseInfo();
            licenseContentsFieldEditor.setStringValue(preferenceStore
                    .getString(LicensePreferenceInitializer.LICENSE_STR));
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    /**
     * An empty username means unregistered, since each load clears it and sets it only for a valid
     * license.
     */
    private void updateLicenseInfo() {
        IPreferenceStore preferenceStore = getPreferenceStore();
        String username = preferenceStore.getString(LicensePreferenceInitializer.LIC_USERNAME);
        if (username.length() == 0) {
            labelUser.setText("Status: Unregistered");
            labelType.setText("");
            labelVersion.setText("");
        } else {
            labelUser.setText("Registered to: " + username);

            String licType = preferenceStore.getString(LicensePreferenceInitializer.LIC_TYPE);
            if (licType.toLowerCase().equals("early")) {
                licType = "Early adopter";
            }

            String devs = preferenceStore.getString(LicensePreferenceInitializer.LIC_DEVS).trim();
            // devs "1" shows "developer"; any other count, such as "5", shows "developers".
            boolean single = devs.equals("1");
            if (licType.length() > 0 && devs.length() > 0) {
                labelType.setText("Info: " + licType + " (for " + devs + " developer" + (single ? "" : "s") + ")");
            } else {
                labelType.setText("");
            }

            String licVersion = preferenceStore.getString(LicensePreferenceInitializer.LIC_VERSION);
            String licDate = preferenceStore.getString(LicensePreferenceInitializer.LIC_DATE);
            if (licVersion.length() > 0) {
                String msg = "Valid for: " + licVersion;
                if (licDate.length() > 0) {
                    try {
                        java.util.List<String> split = StringUtils.split(licDate, "-");
                        int year = Integer.parseInt(split.get(0));
                        int month = Integer.parseInt(split.get(1));
                        int day = Integer.parseInt(split.get(2));
                        // Shows the license date moved one year later, with month and day
                        // unchanged and printed without leading zeros; a date that fails to parse
                        // leaves only the version text.
                        msg += StringUtils.format(" (or releases until %s-%s-%s)", year + 1, month, day);

                    } catch (Exception e) {

                    }

                }
                labelVersion.setText(msg);
            } else {
                labelVersion.setText("");
            }

        }

    }

    @Override
    public void init(IWorkbench workbench) {
    }
}
