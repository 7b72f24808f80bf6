package org.norretro.liclipsetext.shared_core.structure;

/**
 * A node of a tree holding some data.
 */
public class TreeNode<T> {

    public T data;
}
