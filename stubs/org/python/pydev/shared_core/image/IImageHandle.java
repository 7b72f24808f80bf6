// Small stand-in for the outside shared_core library: only what this plug-in calls.
package org.python.pydev.shared_core.image;

/**
 * An image of the image cache (made into an SWT image by shared_ui.ImageCache.asImage).
 */
public interface IImageHandle {
}
