package org.norretro.liclipsetext.shared_core.structure;

import java.util.ArrayList;

/**
 * A list that takes no room for its elements until the first one is added.
 */
public class LowMemoryArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public LowMemoryArrayList() {
        super(0);
    }
}
