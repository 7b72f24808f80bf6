/*
 * Shows a dialog that tells the user the trial period for this version has ended. It places a
 * wrapped heading above an embedded SWT Browser that renders an inline HTML message, with a
 * toolbar for back, forward, stop, refresh and home, where home reloads that inline HTML. If
 * creating or filling the browser throws, it falls back to a read-only multi-line text with the
 * same message as plain text. The dialog opens without blocking and offers a single OK button that
 * closes it.
 */
package com.norretro.liclipse.editor.lic;

import org.norretro.liclipsetext.shared_core.string.WrapAndCaseUtils;
import org.norretro.liclipsetext.shared_ui.SharedUiPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

final class DialogNotifier extends Dialog {
    /**
     * Column width passed to the wrapping utility for the heading text.
     */
    private static final int BOLD_COLS = 120;

    /**
     * @param parentShell
     *            the parent shell.
     */
    public DialogNotifier(Shell parentShell) {
        super(parentShell);
        // turn off minimize from title bar
        setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.TITLE | SWT.BORDER);
        setBlockOnOpen(false); //When open, we want the rest to keep going...
    }

    /**
     * Returns the initial size of the dialog.
     */
    protected Point getInitialSize() {
        // Fixed size, independent of the message content.
        return new Point(800, 600);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The cast relies on the superclass returning a composite laid out with a GridLayout.
        Composite composite = (Composite) super.createDialogArea(parent);
        GridData gridData = null;
        GridLayout layout = (GridLayout) composite.getLayout();
        layout.numColumns = 1;

        String msg = "LiClipse trial period finished";
        createLabel(composite, WrapAndCaseUtils.wrap(msg, BOLD_COLS), 1);
        try {
            String html = "<html><head><base href=\"http://vendor.example\" ><title>LiClipse</title></head><body>"
                    + "Thank you very much for trying LiClipse."
                    + "<br/><br/>"
                    + "This dialog is a reminder that your trial period finished for this version of LiClipse."
                    + "<br/><br/>"
                    + "If you liked it, please support its development by acquiring a license through the <a href=\"http://www.vendor.example\">LiClipse homepage</a>"
                    + "<br/><br/>" + "Thank you," + "<br/><br/>" + "Sam"
                    + "<br/><br/>" + "</body></html>";

            // Created before the browser so, in the single-column grid, the toolbar sits above it.
            final ToolBar navBar = new ToolBar(composite, SWT.NONE);
            final Browser browser = new Browser(composite, SWT.BORDER);
            browser.setText(html);
            gridData = new GridData(GridData.FILL_BOTH);
            browser.setLayoutData(gridData);

            ToolItem backItem = new ToolItem(navBar, SWT.PUSH);
            backItem.setImage(SharedUiPlugin.getImageCache().get("icons/backward_nav.gif"));
            ToolItem forwardItem = new ToolItem(navBar, SWT.PUSH);
            forwardItem.setImage(SharedUiPlugin.getImageCache().get("icons/forward_nav.gif"));
            ToolItem stopItem = new ToolItem(navBar, SWT.PUSH);
            stopItem.setImage(SharedUiPlugin.getImageCache().get("icons/showerr_tsk.gif"));
            ToolItem refreshItem = new ToolItem(navBar, SWT.PUSH);
            refreshItem.setImage(SharedUiPlugin.getImageCache().get("icons/refresh_nav.gif"));
            ToolItem homeItem = new ToolItem(navBar, SWT.PUSH);
            homeItem.setImage(SharedUiPlugin.getImageCache().get("icons/home_nav.gif"));
            backItem.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    browser.back();
                }
            });
            forwardItem.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    browser.forward();
                }
            });
            stopItem.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    browser.stop();
                }
            });
            refreshItem.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    browser.refresh();
                }
            });
            homeItem.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    // Home re-renders the inline HTML string rather than loading an address.
                    browser.setText(html);
                }
            });

        } catch (Throwable e) {
            // Reached when the Browser cannot be created or set up, for instance when SWT finds no
            // usable browser engine and throws an error, which this Throwable catch also covers.
            String msg2 = "Thank you very much for trying LiClipse."
                    + "\n\n"
                    + "This dialog is a reminder that your trial period finished for this version of LiClipse."
                    + "\n\n"
                    + "If you liked it, please support its development by acquiring a license through the LiClipse homepage: http://www.vendor.example"
                    + "\n\n" + "Thank you," + "\n\n" + "Sam" + "\n\n";
            createText(composite, msg2, 1);
        }

        return composite;
    }

    public boolean doClose() {
        // Returns the result of the dialog's own close, true when it closed.
        return super.close();
    }

    protected void createButtonsForButtonBar(Composite parent) {
        Button button;
        // The OK button is the default button, so Enter also activates it.
        button = createButton(parent, IDialogConstants.OK_ID,
                " Ok ", true);
        SelectionListener listener = new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                doClose();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        };
        button.addSelectionListener(listener);
    }

    //
    // CREATE METHODS
    //
    private Text createText(Composite composite, String labelMsg, int colSpan) {
        // Read-only multi-line text that fills both directions of the grid cell.
        Text text = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = colSpan;
        text.setLayoutData(gridData);

        text.setText(labelMsg);

        return text;
    }

    private Label createLabel(Composite composite, String labelMsg, int colSpan) {
        Label label = new Label(composite, SWT.NONE);
        // Fills only horizontally, so the heading keeps its natural height.
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = colSpan;
        label.setLayoutData(gridData);

        label.setText(labelMsg);

        return label;
    }

}
