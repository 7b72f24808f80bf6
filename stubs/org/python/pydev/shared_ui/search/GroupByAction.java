// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * One of the result page's ways to group the matches (radio action of its tool bar).
 */
public class GroupByAction extends Action {

    private final AbstractSearchIndexResultPage page;
    final int groupWith;

    public GroupByAction(AbstractSearchIndexResultPage page, int groupWith, ImageDescriptor imageDescriptor,
            String text) {
        super(text, AS_RADIO_BUTTON);
        this.page = page;
        this.groupWith = groupWith;
        setToolTipText(text);
        setImageDescriptor(imageDescriptor);
    }

    @Override
    public void run() {
        if (isChecked()) {
            page.setGroupWith(groupWith);
        }
    }
}
