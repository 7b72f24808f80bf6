/*
 * Runs a text search for the query's data and picks one of three sources by scope: files in open
 * editors, files under external folders walked on disk, or the index of workspace projects. run()
 * clears the shared result and builds a file filter. The filter combines the language manager's
 * valid-text-file check with the optional file name pattern. Every accepted file goes to one
 * ParallelSearch. Each branch then waits on that ParallelSearch, with a sub-monitor sized by files
 * found minus files already searched. getSearchResult() must supply a LiClipseSearchResult, since
 * run() casts it.
 */
package com.norretro.liclipse.editor.search;

import com.norretro.liclipse.editor.index.LiClipseIndexSearch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.norretro.liclipsetext.editor.LiClipseTextEditorPlugin;
import org.norretro.liclipsetext.editor.languages.LanguagesManager;
import org.norretro.liclipsetext.shared_ui.utils.RunInUiThread;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.search.ui.ISearchResult;
import org.norretro.liclipsetext.shared_core.callbacks.ICallback;
import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.python.pydev.shared_core.structure.OrderedMap;
import org.norretro.liclipsetext.shared_ui.EditorUtils;
import org.python.pydev.shared_ui.search.AbstractSearchIndexQuery;
import org.python.pydev.shared_ui.search.AbstractSearchResultsViewerFilter;
import org.python.pydev.shared_ui.search.ScopeAndData;
import org.python.pydev.shared_ui.search.SearchIndexData;
import org.python.pydev.shared_ui.search.SearchIndexResult;
import org.python.pydev.shared_ui.search.SearchResultUpdater;
import org.python.pydev.shared_ui.search.StringMatcherWithIndexSemantics;

public class LiClipseSearchIndexQuery extends AbstractSearchIndexQuery {

    /**
     * Created lazily by getSearchResult() and reused, so repeated runs of this query fill the same
     * result object.
     */
    private SearchIndexResult fResult;

    /**
     * Copied from the search data at construction; null, blank or "*" adds no file name filter.
     */
    private String filenamePattern;

    public LiClipseSearchIndexQuery(SearchIndexData data) {
        super(data);
        this.filenamePattern = data.filenamePattern;
    }

    @Override
    public IStatus run(final IProgressMonitor monitor) throws OperationCanceledException {
        // Clearing first keeps matches from an earlier run of this query from mixing with the new
        // ones.
        LiClipseSearchResult searchResult = (LiClipseSearchResult) getSearchResult();
        searchResult.removeAll();

        ParallelSearch parallelSearch;
        StringMatcherWithIndexSemantics stringMatcher = createStringMatcher();
        // Shared by every branch below: accepted files go to its onFound, and each branch ends by
        // calling its waitSearchFinished.
        parallelSearch = new ParallelSearch(searchResult, stringMatcher, monitor);
        LanguagesManager languagesManager = LiClipseTextEditorPlugin.getLanguagesManager();

        // Only files known as valid text files are accepted.
        ICallback<Boolean, File> acceptFile = new ICallback<Boolean, File>() {

            @Override
            public Boolean call(File file) {
                return languagesManager.isValidTextFile(file);
            }
        };

        // Field name to accepted values, passed only to the index search; the open-editor and
        // external-folder scopes filter through acceptFile alone.
        OrderedMap<String, Set<String>> fieldNameToValues = new OrderedMap<>();
        String pattern = filenamePattern;
        if (pattern != null) {
            pattern = pattern.trim();
            // A lone "*" matches everything, so it adds no filter at all.
            if (pattern.length() > 0 && !pattern.equals("*")) {
                Set<String> set = ScopeAndData.separateSetFromCommas(pattern);

                Set<String> newSet = new HashSet<>();
                for (String string : set) {
                    // Each entry gets a leading "*" while a leading "!" stays in front, so
                    // "!foo.txt" becomes "!*foo.txt" and "py" becomes "*py".
                    boolean negate = string.startsWith("!");
                    if (negate) {
                        string = string.substring(1);
                    }
                    if (!string.startsWith("*")) {
                        string = "*" + string;
                    }
                    if (negate) {
                        string = "!" + string;
                    }
                    newSet.add(string);
                }
                // This field name is mapped to module_path through translateFields before the
                // index search uses it.
                fieldNameToValues.put("module_path_extension_match", newSet);

                // The raw trimmed pattern, not the starred set, is matched here against the bare
                // file name.
                final AbstractSearchResultsViewerFilter.IMatcher matcher = AbstractSearchResultsViewerFilter
                        .createMatcher(pattern, true);

                // Keeps the earlier filter, so a file must pass the name match first and then the
                // valid-text-file check.
                final ICallback<Boolean, File> old = acceptFile;
                acceptFile = new ICallback<Boolean, File>() {

                    @Override
                    public Boolean call(File file) {
                        boolean accept = false;
                        if (matcher.match(file.getName())) {
                            accept = true;
                        }
                        if (accept && old.call(file)) {
                            return true;
                        }
                        return false;
                    }
                };

            }
        }

        Map<String, String> translateFields = new HashMap<>();
        translateFields.put("module_path_extension_match", "module_path"); // Normalize to module path

        try {
            // Scope 3 comes from the page's Open Editors radio and 4 from its External Folder(s)
            // radio; any other value goes to the project index.
            if (scopeAndData.scope == 3) {
                searchOpenEditors(monitor, parallelSearch, acceptFile);

            } else if (scopeAndData.scope == 4) {
                searchExternalFolders(monitor, parallelSearch, acceptFile);

            } else {
                ArrayList<IProject> projectsToSearch = getProjectsToSearch(scopeAndData);

                // One unit per project for the index walk, plus five for waiting on the search.
                monitor.beginTask("Search indexes", projectsToSearch.size() + 5);

                Set<String> moduleNamesFilter = scopeAndData.getModuleNamesFilter();
                if (moduleNamesFilter != null && !moduleNamesFilter.isEmpty()) {
                    // Restricts hits to the scope's module names only when some were given.
                    fieldNameToValues.put("module_path", moduleNamesFilter);
                }
                // The query text becomes the patterns searched in the contents field.
                Set<String> split = makeTextFieldPatternsToSearchFromText();

                fieldNameToValues.put("contents", split);

                for (IProject project : projectsToSearch) {
                    // Each project gets its own one-unit sub-monitor, and its accepted files reach
                    // parallelSearch through this call.
                    LiClipseIndexSearch.search(project, fieldNameToValues, new SubProgressMonitor(monitor, 1), parallelSearch,
                            acceptFile, translateFields);
                }

                SubProgressMonitor sub = new SubProgressMonitor(monitor, 5);
                // Remaining work is files found but not yet searched, e.g. 40 found with 25 done
                // gives 15 units.
                sub.beginTask("Searching...", parallelSearch.totalFiles - parallelSearch.countSearched());
                try {
                    parallelSearch.waitSearchFinished(sub);
                } finally {
                    sub.done();
                }
            }

        } finally {
            // done() runs even when the search throws.
            monitor.done();
        }

        return Status.OK_STATUS;
    }

