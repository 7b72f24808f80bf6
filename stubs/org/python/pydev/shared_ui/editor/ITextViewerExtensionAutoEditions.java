// Small stand-in for the outside library that declares this interface (no registry serves it).
package org.python.pydev.shared_ui.editor;

/**
 * A text viewer whose auto edit strategies can be turned off (e.g. while in linked mode).
 */
public interface ITextViewerExtensionAutoEditions {

    void setAutoEditionsEnabled(boolean enabled);
}
