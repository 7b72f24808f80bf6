/*
 * Drives the HTML preview view in a running workbench. It opens a markdown file, shows the preview
 * view and finds its Browser. It then waits up to 10 seconds at a time for the browser text to
 * show the rendered heading, then the contents of a newly opened HTML editor, then an edit made to
 * the reactivated markdown document. The view and all editors are closed at the end without
 * saving.
 */
package com.norretro.liclipse.editor.preview;

import static com.norretro.liclipse.editor.HostTestRunner.find;
import static com.norretro.liclipse.editor.HostTestRunner.waitUntil;

import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.norretro.liclipsetext.editor.common.LiClipseEditor;
import org.norretro.liclipsetext.editor.common.LiClipseEditorInHost;

public class LiClipseHtmlPreviewViewInHost {

    public void testPreviewFollowsEditor() throws Exception {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        LiClipseEditor md = (LiClipseEditor) IDE.openEditor(page,
                LiClipseEditorInHost.file("preview.md", "# Markdown heading\n"));
        LiClipseHtmlPreviewView view = (LiClipseHtmlPreviewView) page
                .showView("com.norretro.liclipse.editor.preview.LiClipseHtmlPreviewView");
        Browser browser = find(page.getWorkbenchWindow().getShell(), Browser.class, null);
        waitUntil("markdown shown", 10000, () -> browser.getText().contains("Markdown heading</h1>"));

        IDE.openEditor(page, LiClipseEditorInHost.file("preview.html", "<p>From html</p>"));
        waitUntil("html shown", 10000, () -> browser.getText().contains("<p>From html</p>"));

        // Activating the markdown editor again is what must switch the preview back before the
        // edit is checked.
        page.activate(md);
        md.getDocument().set("# Edited heading\n");
        waitUntil("edit shown", 10000, () -> browser.getText().contains("Edited heading</h1>"));
        page.hideView(view);
        page.closeAllEditors(false);
    }
}
