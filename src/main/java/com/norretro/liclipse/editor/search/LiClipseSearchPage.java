/*
 * Search dialog page that adds an open-editors scope, an external-folders scope and a comma
 * separated file name pattern field to the base index search page. Widget values become a
 * SearchIndexData. Its scope number decides which branch LiClipseSearchIndexQuery takes: 3 for
 * open editors, 4 for external folders, otherwise the base page's choice. The last search from
 * history restores the pattern, the external folder text and the radio selection. Each new search
 * is appended to that history and written out.
 */
package com.norretro.liclipse.editor.search;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.python.pydev.shared_ui.search.AbstractSearchIndexPage;
import org.python.pydev.shared_ui.search.ScopeAndData;
import org.python.pydev.shared_ui.search.SearchIndexData;
import org.python.pydev.shared_ui.search.SearchMessages;

public class LiClipseSearchPage extends AbstractSearchIndexPage {


    /**
     * Radio for scope 4; its folders are read from fExternalFolders as comma separated paths.
     */
    protected Button fExternalFilesRadio;
    protected Text fExternalFolders;
    /**
     * Radio for scope 3, which needs no scope data.
     */
    protected Button fOpenEditorsScopeRadio;
    /**
     * File name patterns, comma separated; a blank value from history is shown as "*".
     */
    private Text fExtensions;

    public LiClipseSearchPage() {
        super(LiClipseEditorPlugin.getDefault().getDialogSettings());
    }

    @Override
    protected ScopeAndData getScopeAndData() {
        // Radios are null-checked because they exist only after createComponents; open editors is
        // checked first if both read as selected.
        if (fOpenEditorsScopeRadio != null && fOpenEditorsScopeRadio.getSelection()) {
            return new ScopeAndData(3, "");

        } else if (fExternalFilesRadio != null && fExternalFilesRadio.getSelection()) {
            return new ScopeAndData(4, fExternalFolders.getText());

        } else {
            return super.getScopeAndData();
        }
    }

    @Override
    protected boolean initializeScopeFromLast(SearchIndexData last) {
        // Returns true when this page handled the scope, so the base page's handling is skipped.
        switch (last.scope) {
            case 3:
                this.fOpenEditorsScopeRadio.setSelection(true);
                return true;

            case 4:
                this.fExternalFilesRadio.setSelection(true);
                return true;

            default:
                return super.initializeScopeFromLast(last);
        }
    }

    @Override
    protected SearchIndexData initializeFromLast() {
        SearchIndexData ret = super.initializeFromLast();
        if (ret != null) {
            String filenamePattern = ret.filenamePattern;
            // A missing or blank pattern is shown as "*", which the query treats as no filter.
            if (filenamePattern == null || filenamePattern.trim().length() == 0) {
                filenamePattern = "*";
            }
            fExtensions.setText(filenamePattern);
            // External folder text is restored only when the last search used that scope.
            if (ret.scope == 4) {
                fExternalFolders.setText(ret.scopeData);
            }

        } else {
            // With no history, default to matching all files.
            fExtensions.setText("*");
        }
        return ret;
    }

    @Override
    public boolean performAction() {
        final ScopeAndData scopeAndData = getScopeAndData();
        SearchIndexData data = new SearchIndexData(fPattern.getText(),
                fIsCaseSensitiveCheckbox.getSelection(), fIsWholeWordCheckbox.getSelection(),
                scopeAndData.scope,
                scopeAndData.scopeData,
                fExtensions.getText());

        LiClipseSearchIndexQuery query = new LiClipseSearchIndexQuery(data);

        // The query runs in the background; the data is then added to history and the
        // configuration written at once.
        NewSearchUI.runQueryInBackground(query);
        searchIndexDataHistory.add(data);
        searchIndexDataHistory.writeConfiguration();
        return true;
    }

