// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.tree;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.python.pydev.shared_core.structure.TreeNode;

/**
 * Content of a tree of TreeNodes (the input is the root node); elements that are not TreeNodes
 * are leaves.
 */
public class TreeNodeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof TreeNode) {
            return ((TreeNode<?>) parentElement).children.toArray();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof TreeNode) {
            return ((TreeNode<?>) element).parent;
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return getChildren(element).length > 0;
    }
}
