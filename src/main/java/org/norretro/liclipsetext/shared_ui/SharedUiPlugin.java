package org.norretro.liclipsetext.shared_ui;

/**
 * Gives access to the shared image cache (images are loaded from this bundle).
 */
public class SharedUiPlugin {

    private static ImageCache imageCache;

    public static synchronized ImageCache getImageCache() {
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        return imageCache;
    }
}
