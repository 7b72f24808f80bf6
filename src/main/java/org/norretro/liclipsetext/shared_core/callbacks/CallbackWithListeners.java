package org.norretro.liclipsetext.shared_core.callbacks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.norretro.liclipsetext.shared_core.log.Log;

/**
 * Tells each registered listener of the object given to call (a listener that fails is logged and
 * the others are still told).
 */
public class CallbackWithListeners<X> {

    private final List<ICallbackListener<X>> listeners = new CopyOnWriteArrayList<>();

    public void call(X obj) {
        for (ICallbackListener<X> listener : listeners) {
            try {
                listener.call(obj);
            } catch (Throwable e) {
                Log.log(e);
            }
        }
    }

    public void registerListener(ICallbackListener<X> listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ICallbackListener<X> listener) {
        listeners.remove(listener);
    }
}
