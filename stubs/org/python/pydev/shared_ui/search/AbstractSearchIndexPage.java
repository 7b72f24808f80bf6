// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * A page of the Search dialog for the index search: the subclass creates the controls (in 10
 * columns) in createComponents; this page fills the paths and projects from the selection, shows
 * the last search again, lets the "..." button choose the projects and keeps the last search in
 * the dialog settings.
 */
public abstract class AbstractSearchIndexPage extends DialogPage implements ISearchPage {

    /**
     * The last search, kept in a section of the dialog settings.
     */
    public static class SearchIndexDataHistory {

        private final IDialogSettings settings;
        private SearchIndexData last;

        private SearchIndexDataHistory(IDialogSettings settings) {
            this.settings = settings;
        }

        /**
         * The new search replaces the one kept before, so only the latest search is remembered;
         * the library's history keeps a list of earlier searches.
         */
        public void add(SearchIndexData data) {
            last = data;
        }

        public void writeConfiguration() {
            IDialogSettings section = settings.addNewSection("SearchIndexData");
            section.put("text", last.text);
            section.put("isCaseSensitive", last.isCaseSensitive);
            section.put("isWholeWord", last.isWholeWord);
            section.put("scope", last.scope);
            section.put("scopeData", last.scopeData);
            section.put("filenamePattern", last.filenamePattern);
        }

        private SearchIndexData getLast() {
            IDialogSettings section = settings.getSection("SearchIndexData");
            if (section == null) {
                return null;
            }
            return new SearchIndexData(section.get("text"), section.getBoolean("isCaseSensitive"),
                    section.getBoolean("isWholeWord"), section.getInt("scope"), section.get("scopeData"),
                    section.get("filenamePattern"));
        }
    }

    protected Text fPattern;
    protected Button fIsCaseSensitiveCheckbox;
    protected Button fIsWholeWordCheckbox;
    protected Button fModulesScopeRadio;
    protected Text fModuleNames;
    protected Button fWorkspaceScopeRadio;
    protected Button fProjectsScopeRadio;
    protected Text fProjectNames;
    protected Button fSelectProjects;
    protected Button fSelectFolders;
    protected final SearchIndexDataHistory searchIndexDataHistory;
    private ISearchPageContainer container;

    public AbstractSearchIndexPage(IDialogSettings dialogSettings) {
        this.searchIndexDataHistory = new SearchIndexDataHistory(dialogSettings);
    }

    @Override
    public void setContainer(ISearchPageContainer container) {
        this.container = container;
    }

    protected abstract void createComponents(Composite composite);

    @Override
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(10, false));
        createComponents(composite);
        fSelectProjects.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> selectProjects()));

        ISelection selection = container.getSelection();
        if (selection instanceof IStructuredSelection) {
            Set<String> projectNames = new LinkedHashSet<>();
            Set<String> moduleNames = new LinkedHashSet<>();
            for (Object element : ((IStructuredSelection) selection).toList()) {
                checkSelectedResource(projectNames, moduleNames, Adapters.adapt(element, IResource.class));
            }
            fProjectNames.setText(String.join(", ", projectNames));
            fModuleNames.setText(String.join(", ", moduleNames));
        }
        initializeFromLast();
        setControl(composite);
    }

    /**
     * Adds the project of the selected resource to projectNames and its path to moduleNames.
     */
    protected abstract void checkSelectedResource(Collection<String> projectNames, Collection<String> moduleNames,
            IResource resource);

    private void selectProjects() {
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        Set<String> names = ScopeAndData.separateSetFromCommas(fProjectNames.getText());
        List<IProject> selected = new ArrayList<>();
        for (IProject project : projects) {
            if (names.contains(project.getName())) {
                selected.add(project);
            }
        }
        ListSelectionDialog dialog = ListSelectionDialog.of(projects).contentProvider(ArrayContentProvider.getInstance())
                .labelProvider(new LabelProvider() {

                    @Override
                    public String getText(Object element) {
                        return ((IProject) element).getName();
                    }
                }).preselect(selected.toArray()).title("Projects").message("Projects to search:").create(getShell());
        if (dialog.open() == Window.OK) {
            List<String> chosen = new ArrayList<>();
            for (Object project : dialog.getResult()) {
                chosen.add(((IProject) project).getName());
            }
            fProjectNames.setText(String.join(", ", chosen));
            setRadioSelection(fProjectsScopeRadio);
        }
    }

    protected Text createText(Composite parent, int style, int span, int widthInChars) {
        Text text = new Text(parent, style);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
        data.widthHint = convertWidthInCharsToPixels(widthInChars);
        text.setLayoutData(data);
        return text;
    }

    protected Button createButton(Composite parent, int style, String text, int span) {
        Button button = new Button(parent, style);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, span, 1));
        return button;
    }

    protected Label createLabel(Composite parent, int style, String text, int span) {
        Label label = new Label(parent, style);
        label.setText(text);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, span, 1));
        return label;
    }

    /**
     * Selects the radio button and unselects the other ones of its parent.
     */
    protected void setRadioSelection(Button radio) {
        for (Control control : radio.getParent().getChildren()) {
            if (control instanceof Button && (control.getStyle() & SWT.RADIO) != 0) {
                ((Button) control).setSelection(control == radio);
            }
        }
    }

    protected ScopeAndData getScopeAndData() {
        if (fModulesScopeRadio.getSelection()) {
            return new ScopeAndData(0, fModuleNames.getText());
        }
        if (fProjectsScopeRadio.getSelection()) {
            return new ScopeAndData(1, fProjectNames.getText());
        }
        return new ScopeAndData(2, "");
    }

    /**
     * @return the last search (shown in the controls) or null if there is none.
     */
    protected SearchIndexData initializeFromLast() {
        SearchIndexData last = searchIndexDataHistory.getLast();
        if (last == null) {
            fWorkspaceScopeRadio.setSelection(true);
            return null;
        }
        fPattern.setText(last.text);
        fIsCaseSensitiveCheckbox.setSelection(last.isCaseSensitive);
        fIsWholeWordCheckbox.setSelection(last.isWholeWord);
        if (!initializeScopeFromLast(last)) {
            fWorkspaceScopeRadio.setSelection(true);
        }
        return last;
    }

    /**
     * @return whether the scope of the last search (paths, projects or workspace) was selected.
     */
    protected boolean initializeScopeFromLast(SearchIndexData last) {
        switch (last.scope) {
            case 0:
                fModuleNames.setText(last.scopeData);
                fModulesScopeRadio.setSelection(true);
                return true;

            case 1:
                fProjectNames.setText(last.scopeData);
                fProjectsScopeRadio.setSelection(true);
                return true;

            case 2:
                fWorkspaceScopeRadio.setSelection(true);
                return true;

            default:
                return false;
        }
    }
}