    /**
     * External folders are visited directly in the filesystem (not through the workspace).
     */
    private void searchExternalFolders(final IProgressMonitor monitor, final ParallelSearch parallelSearch, final ICallback<Boolean, File> acceptFile) {
        String[] externalFolders = getExternalFolders(scopeAndData);
        // One unit per folder walked, plus ten kept for waiting on the search.
        monitor.beginTask("Search external folder(s)", 10 + externalFolders.length);
        for (String string : externalFolders) {
            // Each folder becomes an absolute path wrapped in its own SearchesIProject, and files
            // found under it are reported against that root.
            Path baseExternal = Paths.get(FileUtils.getFileAbsolutePath(new File(string)));
            // Note: in this case we create an IProject without using the workspace.
            final SearchesIProject searchesIProjectFinal;
            try {
                searchesIProjectFinal = new SearchesIProject(baseExternal);
            } catch (IOException e) {
                // A folder that cannot be wrapped is logged and skipped, and the remaining folders
                // are still searched.
                Log.log(e);
                continue;
            }

            ICallback<Boolean, Path> onFile = new ICallback<Boolean, Path>() {

                @Override
                public Boolean call(Path foundPath) {
                    // Returns false once the monitor is canceled, otherwise true whether or not
                    // the file was accepted.
                    if (monitor.isCanceled()) {
                        return false;
                    }

                    if (acceptFile.call(foundPath.toFile())) {
                        parallelSearch.onFound(searchesIProjectFinal, foundPath);
                    }
                    return true;
                }
            };
            try {
                FileUtils.visitDirectory(baseExternal, true, onFile);
            } catch (IOException e) {
                // A walk error is logged, and the folder still counts as worked before moving to
                // the next one.
                Log.log(e);
            }
            monitor.worked(1);
        }

        SubProgressMonitor sub = new SubProgressMonitor(monitor, 10);
        sub.beginTask("Searching...", parallelSearch.totalFiles - parallelSearch.countSearched());
        try {
            parallelSearch.waitSearchFinished(sub);
        } finally {
            sub.done();
        }
    }

