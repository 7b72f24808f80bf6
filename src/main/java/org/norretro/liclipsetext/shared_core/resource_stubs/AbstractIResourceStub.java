/*
 * Root of the out-of-workspace resource stubs: it implements IResource by refusing every member
 * with a fresh UnsupportedOperationException, except isAccessible, which answers false.
 * AbstractIFileStub and AbstractIContainerStub add the refusals of their own interfaces on top,
 * and concrete subclasses override the members their callers reach. Because exists() refuses too,
 * accessibility is the only question every stub answers without the caller catching the exception.
 */
package org.norretro.liclipsetext.shared_core.resource_stubs;

import java.net.URI;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A resource that is not in the workspace: the members its subclasses do not give refuse
 * (UnsupportedOperationException).
 */
public abstract class AbstractIResourceStub implements IResource {

    /**
     * Returns rather than throws, so each member reads "throw refused()" and the compiler accepts
     * it in methods with a return value; each call makes a new exception whose stack trace points
     * at the refusing member.
     */
    protected static UnsupportedOperationException refused() {
        return new UnsupportedOperationException("Not supported by a resource outside the workspace.");
    }

    /**
     * Visitors are never run: every accept overload refuses before visiting, so walking a stub as
     * a tree fails at its root.
     */
    public void accept(IResourceProxyVisitor resourceProxyVisitor, int i) {
        throw refused();
    }

    public void accept(IResourceProxyVisitor resourceProxyVisitor, int i, int i2) {
        throw refused();
    }

    public void accept(IResourceVisitor resourceVisitor) {
        throw refused();
    }

    public void accept(IResourceVisitor resourceVisitor, int i, boolean b) {
        throw refused();
    }

    public void accept(IResourceVisitor resourceVisitor, int i, int i2) {
        throw refused();
    }

    public void clearHistory(IProgressMonitor progressMonitor) {
        throw refused();
    }

    /**
     * Copying refuses in all four forms, to a path or to a project description.
     */
    public void copy(IPath path, boolean b, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void copy(IPath path, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void copy(IProjectDescription projectDescription, boolean b, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void copy(IProjectDescription projectDescription, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    /**
     * Markers can't be created, found, read or deleted on a stub, and findMaxProblemSeverity
     * refuses as well, so nothing marker-based works on it.
     */
    public IMarker createMarker(String s) {
        throw refused();
    }

    public IResourceProxy createProxy() {
        throw refused();
    }

    public void delete(boolean b, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void delete(int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void deleteMarkers(String s, boolean b, int i) {
        throw refused();
    }

    /**
     * Refuses instead of answering false; callers that test existence before isAccessible get the
     * exception.
     */
    public boolean exists() {
        throw refused();
    }

    public IMarker findMarker(long l) {
        throw refused();
    }

    public IMarker[] findMarkers(String s, boolean b, int i) {
        throw refused();
    }

    public int findMaxProblemSeverity(String s, boolean b, int i) {
        throw refused();
    }

    /**
     * The extension, full path, location and raw location are refused here and in both abstract
     * subclasses, so only a concrete subclass can supply them.
     */
    public String getFileExtension() {
        throw refused();
    }

    public IPath getFullPath() {
        throw refused();
    }

    /**
     * Time stamps and modification stamps can be neither read, set nor reverted.
     */
    public long getLocalTimeStamp() {
        throw refused();
    }

    public IPath getLocation() {
        throw refused();
    }

    public IMarker getMarker(long l) {
        throw refused();
    }

    public long getModificationStamp() {
        throw refused();
    }

    public IPathVariableManager getPathVariableManager() {
        throw refused();
    }

    /**
     * AbstractIContainerStub overrides the single-key getPersistentProperty to answer null, but
     * the map of all persistent properties is refused at every level.
     */
    public Map<QualifiedName, String> getPersistentProperties() throws CoreException {
        throw refused();
    }

    public String getPersistentProperty(QualifiedName qualifiedName) throws CoreException {
        throw refused();
    }

    public IPath getProjectRelativePath() {
        throw refused();
    }

    public IPath getRawLocation() {
        throw refused();
    }

    public URI getRawLocationURI() {
        throw refused();
    }

    public ResourceAttributes getResourceAttributes() {
        throw refused();
    }

    /**
     * Session properties can be neither read nor set.
     */
    public Map<QualifiedName, Object> getSessionProperties() {
        throw refused();
    }

    public Object getSessionProperty(QualifiedName qualifiedName) throws CoreException {
        throw refused();
    }

    /**
     * The stub belongs to no workspace, so asking for one throws.
     */
    public IWorkspace getWorkspace() {
        throw refused();
    }

    /**
     * Not accessible through the workspace (so the workbench's actions on selected resources skip it).
     */
    public boolean isAccessible() {
        // This and the container's getPersistentProperty are the only members of the stub
        // hierarchy that answer.
        return false;
    }

    /**
     * The derived, hidden, linked, local, phantom, read-only, synchronized and team-private flags
     * are all refused rather than defaulted, in getters and setters alike.
     */
    public boolean isDerived() {
        throw refused();
    }

    public boolean isDerived(int i) {
        throw refused();
    }

    public boolean isHidden() {
        throw refused();
    }

    public boolean isHidden(int i) {
        throw refused();
    }

    public boolean isLinked(int i) {
        throw refused();
    }

    public boolean isLocal(int i) {
        throw refused();
    }

    public boolean isPhantom() {
        throw refused();
    }

    public boolean isReadOnly() {
        throw refused();
    }

    public boolean isSynchronized(int i) {
        throw refused();
    }

    public boolean isTeamPrivateMember() {
        throw refused();
    }

    public boolean isTeamPrivateMember(int i) {
        throw refused();
    }

    /**
     * Moving refuses in every overload, AbstractIFileStub's included.
     */
    public void move(IPath path, boolean b, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void move(IPath path, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void move(IProjectDescription projectDescription, boolean b, boolean b2, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void move(IProjectDescription projectDescription, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    /**
     * Refreshing from the file system refuses, so a stub can't be brought in sync with the disk
     * through this API.
     */
    public void refreshLocal(int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void revertModificationStamp(long l) {
        throw refused();
    }

    public void setDerived(boolean b) {
        throw refused();
    }

    public void setDerived(boolean b, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void setHidden(boolean b) {
        throw refused();
    }

    public void setLocal(boolean b, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public long setLocalTimeStamp(long l) {
        throw refused();
    }

    public void setPersistentProperty(QualifiedName qualifiedName, String s) throws CoreException {
        throw refused();
    }

    public void setReadOnly(boolean b) {
        throw refused();
    }

    public void setResourceAttributes(ResourceAttributes resourceAttributes) {
        throw refused();
    }

    public void setSessionProperty(QualifiedName qualifiedName, Object object) throws CoreException {
        throw refused();
    }

    public void setTeamPrivateMember(boolean b) {
        throw refused();
    }

    public void touch(IProgressMonitor progressMonitor) {
        throw refused();
    }

    /**
     * As an ISchedulingRule the stub refuses both comparisons, so any code that compares it
     * against another rule gets the exception.
     */
    public boolean contains(ISchedulingRule schedulingRule) {
        throw refused();
    }

    public boolean isConflicting(ISchedulingRule schedulingRule) {
        throw refused();
    }
}
