package org.norretro.liclipsetext.editor.common.partitioning;

import org.eclipse.swt.graphics.Color;
import org.norretro.liclipsetext.editor.common.partitioning.tokens.ContentTypeToken;
import org.norretro.liclipsetext.editor.languages.LiClipseLanguage;
import org.norretro.liclipsetext.shared_core.callbacks.ICallbackListener;

/**
 * Gives the colours of the framework's editors and keeps the registered tokens' attributes current.
 */
public interface IColorCache {

    /**
     * The listener is told the name of the colour reloaded ("" when all may have changed).
     */
    void registerOnReloadColorsListener(ICallbackListener<String> listener);

    void unregisterOnReloadColorsListener(ICallbackListener<String> listener);

    void reloadProperty(String name);

    /**
     * @return the colour stored under the given preference key.
     */
    Color getColor(String key);

    /**
     * Sets the token's attribute for its content type in the language and keeps it updated.
     */
    void registerContentTypeToken(ContentTypeToken token, LiClipseLanguage language);
}
