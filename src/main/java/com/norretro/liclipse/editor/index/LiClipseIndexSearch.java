/*
 * Keeps a per-project full-text index on disk in step with the workspace files, then runs a field
 * query against it and passes each matching file to a collector. A search first reads the
 * module_path and mod_time of the indexed documents in the requested path scope. It then walks the
 * project for accepted files and their modification times, and removes documents whose file is
 * gone, changed or duplicated. Next it indexes new and changed contents, commits, and queries the
 * refreshed index. Searches through this class on one index directory are serialized by one lock
 * object per directory, held in a static map guarded by a static lock. PathAndTime, compared by
 * path only, links index entries to files on disk.
 */
package com.norretro.liclipse.editor.index;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.norretro.liclipsetext.shared_core.callbacks.ICallback;
import org.python.pydev.shared_core.index.IndexApi;
import org.python.pydev.shared_core.index.IndexApi.DocumentInfo;
import org.python.pydev.shared_core.structure.OrderedMap;
import org.python.pydev.shared_ui.search.AbstractSearchResultsViewerFilter;
import org.python.pydev.shared_ui.search.AbstractSearchResultsViewerFilter.IMatcher;

/**
 * Each instance is bound to one project and to the index directory the constructor derives from
 * it; callers go through the static search.
 */
public class LiClipseIndexSearch implements IIndexSearches {

    /**
     * Guards indexDirToLock only; the index work itself runs under the per-directory object taken
     * from that map.
     */
    private static final Object lock = new Object();
    /**
     * One lock object per index directory, created on first search and reused afterwards, so
     * searches in the same project wait for each other while other projects proceed in parallel.
     */
    private static final Map<File, Object> indexDirToLock = new HashMap<File, Object>();

    private static final boolean DEBUG = false;

    private IProject project;

    private File indexDir;

    /**
     * Builds an instance for the project and delegates. acceptFile decides for each file on disk
     * whether it is indexed at all, and only files it accepts can reach the collector.
     */
    public static void search(IProject project, OrderedMap<String, Set<String>> fieldNameToValues,
            IProgressMonitor monitor, ICollector collector, ICallback<Boolean, File> acceptFile,
            Map<String, String> translateFields) {

        LiClipseIndexSearch indexSearch = new LiClipseIndexSearch(project);
        indexSearch.search(fieldNameToValues, monitor, collector, acceptFile, translateFields);
    }

    /**
     * Pairs a workspace path with a modification time. equals and hashCode look only at path, so
     * in the sets below ("/p/a.txt", 5) and ("/p/a.txt", 9) are the same element, and adding the
     * second leaves the first in place.
     */
    private static class PathAndTime {
        public final String path;
        public final long lastModified;

