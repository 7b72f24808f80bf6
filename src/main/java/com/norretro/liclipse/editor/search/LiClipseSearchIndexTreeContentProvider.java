/*
 * Rebuilds the whole tree from the search result on every call and keeps no state between calls;
 * the viewer passed to the constructor is not kept. For each file it works out the chain of
 * ancestors for the page's grouping mode. Nodes are shared through a map keyed by resource, so
 * files under the same project or folder hang under a single node. The file's matches become the
 * children of its own node.
 */
package com.norretro.liclipse.editor.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.python.pydev.shared_core.structure.TreeNode;
import org.python.pydev.shared_ui.search.AbstractSearchIndexResultPage;
import org.python.pydev.shared_ui.tree.TreeNodeContentProvider;

/**
 * The result tree, built from the search result each time the viewer asks: the matches (leaves)
 * under their file, the files under their project (page grouping 1), under their folders up to
 * their project (2) or at the top (4).
 */
public class LiClipseSearchIndexTreeContentProvider extends TreeNodeContentProvider {

    private final AbstractSearchIndexResultPage page;

    public LiClipseSearchIndexTreeContentProvider(AbstractSearchIndexResultPage page, TreeViewer viewer) {
        this.page = page;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        List<Object> roots = new ArrayList<>();
        if (!(inputElement instanceof AbstractTextSearchResult)) {
            return roots.toArray();
        }
        AbstractTextSearchResult result = (AbstractTextSearchResult) inputElement;
        // Any value other than 1 or 2 (such as 4) leaves the path holding only the file, so every
        // file node becomes a root.
        int groupWith = page.getGroupWith();
        // Keyed by resource, so an ancestor met again for a later file is reused instead of
        // duplicated.
        Map<Object, TreeNode<Object>> nodes = new HashMap<>();
        for (Object element : result.getElements()) {
            // Every element of the result must be an IFile; any other type makes this cast throw.
            IFile file = (IFile) element;
            LinkedList<Object> path = new LinkedList<>();
            if (groupWith == 1) {
                path.add(file.getProject());
            } else if (groupWith == 2) {
                // Walks upward, prepending each container, and stops once the project is added, so
                // the workspace root never appears. For p/a/b/f.txt the path becomes [p, a, b,
                // f.txt].
                for (IContainer c = file.getParent(); c != null; c = c.getParent()) {
                    path.addFirst(c);
                    if (c instanceof IProject) {
                        break;
                    }
                }
            }
            path.add(file);
            TreeNode<Object> parent = null;
            for (Object data : path) {
                TreeNode<Object> node = nodes.get(data);
                if (node == null) {
                    node = new TreeNode<>(parent, data);
                    nodes.put(data, node);
                    // Only the first element of a path has no parent, so only it can become a
                    // root.
                    if (parent == null) {
                        roots.add(node);
                    }
                }
                // After the loop, parent is always the file's node, because the path always ends
                // with the file.
                parent = node;
            }
            parent.children.addAll(Arrays.asList(result.getMatches(file)));
        }
        return roots.toArray();
    }
}
