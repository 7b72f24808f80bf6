package org.norretro.liclipsetext.editor.handlers.extensions;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IEditorInput;

/**
 * Contributed to the error_collector extension point: gives the errors of a document, each as the
 * attributes of a problem marker (message, severity, lineNumber, transient).
 */
public interface ILiClipseErrorCollector {

    List<Map<String, Object>> collectErrors(IEditorInput iEditorInput, File editorFile, String docContents);
}
