package org.norretro.liclipsetext.shared_core.model;

/**
 * A node of an editor's model.
 */
public interface ISimpleNode {
}
