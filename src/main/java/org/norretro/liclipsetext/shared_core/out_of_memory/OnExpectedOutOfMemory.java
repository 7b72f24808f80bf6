package org.norretro.liclipsetext.shared_core.out_of_memory;

import org.norretro.liclipsetext.shared_core.callbacks.ICallback;

public class OnExpectedOutOfMemory {

    /**
     * Called when memory keeps running out: asks the VM to free what it can.
     */
    public static final ICallback<Object, Object> clearCacheOnOutOfMemory = new ICallback<Object, Object>() {

        @Override
        public Object call(Object arg) {
            System.gc();
            return null;
        }
    };
}
