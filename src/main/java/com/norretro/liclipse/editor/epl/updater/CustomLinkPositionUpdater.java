package com.norretro.liclipse.editor.epl.updater;

import org.eclipse.jface.text.link.InclusivePositionUpdater;

/**
 * Updates the positions of the link regions: a change touching a region (also at its end) grows or
 * shrinks it instead of moving it.
 */
public class CustomLinkPositionUpdater extends InclusivePositionUpdater {

    public CustomLinkPositionUpdater(String category) {
        super(category);
    }
}
