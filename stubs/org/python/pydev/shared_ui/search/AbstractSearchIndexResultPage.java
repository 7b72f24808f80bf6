// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.search.ui.IContextMenuConstants;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.python.pydev.shared_ui.tree.TreeNodeContentProvider;

/**
 * Shows the matches of an index search in a tree (matches under their file, grouped as the group
 * actions say: 1 projects, 2 folders, 4 files) with a field above it that filters the tree.
 */
public abstract class AbstractSearchIndexResultPage extends AbstractTextSearchViewPage {

    protected GroupByAction[] fGroupByActions;
    private int groupWith = 2;
    private Composite fComposite;
    private Text fFilterText;

    public AbstractSearchIndexResultPage() {
        super(FLAG_LAYOUT_TREE);
    }

    protected abstract AbstractSearchResultsViewerFilter createFilterFilter(String text, boolean wholeWord);

    protected abstract TreeNodeContentProvider createTreeContentProvider(TreeViewer viewer);

    protected abstract SearchIndexLabelProvider createSearchIndexLabelProvider();

    protected abstract String getFilterText();

    protected abstract String getFilterHelp();

    public int getGroupWith() {
        return groupWith;
    }

    public void setGroupWith(int groupWith) {
        this.groupWith = groupWith;
        for (GroupByAction action : fGroupByActions) {
            action.setChecked(action.groupWith == groupWith);
        }
        refresh();
    }

    @Override
    public void createControl(Composite parent) {
        fComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        fComposite.setLayout(layout);
        new Label(fComposite, SWT.NONE).setText(getFilterText());
        fFilterText = new Text(fComposite, SWT.BORDER | SWT.SINGLE);
        fFilterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        fFilterText.setToolTipText(getFilterHelp());
        fFilterText.addModifyListener(e -> {
            // A part of the path is enough (not a whole word).
            String text = fFilterText.getText().trim();
            getViewer().setFilters(text.isEmpty() ? new ViewerFilter[0]
                    : new ViewerFilter[] { createFilterFilter(text, false) });
            ((TreeViewer) getViewer()).expandAll();
        });
        super.createControl(fComposite);
        super.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    }

    @Override
    public Control getControl() {
        return fComposite;
    }

    @Override
    protected void configureTreeViewer(TreeViewer viewer) {
        viewer.setContentProvider(createTreeContentProvider(viewer));
        viewer.setLabelProvider(createSearchIndexLabelProvider());
        viewer.setComparator(new ViewerComparator() {

            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                if (e1 instanceof Match && e2 instanceof Match) {
                    return ((Match) e1).getOffset() - ((Match) e2).getOffset();
                }
                return super.compare(viewer, e1, e2);
            }
        });
    }

    @Override
    protected void configureTableViewer(TableViewer viewer) {
        // Only the tree layout is supported.
    }

    @Override
    protected void elementsChanged(Object[] objects) {
        refresh();
    }

    @Override
    protected void clear() {
        refresh();
    }

    private void refresh() {
        StructuredViewer viewer = getViewer();
        if (viewer != null) {
            viewer.refresh();
            ((TreeViewer) viewer).expandAll();
        }
    }

    @Override
    protected void fillToolbar(IToolBarManager tbm) {
        super.fillToolbar(tbm);
        for (GroupByAction action : fGroupByActions) {
            action.setChecked(action.groupWith == groupWith);
            tbm.appendToGroup(IContextMenuConstants.GROUP_VIEWER_SETUP, action);
        }
    }

    /**
     * The matches are the leaves of the tree: a match shows itself; the other nodes show none.
     */
    @Override
    public Match[] getDisplayedMatches(Object element) {
        if (element instanceof Match) {
            return new Match[] { (Match) element };
        }
        return super.getDisplayedMatches(element);
    }

    @Override
    public int getDisplayedMatchCount(Object element) {
        return getDisplayedMatches(element).length;
    }

    @Override
    protected void showMatch(Match match, int offset, int length, boolean activate) throws PartInitException {
        openAndSelect(getSite().getPage(), (IFile) match.getElement(), offset, length, activate);
    }
}
