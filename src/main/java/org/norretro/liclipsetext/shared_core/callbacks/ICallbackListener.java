/*
 * Listener told each object passed to CallbackWithListeners.call.
 */
package org.norretro.liclipsetext.shared_core.callbacks;

public interface ICallbackListener<X> {

    Object call(X obj);
}