    /**
     * Collects the files of open editors on the UI thread, waits up to 15 seconds for them, and
     * sends each accepted one to parallelSearch.
     */
    private void searchOpenEditors(final IProgressMonitor monitor, final ParallelSearch parallelSearch,
            final ICallback<Boolean, File> acceptFile) {
        monitor.beginTask("Search open editor(s)", 1);
        boolean runNowIfInUiThread = true;

        // addAll replaces the array at once and a loop walks a snapshot, so a loop that starts
        // after a timeout sees either no file or all of them.
        final List<Object> filesInOpenEditors = new CopyOnWriteArrayList<>();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        Runnable r = new Runnable() {

            @Override
            public void run() {
                filesInOpenEditors.addAll(EditorUtils.getFilesInOpenEditors(null));
                countDownLatch.countDown();
            }
        };
        RunInUiThread.async(r, runNowIfInUiThread);
        try {
            // The wait is capped at 15 seconds and an interrupt is ignored, so the loop below may
            // find an empty list if the UI thread has not answered.
            countDownLatch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            //ignore
        }

        for (Object obj : filesInOpenEditors) {
            if (monitor.isCanceled()) {
                break;
            }
            // Workspace files arrive as IFile and are reported directly; plain File entries have
            // no project.
            if (obj instanceof IFile) {
                IFile iFile = (IFile) obj;
                if (acceptFile.call(new File(iFile.getLocationURI()))) {
                    parallelSearch.onFound(iFile);
                }

            } else if (obj instanceof File) {
                File file = (File) obj;
                if (acceptFile.call(file)) {
                    final SearchesIProject baseExternal;
                    try {
                        // A loose file gets a SearchesIProject rooted at its parent folder, so it
                        // is reported the same way as an external-folder hit.
                        baseExternal = new SearchesIProject(Paths.get(file.getParentFile().toURI()));
                    } catch (IOException e) {
                        Log.log(e);
                        continue;
                    }
                    parallelSearch.onFound(baseExternal, Paths.get(file.toURI()));
                }

            } else {
                // Any other type is logged and skipped.
                Log.log("Unexpected type: " + obj.getClass() + ": " + obj);
            }
        }
        SubProgressMonitor sub = new SubProgressMonitor(monitor, 1);
        sub.beginTask("Searching...", parallelSearch.totalFiles - parallelSearch.countSearched());
        try {
            parallelSearch.waitSearchFinished(sub);
        } finally {
            sub.done();
        }

    }

    /**
     * Splits scopeData on commas, trims each entry and drops empty ones: " /a , ,/b" gives ["/a",
     * "/b"].
     */
    private String[] getExternalFolders(ScopeAndData scopeAndData) {
        String s = scopeAndData.scopeData;
        List<String> split = StringUtils.split(s, ',');
        ArrayList<String> lst = new ArrayList<>(split.size());
        for (String string : split) {
            string = string.trim();
            if (string.length() > 0) {
                lst.add(string);
            }
        }
        return lst.toArray(new String[] {});
    }

    /**
     * Scope 1 keeps projects that exist, are open and whose names match the scopeData pattern, and
     * falls back to the whole workspace if none match; scopes 0 and 2 and any unknown scope use
     * the whole workspace.
     */
    private ArrayList<IProject> getProjectsToSearch(ScopeAndData scopeAndData) {
        ArrayList<IProject> ret = new ArrayList<>();
        if (scopeAndData.scope == 1) {
            AbstractSearchResultsViewerFilter.IMatcher matcher = AbstractSearchResultsViewerFilter
                    .createMatcher(scopeAndData.scopeData, true);
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            for (IProject project : workspace.getRoot().getProjects()) {
                if (project != null) {
                    if (project.exists()) {
                        if (project.isOpen()) {
                            if (AbstractSearchResultsViewerFilter.filterMatches(project.getName(), matcher)) {
                                ret.add(project);
                            }
                        }
                    }
                }
            }
            if (ret.size() == 0) {
                Log.log("Unable to resolve projects to search from string: '" + scopeAndData.scopeData + "' (searching workspace).");
                fillAllProjects(ret);
            }

        } else if (scopeAndData.scope == 2 || scopeAndData.scope == 0) {
            fillAllProjects(ret);

        } else {
            Log.log("Unable to deal with scope: " + scopeAndData.scope + ". Searching workspace.");
            fillAllProjects(ret);
        }
        return ret;
    }

    /**
     * Adds every project in the workspace root with no existence or open-state check, unlike the
     * scope 1 filter.
     */
    protected void fillAllProjects(ArrayList<IProject> ret) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject[] projects = root.getProjects();
        ret.addAll(Arrays.asList(projects));
    }

    @Override
    public String getLabel() {
        return "LiClipse Index Search";
    }

    @Override
    public ISearchResult getSearchResult() {
        // Created once per query; a SearchResultUpdater is built around the new result and not
        // stored here.
        if (fResult == null) {
            fResult = new LiClipseSearchResult(this);
            new SearchResultUpdater(fResult);
        }
        return fResult;
    }

}
