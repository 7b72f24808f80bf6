// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.python.pydev.shared_core.structure.TreeNode;

/**
 * Labels of the result tree: resources by name (files with their number of matches, and their
 * full path when grouped by files only), other elements (the matches) as they tell themselves.
 */
public class SearchIndexLabelProvider extends LabelProvider {

    private final AbstractSearchIndexResultPage page;

    public SearchIndexLabelProvider(AbstractSearchIndexResultPage page) {
        this.page = page;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof TreeNode) {
            element = ((TreeNode<?>) element).data;
        }
        if (element instanceof IFile) {
            IFile file = (IFile) element;
            String name = page.getGroupWith() == 4 ? file.getFullPath().toString() : file.getName();
            return name + " (" + page.getDisplayedMatchCount(file) + ")";
        }
        if (element instanceof IResource) {
            return ((IResource) element).getName();
        }
        return String.valueOf(element);
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof TreeNode) {
            element = ((TreeNode<?>) element).data;
        }
        ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
        if (element instanceof IProject) {
            return images.getImage(IDE.SharedImages.IMG_OBJ_PROJECT);
        }
        if (element instanceof IContainer) {
            return images.getImage(ISharedImages.IMG_OBJ_FOLDER);
        }
        if (element instanceof IFile) {
            return images.getImage(ISharedImages.IMG_OBJ_FILE);
        }
        return null;
    }
}
