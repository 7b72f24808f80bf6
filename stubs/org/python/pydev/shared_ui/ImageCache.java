// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.python.pydev.shared_core.image.IImageCache;
import org.python.pydev.shared_core.image.IImageHandle;

/**
 * Images of this bundle by their path in it; the SWT images are kept in the editor framework's
 * image cache.
 */
public class ImageCache implements IImageCache {

    private static final class Handle implements IImageHandle {

        private final String key;

        private Handle(String key) {
            this.key = key;
        }
    }

    @Override
    public IImageHandle get(String key) {
        return new Handle(key);
    }

    @Override
    public IImageHandle getDescriptor(String key) {
        return new Handle(key);
    }

    public static Image asImage(IImageHandle handle) {
        return org.norretro.liclipsetext.shared_ui.SharedUiPlugin.getImageCache().get(((Handle) handle).key);
    }

    public static ImageDescriptor asImageDescriptor(IImageHandle handle) {
        return ImageDescriptor.createFromImage(asImage(handle));
    }
}
