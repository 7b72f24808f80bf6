package org.norretro.liclipsetext.shared_core.model;

/**
 * Told by an editor when its model or its errors change.
 */
public interface IModelListener {

    void modelChanged(ISimpleNode root);

    void errorChanged(ErrorDescription errorDesc);
}
