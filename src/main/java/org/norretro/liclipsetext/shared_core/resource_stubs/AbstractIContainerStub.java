/*
 * Base for folder-like resources outside the workspace: every IContainer member here throws the
 * UnsupportedOperationException built by refused(), except getPersistentProperty, which answers
 * null. Only a subclass override turns a member into a real answer.
 */
package org.norretro.liclipsetext.shared_core.resource_stubs;

import org.eclipse.core.resources.FileInfoMatcherDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;

/**
 * A folder that is not in the workspace: the members its subclasses do not give refuse.
 */
public abstract class AbstractIContainerStub extends AbstractIResourceStub implements IContainer {

    /**
     * A folder outside the workspace keeps no properties (the workbench's menus ask for them).
     */
    @Override
    public String getPersistentProperty(QualifiedName key) throws CoreException {
        // Any key gives null, the same answer as a workspace resource without that property,
        // instead of the superclass's refusal.
        return null;
    }

    /**
     * Path lookups (exists, findMember, getFile, getFolder) all refuse, so nothing below this
     * folder can be resolved unless a subclass overrides them.
     */
    public boolean exists(IPath path) {
        throw refused();
    }

    public IResource findMember(String s) {
        throw refused();
    }

    public IResource findMember(String s, boolean b) {
        throw refused();
    }

    public IResource findMember(IPath path) {
        throw refused();
    }

    public IResource findMember(IPath path, boolean b) {
        throw refused();
    }

    /**
     * The default charset can be neither read nor set; callers asking a stub folder for it get the
     * exception.
     */
    public String getDefaultCharset() {
        throw refused();
    }

    public String getDefaultCharset(boolean b) {
        throw refused();
    }

    public IFile getFile(IPath path) {
        throw refused();
    }

    public IFolder getFolder(IPath path) {
        throw refused();
    }

    /**
     * Listing children refuses in every overload, so a walk over the container stops with the
     * exception.
     */
    public IResource[] members() {
        throw refused();
    }

    public IResource[] members(boolean b) {
        throw refused();
    }

    public IResource[] members(int i) {
        throw refused();
    }

    public IFile[] findDeletedMembersWithHistory(int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void setDefaultCharset(String s) {
        throw refused();
    }

    public void setDefaultCharset(String s, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public IResourceFilterDescription createFilter(int i, FileInfoMatcherDescription fileInfoMatcherDescription, int i2, IProgressMonitor progressMonitor) {
        throw refused();
    }

    /**
     * Resource filters can be neither created nor read.
     */
    public IResourceFilterDescription[] getFilters() {
        throw refused();
    }
}