        public PathAndTime(String path, long lastModified) {
            this.path = path;
            this.lastModified = lastModified;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((path == null) ? 0 : path.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            PathAndTime other = (PathAndTime) obj;
            if (path == null) {
                if (other.path != null) {
                    return false;
                }
            } else if (!path.equals(other.path)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PathAndTime [path=");
            builder.append(path);
            builder.append(", lastModified=");
            builder.append(lastModified);
            builder.append("]");
            return builder.toString();
        }

    }

    /**
     * Receives each workspace file whose indexed contents match the query and whose indexed time
     * equals its current time on disk.
     */
    public interface ICollector {
        void onFound(IFile pyFile);
    }

    /**
     * Walks every resource of the project and returns the accepted files with their current
     * modification times, keyed by portable full workspace path. A file is kept when acceptFile
     * returns true and, if module_path or module_path_extension_match filters were given, its path
     * matches them; when both are given it must match both. A CoreException during the walk is
     * logged and the entries gathered so far are returned.
     */
    private Map<String, PathAndTime> computeIndexMap(IProject project, final ICallback<Boolean, File> acceptFile,
            OrderedMap<String, Set<String>> fieldNameToValues) {

        final Map<String, PathAndTime> indexMap = new HashMap<String, PathAndTime>();
        final IMatcher modulePathMatcher = createMatcher(fieldNameToValues, "module_path", true);
        final IMatcher extensionMatcher = createMatcher(fieldNameToValues, "module_path_extension_match",
                true);

        final IMatcher matcher;

        if (modulePathMatcher != null && extensionMatcher == null) {
            matcher = modulePathMatcher;
        } else if (extensionMatcher != null && modulePathMatcher == null) {
            matcher = extensionMatcher;
        } else if (modulePathMatcher == null && extensionMatcher == null) {
            matcher = null;
        } else {
            matcher = new IMatcher() {

                @Override
                public boolean match(String text) {
                    if (!modulePathMatcher.match(text)) {
                        return false;
                    }
                    if (!extensionMatcher.match(text)) {
                        return false;
                    }
                    return true;
                }
            };
        }

        // Returning true lets the walk descend into every folder.
        IResourceProxyVisitor resourcesVisitor = new IResourceProxyVisitor() {

            public boolean visit(IResourceProxy proxy) throws CoreException {
                final IResource resource = proxy.requestResource();
                if (resource instanceof IFile) {
                    // acceptFile sees the file on disk, but the map key is the workspace path,
                    // which is what the index stores as module_path.
                    File file = resource.getLocation().toFile();
                    boolean indexIt = acceptFile.call(file);
                    if (indexIt) {
                        String path = resource.getFullPath().toPortableString();
                        if (matcher == null) {
                            PathAndTime pathAndTime = new PathAndTime(path, FileUtils.lastModified(file));
                            indexMap.put(path, pathAndTime);
                        } else if (matcher.match(path)) {
                            PathAndTime pathAndTime = new PathAndTime(path, FileUtils.lastModified(file));
                            indexMap.put(path, pathAndTime);
                        }

                    }
                }
                return true;
            }
        };

        try {
            project.accept(resourcesVisitor, IContainer.DO_NOT_CHECK_EXISTENCE);
        } catch (CoreException e) {
            Log.log(e);
        }
        return indexMap;
    }

    /**
     * Returns null when the field is absent or has no values, which callers read as no filter.
     * Values are joined into one pattern, so {"*.py", "*.txt"} becomes "*.py, *.txt" before it is
     * handed to the shared matcher factory.
     */
    private IMatcher createMatcher(OrderedMap<String, Set<String>> fieldNameToValues, String fieldModulePath,
            boolean wholeWord) {

        Set<String> pathFilter = fieldNameToValues.get(fieldModulePath);
        final IMatcher matcher;
        if (pathFilter != null && pathFilter.size() > 0) {
            matcher = AbstractSearchResultsViewerFilter.createMatcher(StringUtils.join(", ", pathFilter), wholeWord);
        } else {
            matcher = null;
        }
        return matcher;
    }

    /**
     * Synchronizes the index with the disk and then queries it. An IOException in an index step is
     * logged and the next step still runs. Any other exception, cancellation included, is logged
     * by the outer catch, while the finally still ends the monitor and disposes the index.
     */
    public void search(OrderedMap<String, Set<String>> fieldNameToValues, IProgressMonitor monitor,
            final ICollector collector, final ICallback<Boolean, File> acceptFile,
            Map<String, String> translateFields) {
        boolean mustCommitChange = false;
        String name = "Searching in: " + this.project.getName();
        // Seven units, matching the seven incrementAndCheckProgress calls that follow.
        monitor.beginTask(name, 7);
        monitor.setTaskName(name);

        IndexApi indexApi = null;
        try {
            final boolean applyAllDeletes = false;

            Object indexApiLock = null;
            // The static lock is held only long enough to find or create this directory's lock, so
            // the slow index work below does not block searches on other directories.
            synchronized (lock) {
                indexApiLock = indexDirToLock.get(this.indexDir);
                if (indexApiLock == null) {
                    try {
                        indexApiLock = new Object();
                        indexDirToLock.put(indexDir, indexApiLock);
                    } catch (Exception e) {
                        Log.log(e);
                        return;
                    }
                }
            }

            // Everything from opening the index to the final query runs under this lock, so the
            // sync and the search see one consistent index.
            synchronized (indexApiLock) {
                indexApi = new IndexApi(indexDir, applyAllDeletes);

                // Filled from the index: maps each module_path to the last document seen for that
                // path, with its stored time.
                final Map<String, PathAndTime> indexMap = new HashMap<String, PathAndTime>();
                // Paths whose documents must be deleted; removal matches by path, so it drops
                // every document with that path.
                final Set<PathAndTime> docsToRemove = new HashSet<PathAndTime>();

                // Paths to index from disk contents; because the set is keyed by path, each file
                // is indexed at most once per search.
                final Set<PathAndTime> modulesToAdd = new HashSet<PathAndTime>();

                IndexApi.IDocumentsVisitor visitor;
                visitor = new IndexApi.IDocumentsVisitor() {
                    // A second document with the same path means the index holds duplicates, so
                    // the path is queued for removal and re-adding, leaving one document after the
                    // sync. The later document overwrites the earlier one in indexMap.
                    public void visit(DocumentInfo documentInfo) {
                        String keyFromIO = documentInfo.get("module_path");
                        String modifiedTime = documentInfo.get("mod_time");
                        PathAndTime value = new PathAndTime(keyFromIO, Long.parseLong(modifiedTime));
                        PathAndTime previous = indexMap.get(keyFromIO);
                        if (value.equals(previous)) {
                            //we'll remove it and add a new one from the disk.
                            docsToRemove.add(value);
                            modulesToAdd.add(value);
                        }
                        indexMap.put(keyFromIO, value);
                    }
                };

                try {
                    // This first pass filters only on the path fields and leaves out any contents
                    // query. That way every indexed document in the requested path scope gets its
                    // time checked, not just those that currently match the query.
                    Set<String> modulePaths = fieldNameToValues.get("module_path");
                    Set<String> extensionPatterns = fieldNameToValues.get("module_path_extension_match");
                    if ((modulePaths != null && modulePaths.size() > 0) || (extensionPatterns != null && extensionPatterns.size() > 0)) {
                        OrderedMap<String, Set<String>> modulePathMatchesSet = new OrderedMap<String, Set<String>>();
                        if (modulePaths != null && modulePaths.size() > 0) {
                            modulePathMatchesSet.put("module_path", modulePaths);
                        }
                        if (extensionPatterns != null && extensionPatterns.size() > 0) {
                            modulePathMatchesSet.put("module_path_extension_match", extensionPatterns);
                        }
                        indexApi.searchWildcard(modulePathMatchesSet, applyAllDeletes, visitor, translateFields,
                                "module_path",
                                "mod_time");
                    } else {
                        //visit all if we have no filter
                        indexApi.visitAllDocs(visitor, "module_path", "mod_time");
                    }
                } catch (IOException e) {
                    Log.log(e);
                }

                incrementAndCheckProgress("Visited current index for: " + this.project.getName(), monitor); //1->2

                // Disk view of the same scope; both maps use workspace paths as keys, which lets
                // the loops below compare them entry by entry.
                final Map<String, PathAndTime> currentKeys = computeIndexMap(project, acceptFile, fieldNameToValues);

                // A path no longer on disk, or no longer accepted or matched, is removed. A path
                // whose disk time differs is removed and re-added: index time 100 with disk time
                // 120 gives a removal plus an add carrying 120.
                for (Entry<String, PathAndTime> entryInIndex : indexMap.entrySet()) {
                    PathAndTime indexModule = entryInIndex.getValue();

                    PathAndTime currentModule = currentKeys.get(indexModule.path);
                    if (currentModule == null || currentModule.path == null) {
                        docsToRemove.add(indexModule);
                    } else {
                        boolean changed = currentModule.lastModified != indexModule.lastModified;
                        if (changed) {
                            docsToRemove.add(indexModule);
                            // A duplicate may already have queued this path with the index's time;
                            // it is replaced so the file is indexed with its time on disk.
                            modulesToAdd.remove(currentModule);
                            modulesToAdd.add(currentModule);
                        }
                    }
                }

                incrementAndCheckProgress("Updating for removal for: " + this.project.getName(), monitor); //2->3

                //now add modifications from the disk
                for (Entry<String, PathAndTime> currentEntry : currentKeys.entrySet()) {
                    // Files on disk with no document in the index are new and only need adding.
                    if (!indexMap.containsKey(currentEntry.getKey())) {
                        modulesToAdd.add(currentEntry.getValue());
                    }
                }

                incrementAndCheckProgress("Updating for addition for: " + this.project.getName(), monitor); //3->4

                Map<String, Collection<String>> fieldToValuesToRemove = new HashMap<String, Collection<String>>();
                // Only the paths are needed, since removal matches the module_path field.
                Collection<String> lstToRemove = new ArrayList<String>(docsToRemove.size());

                for (PathAndTime o : docsToRemove) {
                    lstToRemove.add(o.path);
                }

                incrementAndCheckProgress("Removing outdated entries for: " + this.project.getName(), monitor); //4->5

                if (lstToRemove.size() > 0) {
                    fieldToValuesToRemove.put("module_path", lstToRemove);
                    try {
                        // Set before the call, so a commit is still attempted even if the removal
                        // throws.
                        mustCommitChange = true;
                        indexApi.removeDocs(fieldToValuesToRemove);
                    } catch (IOException e) {
                        Log.log(e);
                    }
                }

                final IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();

                incrementAndCheckProgress("Indexing new entries for: " + this.project.getName(), monitor); //5->6

                // Each queued path is resolved back to a workspace file, and one deleted since the
                // walk is skipped. Its contents go under the contents field alongside module_path
                // and mod_time, decoded with the platform default charset, and the stream is
                // closed once indexing ends. A failure on one file is logged and the remaining
                // files are still indexed.
                if (modulesToAdd.size() > 0) {
                    mustCommitChange = true;
                    for (PathAndTime key : modulesToAdd) {
                        IFile f = wsRoot.getFile(Path.fromPortableString(key.path));
                        if (f.exists()) {
                            try {
                                try (InputStream in = f.getContents();) {
                                    Reader reader = new BufferedReader(new InputStreamReader(in));
                                    indexApi.index(createFieldsToIndex(key), reader, "contents");
                                }
                            } catch (Exception e) {
                                Log.log(e);
                            }
                        }
                    }
                }

                incrementAndCheckProgress("Committing result for: " + this.project.getName(), monitor); //6->7

                // Commits only when something was removed or added, so a search over an unchanged
                // index writes nothing.
                if (mustCommitChange) {
                    try {
                        indexApi.commit();
                    } catch (IOException e) {
                        Log.log(e);
                    }
                }

                //Do the actual search in the current indexer (instead of re-creating it).
                incrementAndCheckProgress("Searching index for: " + this.project.getName(), monitor);
                try {
                    // Final pass with the full query. A hit reaches the collector only when its
                    // path is in currentKeys and its stored time equals the disk time recorded
                    // there. Documents outside the accepted scope, or left stale by a failed index
                    // step, are therefore dropped. An error on one document is logged and the
                    // visit continues.
                    visitor = new IndexApi.IDocumentsVisitor() {

                        @Override
                        public void visit(DocumentInfo documentInfo) {
                            try {
                                String modKey = documentInfo.get("module_path");
                                String modTime = documentInfo.get("mod_time");
                                if (modKey != null && modTime != null) {
                                    PathAndTime existing = currentKeys.get(modKey);
                                    if (existing != null) {
                                        if (existing.lastModified == Long.parseLong(modTime)) {
                                            //still the same
                                            IFile f = wsRoot.getFile(Path.fromPortableString(existing.path));
                                            if (f.exists()) {
                                                collector.onFound(f);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.log(e);
                            }
                        }

                    };

                    indexApi.searchWildcard(fieldNameToValues, applyAllDeletes, visitor, translateFields,
                            "module_path",
                            "mod_time");
                } catch (Exception e) {
                    Log.log(e);
                }
            }
        } catch (Exception e) {
            Log.log(e);
        } finally {
            monitor.done();
            if (indexApi != null) {
                indexApi.dispose();
            }
        }
    }

    /**
     * Stored fields of one document. mod_time is kept as decimal text and read back with
     * Long.parseLong, so both passes can compare it with the disk time.
     */
    public Map<String, String> createFieldsToIndex(PathAndTime key) {
        Map<String, String> fieldsToIndex = new HashMap<String, String>();
        fieldsToIndex.put("module_path", key.path);
        fieldsToIndex.put("mod_time", String.valueOf(key.lastModified));
        return fieldsToIndex;
    }

    /**
     * Sets the step label, adds one unit, and throws OperationCanceledException if the monitor
     * reports cancellation; the check runs after the unit is counted.
     */
    private void incrementAndCheckProgress(String msg, IProgressMonitor monitor) throws OperationCanceledException {
        monitor.setTaskName(msg);
        monitor.worked(1);
        if (monitor.isCanceled()) {
            //will be logged at upper level
            throw new OperationCanceledException();
        }
    }

    /**
     * The index directory sits in the project's working location for this plugin, so each project
     * gets its own index. This File is also the key into the lock map.
     */
    private LiClipseIndexSearch(IProject project) {
        this.project = project;
        final IPath location = project.getWorkingLocation(LiClipseEditorPlugin.getDefault().getBundle().getSymbolicName());
        this.indexDir = new File(location.toFile(), "lidxL481");
    }
}
