/*
 * Base for files outside the workspace: every IFile member here throws the exception from
 * refused(), reading the contents and the charset included, so a subclass decides which of them it
 * answers.
 */
package org.norretro.liclipsetext.shared_core.resource_stubs;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileState;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.content.IContentDescription;

/**
 * A file that is not in the workspace: the members its subclasses do not give refuse.
 */
public abstract class AbstractIFileStub extends AbstractIResourceStub implements IFile {

    /**
     * Appending, creating, linking, deleting, moving and setting contents all refuse, so a stub
     * file can't be changed through the IFile API.
     */
    public void appendContents(InputStream inputStream, boolean b, boolean b2, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void appendContents(InputStream inputStream, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void create(InputStream inputStream, boolean b, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void create(InputStream inputStream, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void createLink(IPath path, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void createLink(URI uRI, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void delete(boolean b, boolean b2, IProgressMonitor progressMonitor) {
        throw refused();
    }

    /**
     * FileUtils.getDocFromResource calls getContents(true) and getCharset(); while either refuses,
     * it catches the exception, logs it and returns null instead of a document.
     */
    public String getCharset() {
        throw refused();
    }

    public String getCharset(boolean b) {
        throw refused();
    }

    public String getCharsetFor(Reader reader) {
        throw refused();
    }

    /**
     * Refused even though declared to throw CoreException, so callers that catch only
     * CoreException don't catch it.
     */
    public IContentDescription getContentDescription() throws CoreException {
        throw refused();
    }

    /**
     * Both overloads refuse; the boolean one is the variant getDocFromResource uses.
     */
    public InputStream getContents() {
        throw refused();
    }

    public InputStream getContents(boolean b) {
        throw refused();
    }

    /**
     * The int encoding is refused along with the charset methods, so no encoding is known for a
     * stub file.
     */
    public int getEncoding() {
        throw refused();
    }

    /**
     * There's no local history.
     */
    public IFileState[] getHistory(IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void move(IPath path, boolean b, boolean b2, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void setCharset(String s) {
        throw refused();
    }

    public void setCharset(String s, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void setContents(InputStream inputStream, boolean b, boolean b2, IProgressMonitor progressMonitor) {
        throw refused();
    }

    /**
     * Every setContents overload refuses, whether given a stream or a file state.
     */
    public void setContents(IFileState fileState, boolean b, boolean b2, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void setContents(InputStream inputStream, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }

    public void setContents(IFileState fileState, int i, IProgressMonitor progressMonitor) {
        throw refused();
    }
}
