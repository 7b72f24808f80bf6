/*
 * Shows a clickable SWT Link in place of a value editor. Clicks go to the listener given at
 * construction, and load, default and store do nothing.
 */
package org.norretro.liclipsetext.shared_ui.field_editors;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * A field editor that shows a link (the text in <a> calls the listener); nothing is stored.
 */
public class LinkFieldEditor extends FieldEditor {

    private Link link;
    private final SelectionListener selectionListener;

    public LinkFieldEditor(String name, String linkText, Composite parent, SelectionListener selectionListener) {
        // Must be assigned before createControl, which reaches getLinkControl through
        // doFillIntoGrid; otherwise the field would still be null when the link is built.
        this.selectionListener = selectionListener;
        init(name, linkText);
        createControl(parent);
    }

    /**
     * @return the link (created once).
     */
    public Link getLinkControl(Composite parent) {
        // Built lazily, so parent is only used on the first call; later calls return the first
        // link whatever parent they pass.
        if (link == null) {
            link = new Link(parent, SWT.NONE);
            // Uses the text set by init; SWT makes the part inside <a>…</a> the clickable part.
            link.setText(getLabelText());
            link.addSelectionListener(selectionListener);
        }
        return link;
    }

    @Override
    protected void adjustForNumColumns(int numColumns) {
        ((GridData) link.getLayoutData()).horizontalSpan = numColumns;
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        GridData gd = new GridData();
        gd.horizontalSpan = numColumns;
        getLinkControl(parent).setLayoutData(gd);
    }

    @Override
    public int getNumberOfControls() {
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
