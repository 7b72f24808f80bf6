// Small stand-in for the outside shared_core library: only what this plug-in calls.
package org.python.pydev.shared_core.image;

/**
 * Gives the images of the bundle by their path in it (i.e.: icons/file.gif).
 */
public interface IImageCache {

    IImageHandle get(String key);

    IImageHandle getDescriptor(String key);
}
