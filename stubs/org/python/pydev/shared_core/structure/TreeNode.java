// Small stand-in for the outside shared_core library: only what this plug-in calls.
package org.python.pydev.shared_core.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A node of a tree holding some data; it adds itself to the children of its parent. Nodes are
 * equal when their data is equal (so a rebuilt tree keeps the expanded state of a viewer).
 */
public class TreeNode<T> implements IAdaptable {

    public final TreeNode<?> parent;
    public T data;
    public final List<Object> children = new ArrayList<>();

    public TreeNode(TreeNode<?> parent, T data) {
        this.parent = parent;
        this.data = data;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /**
     * @return the data when it is of the asked type.
     */
    @Override
    public <A> A getAdapter(Class<A> adapter) {
        return adapter.isInstance(data) ? adapter.cast(data) : null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TreeNode && Objects.equals(data, ((TreeNode<?>) obj).data);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(data);
    }
}
