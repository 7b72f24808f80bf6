// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui;

import org.python.pydev.shared_core.image.IImageCache;

public class SharedUiPlugin {

    private static final IImageCache imageCache = new ImageCache();

    public static IImageCache getImageCache() {
        return imageCache;
    }
}
