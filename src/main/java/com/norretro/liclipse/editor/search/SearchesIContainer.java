/*
 * Represents a directory found by an external search as a folder resource, so it can appear in the
 * results tree next to workspace folders. It keeps its filesystem path, its owning project and a
 * parent container resolved by that project, and it takes its name from the last path element. It
 * is never linked or virtual.
 */
package com.norretro.liclipse.editor.search;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import org.norretro.liclipsetext.shared_core.resource_stubs.AbstractIContainerStub;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class SearchesIContainer extends AbstractIContainerStub {

    private Path nioPath;
    protected SearchesIProject project;
    private IContainer parent;
    private Path fileName;

    /**
     * A null path is rejected with IOException. A root path has no file name, so the whole path
     * stands in for the name, and getName then returns the root's path text.
     */
    protected SearchesIContainer(Path nioPath) throws IOException {
        this.nioPath = nioPath;
        if (nioPath == null) {
            throw new IOException("nioPath cannot be null.");
        }
        this.fileName = nioPath.getFileName();
        if (this.fileName == null) {
            this.fileName = nioPath;
        }
    }

    /**
     * The parent is resolved through the project at construction, so the project must be non-null;
     * an IOException from that lookup propagates to the caller.
     */
    public SearchesIContainer(SearchesIProject searchesIProject, Path nioPath) throws IOException {
        this(nioPath);
        this.project = searchesIProject;
        this.nioPath = nioPath;
        this.parent = this.project.getParentContainerForNIO(nioPath);
    }

    public Path getNIOPath() {
        return this.nioPath;
    }

    @Override
    public String getName() {
        return this.fileName.toString();
    }

    @Override
    public IContainer getParent() {
        return this.parent;
    }

    @Override
    public IProject getProject() {
        return this.project;
    }

    @Override
    public URI getLocationURI() {
        return this.nioPath.toUri();
    }

    @Override
    public int getType() {
        return IResource.FOLDER;
    }

    @Override
    public boolean isLinked() {
        return false;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter) {
        // Adapts only to the resource, container and folder types; any other type gives null.
        if (adapter == IResource.class || adapter == IContainer.class || adapter == IFolder.class) {
            return this;
        }
        return null;
    }

}
