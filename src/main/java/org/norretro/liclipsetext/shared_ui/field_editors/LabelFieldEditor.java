/*
 * Shows the label text as a single control spanning the whole grid row. Load, default and store do
 * nothing, so the preference name given is never read or written.
 */
package org.norretro.liclipsetext.shared_ui.field_editors;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A field editor that only shows a text (nothing is stored).
 */
public class LabelFieldEditor extends FieldEditor {

    private Label label;

    public LabelFieldEditor(String name, String labelText, Composite parent) {
        // init must come before createControl, because createControl calls doFillIntoGrid, which
        // builds the label from the text set here.
        init(name, labelText);
        createControl(parent);
    }

    @Override
    protected void adjustForNumColumns(int numColumns) {
        ((GridData) label.getLayoutData()).horizontalSpan = numColumns;
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        label = getLabelControl(parent);
        GridData gd = new GridData();
        gd.horizontalSpan = numColumns;
        label.setLayoutData(gd);
    }

    @Override
    public int getNumberOfControls() {
        // Matches the one label created in doFillIntoGrid.
        return 1;
    }

    @Override
    protected void doLoad() {
    }

    @Override
    protected void doLoadDefault() {
    }

    @Override
    protected void doStore() {
    }
}
