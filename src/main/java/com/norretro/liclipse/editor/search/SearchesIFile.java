/*
 * Represents a file found on disk by an external search as a workspace-like file resource, so its
 * matches can be shown, filtered by path and opened. Its name, extension, location URI and full
 * path are all derived from the filesystem path, and the owning project resolves its parent
 * container once at construction. Session and persistent properties live only in in-memory maps
 * held by each instance. The content description always reports UTF-8, the same charset used when
 * external files are read for searching.
 */
package com.norretro.liclipse.editor.search;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.resource_stubs.AbstractIFileStub;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;

public class SearchesIFile extends AbstractIFileStub {

    private Path nioPath;
    private SearchesIProject project;
    private IContainer parent;

    /**
     * The project must be non-null because it resolves the parent; an IOException from that lookup
     * propagates.
     */
    public SearchesIFile(SearchesIProject project, Path foundPath) throws IOException {
        this.nioPath = foundPath;
        this.project = project;
        this.parent = this.project.getParentContainerForNIO(this.nioPath);
    }

    @Override
    public String getName() {
        return this.nioPath.getFileName().toString();
    }

    @Override
    public IContainer getParent() {
        return this.parent;
    }

    public Path getNioPath() {
        return this.nioPath;
    }

    @Override
    public IProject getProject() {
        return this.project;
    }

    @Override
    public long getModificationStamp() {
        // The file's last-modified time serves as the stamp. If it cannot be read, the error is
        // logged and 0 is returned.
        try {
            return FileUtils.lastModified(nioPath);
        } catch (IOException e) {
            Log.log(e);
            return 0;
        }
    }

    @Override
    public IPath getFullPath() {
        // The full path is the OS path converted to an Eclipse path, not a workspace-relative one;
        // the path filter strips its leading slash before matching.
        String pathText = this.nioPath.toString();
        return org.eclipse.core.runtime.Path.fromOSString(pathText);
    }

    @Override
    public int getType() {
        return IResource.FILE;
    }

    @Override
    public boolean isLinked() {
        return false;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    /**
     * Each instance creates its own map, so a new SearchesIFile for the same path starts with no
     * session properties.
     */
    Map<Object, Object> sessionProperty = new HashMap<>();

    @Override
    public Object getSessionProperty(QualifiedName key) throws CoreException {
        return sessionProperty.get(key);
    }

    @Override
    public void setSessionProperty(QualifiedName key, Object value) throws CoreException {
        sessionProperty.put(key, value);
    }

    /**
     * Persistent properties are also held only in memory. getPersistentProperties returns this
     * same map, so changes made through it are seen by later lookups.
     */
    Map<QualifiedName, String> persistentProperties = new HashMap<>();

    @Override
    public Map<QualifiedName, String> getPersistentProperties() throws CoreException {
        return persistentProperties;
    }

    @Override
    public String getPersistentProperty(QualifiedName key) throws CoreException {
        return persistentProperties.get(key);
    }

    @Override
    public void setPersistentProperty(QualifiedName key, String value) throws CoreException {
        persistentProperties.put(key, value);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter) {
        // Adapts only to the resource and file types; any other type gives null.
        if (adapter == IResource.class || adapter == IFile.class) {
            return this;
        }
        return null;
    }

    @Override
    public URI getLocationURI() {
        return this.nioPath.toUri();
    }

    @Override
    public String getFileExtension() {
        String name = getName();
        return FileUtils.getFileExtension(name);
    }

    @Override
    public IContentDescription getContentDescription() throws CoreException {
        // The description has no content type and a fixed UTF-8 charset. setProperty discards its
        // value, and getProperty and isRequested report nothing.
        return new IContentDescription() {

            @Override
            public void setProperty(QualifiedName key, Object value) {
            }

            @Override
            public boolean isRequested(QualifiedName key) {
                return false;
            }

            @Override
            public Object getProperty(QualifiedName key) {
                return null;
            }

            @Override
            public IContentType getContentType() {
                return null;
            }

            @Override
            public String getCharset() {
                return "utf-8";
            }

        };
    }

}
