/*
 * Supplies the search results page for searches that can include files outside the workspace. It
 * plugs this package's own pieces into the shared index search page: a path filter, a tree content
 * provider, a label provider and group-by actions for projects, folders and files. When a match or
 * a selected node refers to a SearchesIFile, the page opens that file from its filesystem path and
 * selects the matched range. Other elements go back to the base page. The label provider unwraps
 * tree nodes of both tree types before choosing an icon, so external folders get a folder image.
 */
package com.norretro.liclipse.editor.search;

import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.ITextEditor;
import org.python.pydev.shared_core.image.IImageCache;
import org.python.pydev.shared_core.image.IImageHandle;
import org.python.pydev.shared_core.structure.TreeNode;
import org.norretro.liclipsetext.shared_ui.EditorUtils;
import org.python.pydev.shared_ui.ImageCache;
import org.python.pydev.shared_ui.SharedUiPlugin;
import org.python.pydev.shared_ui.search.AbstractSearchIndexResultPage;
import org.python.pydev.shared_ui.search.AbstractSearchResultsViewerFilter;
import org.python.pydev.shared_ui.search.GroupByAction;
import org.python.pydev.shared_ui.search.SearchIndexLabelProvider;
import org.python.pydev.shared_ui.tree.TreeNodeContentProvider;

public class LiClipseSearchResultPage extends AbstractSearchIndexResultPage {

    public LiClipseSearchResultPage() {
        super();
        // The actions are stored in the base page's fGroupByActions array, so the base class
        // decides how they are shown and how they regroup the tree; each passes its group value
        // and this page to the base action.
        IImageCache imageCache = SharedUiPlugin.getImageCache();
        // 1 = projects, 2 = folders, 4 = files
        this.fGroupByActions = new GroupByAction[]{
                new GroupByAction(this, 1,
                        ImageCache.asImageDescriptor(imageCache.getDescriptor("icons/project.png")),
                        "Group: Projects"),
                new GroupByAction(this, 2,
                        ImageCache.asImageDescriptor(imageCache.getDescriptor("icons/folder.gif")),
                        "Group: Folders"),
                new GroupByAction(this, 4,
                        ImageCache.asImageDescriptor(imageCache.getDescriptor("icons/file.gif")),
                        "Group: Files"),};
    }

    @Override
    protected AbstractSearchResultsViewerFilter createFilterFilter(String text, boolean wholeWord) {
        // A new filter is built for each filter text and whole-word setting; it matches on the
        // file path of each line element, not on the line text.
        return new LiClipseSearchResultsViewerFilter(text, wholeWord);
    }

    @Override
    protected TreeNodeContentProvider createTreeContentProvider(TreeViewer viewer) {
        // The content provider gets this page as well as the viewer it fills.
        return new LiClipseSearchIndexTreeContentProvider(this, viewer);
    }

    @Override
    protected SearchIndexLabelProvider createSearchIndexLabelProvider() {
        return new SearchIndexLabelProvider(this) {

            @Override
            public Image getImage(Object element) {
                // Elements can arrive wrapped in either of two TreeNode types; both are unwrapped
                // in turn so the checks below see the payload.
                if (element instanceof TreeNode) {
                    TreeNode t = (TreeNode) element;
                    element = t.data;
                }
                if (element instanceof org.norretro.liclipsetext.shared_core.structure.TreeNode) {
                    org.norretro.liclipsetext.shared_core.structure.TreeNode t = (org.norretro.liclipsetext.shared_core.structure.TreeNode) element;
                    element = t.data;
                }
                // An external container that is not a project is replaced by the folder image
                // handle, which the next check turns into an Image; projects keep their object and
                // fall through to the base provider.
                if (element instanceof SearchesIContainer) {
                    if (!(element instanceof SearchesIProject)) {
                        element = SharedUiPlugin.getImageCache().get("icons/folder.gif");
                    }
                }

                if (element instanceof IImageHandle) {
                    // handle the image if we got one
                    IImageHandle iImageHandle = (IImageHandle) element;
                    return ImageCache.asImage(iImageHandle);
                }
                // Anything that is not an image handle, including an unwrapped payload, gets its
                // image from the base label provider.
                return super.getImage(element);
            }
        };
    }

    @Override
    protected String getFilterText() {
        // The ampersand marks the mnemonic character of the label.
        return "F&ilter paths";
    }

    @Override
    protected void showMatch(Match match, int offset, int length, boolean activate) throws PartInitException {
        // The element is cast to IFile before the check. Only SearchesIFile instances, which wrap
        // filesystem paths, take the external open path; workspace files use the base
        // implementation.
        IFile file = (IFile) match.getElement();
        if (file instanceof SearchesIFile) {
            SearchesIFile searchesIFile = (SearchesIFile) file;
            openSearchesFile(offset, length, searchesIFile, activate);
        } else {
            super.showMatch(match, offset, length, activate);
        }
    }

    /**
     * Opens the file by its NIO path and selects the range only when the editor is a text editor
     * and the offset is not negative. For example, offset 120 and length 5 select characters 120
     * to 124, while handleOpen passes -1 to open without a selection.
     */
    protected void openSearchesFile(int offset, int length, SearchesIFile searchesIFile, boolean activate) {
        Path nioPath = searchesIFile.getNioPath();

        IEditorPart editor = EditorUtils.openFile(nioPath.toFile(), activate);
        if (editor instanceof ITextEditor && offset >= 0) {
            ITextEditor iTextEditor = (ITextEditor) editor;
            iTextEditor.selectAndReveal(offset, length);
        }
    }

    @Override
    protected void handleOpen(OpenEvent event) {
        // An element with no displayed matches that adapts to an external file is opened at its
        // start with nothing selected. Every other case goes to the base page.
        Object firstElement = ((IStructuredSelection) event.getSelection()).getFirstElement();
        if (getDisplayedMatchCount(firstElement) == 0) {
            if (firstElement instanceof IAdaptable) {
                IAdaptable iAdaptable = (IAdaptable) firstElement;
                IFile f = iAdaptable.getAdapter(IFile.class);
                if (f instanceof SearchesIFile) {
                    openSearchesFile(-1, -1, (SearchesIFile) f, true);
                    return;
                }
            }
        }
        super.handleOpen(event);
    }

    /**
     * Help text for the filter field; the examples use the same slash-separated,
     * leading-slash-free form that the filter builds from each file path.
     */
    protected String getFilterHelp() {
        return "Filters applied to path names (i.e.: proj/pack/file.ext)\n" +
                "comma-separated\n" +
                "* = any string\n" +
                "? = any char\n" +
                "!x = negates x\n" + "\n" +
                "I.e.: proj/pack*, !*test*.py";
    }
}
