/*
 * Builds a grid-layout preference page over the plugin's preference store for vertical indent
 * guides: two on/off switches (LiClipse editors, other editors), a link to another preference
 * page, a note, and color settings made of an editor-foreground switch, a color and a 0–255
 * transparency. The color settings are enabled only while at least one switch is on, and the
 * explicit color only while the foreground switch is off. createFieldEditors must build every
 * editor before any enable update runs. The first update reads the store; later ones, on each
 * property change or on Restore Defaults, read the editors' unsaved values so changes show before
 * Apply.
 */
package com.norretro.liclipse.editor.common.vertical_indent_guides;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

import org.norretro.liclipsetext.shared_ui.field_editors.LabelFieldEditor;
import org.norretro.liclipsetext.shared_ui.field_editors.LinkFieldEditor;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class LiClipseVerticalIndentGuidePreferencesPage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

    /**
     * Kept as fields so update can toggle their enabled state after creation.
     */
    private ColorFieldEditor selectionColorFieldEditor;
    private IntegerFieldEditor transparencyFieldEditor;
    private BooleanFieldEditor useEditorForegroundAsColorFieldEditor;
    private BooleanFieldEditor showForOtherEditors;
    private BooleanFieldEditor showForLiClipseEditors;

    public LiClipseVerticalIndentGuidePreferencesPage() {
        super(FieldEditorPreferencePage.GRID);
        // Every editor passed to addField loads from and stores to this store under its own key.
        IPreferenceStore prefs = LiClipseEditorPlugin.getDefault().getPreferenceStore();
        setPreferenceStore(prefs);
    }

    /**
     * Nothing to set up here, as the store is already assigned in the constructor.
     */
    @Override
    public void init(IWorkbench workbench) {

    }

    @Override
    protected void createFieldEditors() {
        Composite parent = getFieldEditorParent();

        // Shares its key with updateInitialState, which reads the same boolean straight from the
        // store.
        showForLiClipseEditors = new BooleanFieldEditor("USE_VERTICAL_INDENT_GUIDE",
                "Use vertical indent guide in LiClipse editors?", parent);
        addField(showForLiClipseEditors);

        // PyDev editors
        LinkFieldEditor link = new LinkFieldEditor("UNUSED",
                "Configure vertical indent guide for PyDev at <a>PyDev: Editor</a>", parent,
                new SelectionListener() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        String id = "org.python.pydev.prefs.editor";
                        // The cast holds when the page is shown in the workbench preference
                        // dialog; openPage with null data switches the dialog to the page with
                        // that id.
                        IWorkbenchPreferenceContainer workbenchPreferenceContainer =
                                (IWorkbenchPreferenceContainer) getContainer();
                        workbenchPreferenceContainer.openPage(id, null);
                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }
                });
        link.getLinkControl(parent);

        // Other eclipse editors
        showForOtherEditors = new BooleanFieldEditor(
                "USE_VERTICAL_INDENT_GUIDE_FOR_OTHER_EDITORS",
                "Use vertical indent guide for other editors (i.e.: JDT, CDT, etc)?", parent);
        addField(showForOtherEditors);

        // Only static text; its key is not read anywhere in this class.
        addField(new LabelFieldEditor("unused",
                "Note: setting for other editors (which excludes LiClipse/PyDev editors)\n"
                        + "is only applied on editor restart.\n\n",
                parent));

        useEditorForegroundAsColorFieldEditor = new BooleanFieldEditor(
                "USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND",
                "Use the editor foreground as the color?", parent);
        addField(useEditorForegroundAsColorFieldEditor);
        this.selectionColorFieldEditor = new ColorFieldEditor("VERTICAL_INDENT_COLOR",
                "Vertical indent guide color.", parent);
        addField(this.selectionColorFieldEditor);
        this.transparencyFieldEditor = new IntegerFieldEditor("VERTICAL_INDENT_TRANSPARENCY",
                "Vertical indent guide transparency\n(0 = transparent, 255 = opaque).", parent);
        // A value outside 0–255 marks the editor invalid, which keeps the page from being applied.
        this.transparencyFieldEditor.setValidRange(0, 255);
        addField(this.transparencyFieldEditor);

        // Reads the store rather than the editors, because JFace loads stored values into the
        // editors only after createFieldEditors returns.
        updateInitialState();
    }

    private void updateInitialState() {
        IPreferenceStore preferenceStore = LiClipseEditorPlugin.getDefault().getPreferenceStore();
        // Example: both switches off gives update(false, false), disabling all three color
        // settings; LiClipse on with foreground on gives update(true, false), leaving only the
        // color disabled.
        boolean show = preferenceStore.getBoolean("USE_VERTICAL_INDENT_GUIDE")
                || preferenceStore.getBoolean("USE_VERTICAL_INDENT_GUIDE_FOR_OTHER_EDITORS");
        update(show, show && !preferenceStore.getBoolean("USE_VERTICAL_INDENT_COLOR_EDITOR_FOREGROUND"));
    }

    @Override
    protected void performDefaults() {
        // super resets each editor to its default value; the enabled states are then recomputed
        // from those reset values.
        super.performDefaults();
        updateCurrentState();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // super keeps the page's valid state in step; the recompute runs on every event, including
        // ones from the color or transparency editors.
        super.propertyChange(event);
        updateCurrentState();
    }

    private void updateCurrentState() {
        boolean show = this.showForLiClipseEditors.getBooleanValue() || this.showForOtherEditors.getBooleanValue();
        update(show, show && !this.useEditorForegroundAsColorFieldEditor.getBooleanValue());
    }

    /**
     * The first flag drives both the foreground switch and the transparency; the second drives
     * only the color.
     */
    private void update(boolean enableSelectEditorColor, boolean enableSelectionColor) {
        // setEnabled needs the composite the editors' controls were created in, which is the
        // shared field editor parent.
        Composite parent = getFieldEditorParent();
        this.useEditorForegroundAsColorFieldEditor.setEnabled(enableSelectEditorColor, parent);
        this.selectionColorFieldEditor.setEnabled(enableSelectionColor, parent);
        this.transparencyFieldEditor.setEnabled(enableSelectEditorColor, parent);
    }

}
