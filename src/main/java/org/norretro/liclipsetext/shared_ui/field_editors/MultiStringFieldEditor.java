/*
 * Replaces StringFieldEditor's single-line text with a bordered, wrapping, vertically scrolling
 * multi-line text. It has no length limit and validates on each key stroke.
 */
package org.norretro.liclipsetext.shared_ui.field_editors;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A StringFieldEditor with a multi-line text.
 */
public class MultiStringFieldEditor extends StringFieldEditor {

    public MultiStringFieldEditor(String name, String labelText, Composite parent, boolean multiLine) {
        super(name, labelText, UNLIMITED, VALIDATE_ON_KEY_STROKE, parent);
    }

    @Override
    protected Text createTextWidget(Composite parent) {
        // Called by the superclass when it creates the text, so this style replaces the
        // single-line one.
        return new Text(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        super.doFillIntoGrid(parent, numColumns);
        // Runs after super, so the GridData cast here is the one the parent set. The box is then
        // sized to 400 by 200 hints and takes spare vertical space.
        GridData gd = (GridData) getTextControl().getLayoutData();
        gd.heightHint = 200;
        gd.widthHint = 400;
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
    }
}
