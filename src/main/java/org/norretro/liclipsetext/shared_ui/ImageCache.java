package org.norretro.liclipsetext.shared_ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.FrameworkUtil;

/**
 * Caches the images loaded from this bundle (the key is the path in the bundle, i.e.: icons/file.gif).
 */
public class ImageCache {

    private final Map<String, Image> imageHash = new HashMap<>();

    public synchronized Image get(String key) {
        Image image = imageHash.get(key);
        if (image == null) {
            ImageDescriptor desc = ImageDescriptor.createFromURL(
                    FileLocator.find(FrameworkUtil.getBundle(ImageCache.class), new Path(key), null));
            image = desc.createImage();
            imageHash.put(key, image);
        }
        return image;
    }
}
