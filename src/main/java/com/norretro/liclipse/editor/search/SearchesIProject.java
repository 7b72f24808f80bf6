/*
 * Stands in for a workspace project over a folder found through java.nio paths.
 * getParentContainerForNIO maps any file path to the container of its parent folder and caches one
 * SearchesIContainer per folder, so files in the same folder share one parent object. getProject,
 * getType and isOpen answer as an open project would. Every other IProject member here throws what
 * refused() returns, so nothing can build, open, move or describe this folder.
 */
package com.norretro.liclipse.editor.search;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.content.IContentTypeMatcher;

/**
 * A folder outside the workspace searched as if it were a project: the root of the SearchesIFiles
 * and SearchesIContainers found in it. Its IProject members that no caller needs refuse.
 */
public class SearchesIProject extends SearchesIContainer implements IProject {

    /**
     * Folder path to its container; reads and writes happen only inside the synchronized
     * getParentContainerForNIO.
     */
    private final Map<Path, IContainer> containers = new HashMap<>();

    public SearchesIProject(Path nioPath) throws IOException {
        super(nioPath);
    }

    /**
     * @return the container of the path's parent folder: this project for the paths directly in
     * it (or not in it), else the SearchesIContainer made once for that folder.
     */
    public synchronized IContainer getParentContainerForNIO(Path path) throws IOException {
        Path parent = path.getParent();
        // StartsWith compares whole name elements, so /data2/x is not inside /data. With the
        // project at /data, the paths /data/x.txt and /other/y.txt both get this project, while
        // /data/a/b.txt gets the container for /data/a.
        if (parent == null || parent.equals(getNIOPath()) || !parent.startsWith(getNIOPath())) {
            return this;
        }
        IContainer container = containers.get(parent);
        if (container == null) {
            // Only the direct parent folder gets a container; for /data/a/b/c.txt just /data/a/b
            // is created, not /data/a.
            container = new SearchesIContainer(this, parent);
            containers.put(parent, container);
        }
        return container;
    }

    @Override
    public IProject getProject() {
        // The project is its own project, so callers walking up from a file stop here.
        return this;
    }

    @Override
    public int getType() {
        return IResource.PROJECT;
    }

    @Override
    public boolean isOpen() {
        // Always reports open, so callers never try to open it (open itself refuses).
        return true;
    }

    /**
     * This member and all that follow refuse, so a caller reaching any of them fails at once
     * instead of acting on a folder with no workspace project behind it.
     */
    public void build(int i, String s, Map<String, String> map, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void build(int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void build(IBuildConfiguration buildConfiguration, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void close(IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void create(IProjectDescription projectDescription, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void create(IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void create(IProjectDescription projectDescription, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void delete(boolean b, boolean b2, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public IBuildConfiguration getActiveBuildConfig() {
        throw refused();
    }

    public IBuildConfiguration getBuildConfig(String s) {
        throw refused();
    }

    public IBuildConfiguration[] getBuildConfigs() {
        throw refused();
    }

    public IContentTypeMatcher getContentTypeMatcher() {
        throw refused();
    }

    public IProjectDescription getDescription() {
        throw refused();
    }

    /**
     * Children are not looked up by name here; files and folders only come from the paths given to
     * getParentContainerForNIO.
     */
    public IFile getFile(String s) {
        throw refused();
    }

    public IFolder getFolder(String s) {
        throw refused();
    }

    public IProjectNature getNature(String s) {
        throw refused();
    }

    public IPath getWorkingLocation(String s) {
        throw refused();
    }

    public IProject[] getReferencedProjects() {
        throw refused();
    }

    public void clearCachedDynamicReferences() {
        throw refused();
    }

    public IProject[] getReferencingProjects() {
        throw refused();
    }

    public IBuildConfiguration[] getReferencedBuildConfigs(String s, boolean b) {
        throw refused();
    }

    public boolean hasBuildConfig(String s) {
        throw refused();
    }

    public boolean hasNature(String s) {
        throw refused();
    }

    public boolean isNatureEnabled(String s) {
        throw refused();
    }

    public void loadSnapshot(int i, URI uRI, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void move(IProjectDescription projectDescription, boolean b, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void open(int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void open(IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void saveSnapshot(int i, URI uRI, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void setDescription(IProjectDescription projectDescription, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void setDescription(IProjectDescription projectDescription, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public String getDefaultLineSeparator() {
        throw refused();
    }
}