    @Override
    protected void checkSelectedResource(Collection<String> projectNames, Collection<String> moduleNames,
            IResource resource) {
        // Adds the resource's project name, then its full path unless an existing folder entry
        // already covers it.
        if (resource != null) {
            if (resource.isAccessible()) {
                IProject project = resource.getProject();
                projectNames.add(project.getName());

                String moduleName = resource.getFullPath().toPortableString();
                if (moduleName != null) {
                    //If there's an entry somewhere for all contents of the folder, skip adding this one.
                    for (String string : moduleNames) {
                        if (string.endsWith("/*")) {
                            if (moduleName.startsWith(string.substring(0, string.length() - 1))) {
                                return; //just add 'module/*' and we won't add module/foo.py
                            }
                        }
                    }

                    //folders will be added with /*, which means that any reference entries for that
                    //place will match.
                    if (resource instanceof IContainer) {
                        moduleNames.add(moduleName + '/' + '*');
                    } else {
                        moduleNames.add(moduleName);
                    }
                }
            }
        }
    }

    @Override
    protected void createComponents(Composite composite) {
        fPattern = createText(composite, SWT.SINGLE | SWT.BORDER, 5, 50);
        fIsCaseSensitiveCheckbox = createButton(composite, SWT.CHECK, SearchMessages.SearchPage_caseSensitive, 5);
        createLabel(composite, SWT.NONE, "", 5);
        fIsWholeWordCheckbox = createButton(composite, SWT.CHECK, SearchMessages.SearchPage_wholeWord, 5);
        //LiClipse specific
        createLabel(composite, SWT.LEFT, "&File name patterns: ", 1);
        fExtensions = createText(composite, SWT.SINGLE | SWT.BORDER, 4, 50);

        createLabel(composite, SWT.LEFT, "(comma separated)", 5);

        createLabel(composite, SWT.LEFT, "Scope", 10);
        fModulesScopeRadio = createButton(composite, SWT.RADIO, "P&ath(s)", 1);
        fModuleNames = createText(composite, SWT.SINGLE | SWT.BORDER, 3, 50);

        fWorkspaceScopeRadio = createButton(composite, SWT.RADIO, "&Workspace", 3);
        fOpenEditorsScopeRadio = createButton(composite, SWT.RADIO, "&Open Editors", 3);
        fProjectsScopeRadio = createButton(composite, SWT.RADIO, "&Project(s)", 1);
        fProjectNames = createText(composite, SWT.SINGLE | SWT.BORDER, 1, 50);
        fSelectProjects = createButton(composite, SWT.PUSH, "...", 2);
        ((GridData) fSelectProjects.getLayoutData()).widthHint = 25;

        fExternalFilesRadio = createButton(composite, SWT.RADIO, "&External Folder(s)", 2);
        fExternalFolders = createText(composite, SWT.SINGLE | SWT.BORDER, 3, 50);
        fSelectFolders = createButton(composite, SWT.PUSH, "...", 1);
        ((GridData) fSelectFolders.getLayoutData()).widthHint = 25;
        fSelectFolders.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell(), 2);
                String text = LiClipseSearchPage.this.fExternalFolders.getText().trim();
                // The picker starts at the first listed folder that exists on disk.
                if (text.length() > 0) {
                    List<String> split = StringUtils.split(text, ',');
                    for (String string : split) {
                        string = string.trim();
                        if (new File(string).exists()) {
                            dialog.setFilterPath(string);
                            break;
                        }
                    }
                }
                final String open = dialog.open();
                if (open != null && open.length() > 0) {
                    // The chosen folder replaces the whole list rather than being appended, and
                    // the external scope radio is selected to match.
                    LiClipseSearchPage.this.fExternalFolders.setText(open);
                    setRadioSelection(fExternalFilesRadio);
                }
            }
        });

        createLabel(composite, SWT.LEFT, "\n\nNote: only files with known extensions will be searched.",
                10);
        createLabel(composite, SWT.LEFT, "Note: wildcards may be used for paths and project matching.",
                10);
    }

}
