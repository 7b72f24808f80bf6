package org.norretro.liclipsetext.shared_core.structure;

import java.util.LinkedList;

import org.norretro.liclipsetext.shared_core.log.Log;

/**
 * A linked list that logs when it is accessed by index (slow in a linked list).
 */
public class LinkedListWarningOnSlowOperations<E> extends LinkedList<E> {

    private static final long serialVersionUID = 1L;

    @Override
    public E get(int index) {
        Log.logInfo("Slow operation: get(index) on a linked list.");
        return super.get(index);
    }
}
