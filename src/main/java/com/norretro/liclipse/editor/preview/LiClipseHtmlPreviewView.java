/*
 * Shows a live HTML preview of the active LiClipse editor in an SWT Browser. The view tracks one
 * current editor through workbench part events and listens to its model, and each model or error
 * change triggers refresh. On the UI thread, refresh snapshots the text, file and language into an
 * UpdateInfo and hands it to a single UpdateJob. That job is delayed 500 ms so bursts of edits
 * collapse into one render. The job builds the HTML in the background (raw HTML as is, Markdown
 * and reStructuredText through an external pandoc process), then posts it to the browser, which
 * restores the file's saved scroll position once the page loads.
 */
package com.norretro.liclipse.editor.preview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Map;

import org.norretro.liclipsetext.editor.common.LiClipseEditor;
import org.norretro.liclipsetext.editor.languages.LiClipseLanguage;
import org.norretro.liclipsetext.shared_core.cache.LRUMap;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.model.ErrorDescription;
import org.norretro.liclipsetext.shared_core.model.IModelListener;
import org.norretro.liclipsetext.shared_core.model.ISimpleNode;
import org.norretro.liclipsetext.shared_core.process.ProcessUtils;
import org.norretro.liclipsetext.shared_core.string.FastStringBuffer;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.norretro.liclipsetext.shared_core.structure.Tuple;
import org.norretro.liclipsetext.shared_ui.utils.RunInUiThread;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class LiClipseHtmlPreviewView extends ViewPart implements IPartListener, IModelListener {

    /**
     * Set once by dispose, and checked by createPartControl, refresh and setBrowserHtml so no work
     * touches a torn-down view.
     */
    private boolean disposed = false;

    public LiClipseHtmlPreviewView() {
    }

    /**
     * Holder for an optional pandoc path; toHtmlPandoc ignores it when null or when the file does
     * not exist.
     */
    public static class PreviewPreferences {
        public String pandocLocation;
    }

    /**
     * Static, so it is shared by every view and read from the job thread; while it is null, pandoc
     * is looked up on the PATH.
     */
    private static PreviewPreferences previewPreferences;

    private Browser browser;

    @Override
    public void createPartControl(Composite parent) {
        Assert.isTrue(!disposed);
        this.browser = new Browser(parent, 2);
        getSite().getPage().addPartListener(this);
        // Listening starts first, then the editor that is already active is treated as just
        // activated, so the preview fills at once instead of waiting for the next activation.
        partActivated(getSite().getPage().getActiveEditor());
    }

    @Override
    public void dispose() {
        // The flag makes teardown run once, while super.dispose still runs on every call.
        if (!disposed) {
            disposed = true;
            getSite().getPage().removePartListener(this);
            if (currentEditor != null) {
                currentEditor.removeModelListener(this);
            }
            currentEditor = null;
        }
        super.dispose();
    }

    /**
     * The editor whose changes drive the preview, or null when the last activated editor is not a
     * LiClipseEditor; this view is its model listener exactly while it is current.
     */
    private LiClipseEditor currentEditor;

    /**
     * Moves the model listener from the old editor to the new one, then refreshes. The identity
     * check prevents adding the listener twice and a needless render when the same editor is
     * reported again, as partBroughtToTop does.
     */
    private void setCurrentEditor(LiClipseEditor part) {
        if (currentEditor == part) {
            return;
        }
        if (currentEditor != null) {
            currentEditor.removeModelListener(this);
        }
        currentEditor = part;
        if (part != null) {
            part.addModelListener(this);
        }
        refresh();
    }

    @Override
    public void modelChanged(ISimpleNode ast) {
        refresh();
    }

    /**
     * The editor and document are read on the UI thread, and the captured UpdateInfo lets the
     * background job render without touching the editor.
     */
    private void refresh() {
        RunInUiThread.async(new Runnable() {

            @Override
            public void run() {
                // The view may be disposed between posting this runnable and running it.
                if (LiClipseHtmlPreviewView.this.disposed) {
                    return;
                }

                LiClipseEditor editor = currentEditor;
                if (editor != null && !editor.isDisposed()) {
                    IDocument document = editor.getDocument();
                    String documentContents = document.get();

                    String fileExtension = null;
                    File editorFile = editor.getEditorFile();
                    // Editors with no backing file, or files with no extension, produce no update,
                    // so the browser keeps the last rendered page.
                    if (editorFile != null) {
                        fileExtension = StringUtils.getFileExtension(editorFile.getName());
                        if (fileExtension != null) {
                            UpdateInfo updateInfo = new UpdateInfo(documentContents, fileExtension, editorFile,
                                    editor.getLanguage());
                            update(updateInfo);
                        }
                    }
                }

            }
        }, true);
    }

    /**
     * Snapshot of one render request, so the background job never reads the live editor.
     */
    static class UpdateInfo {
        public final String documentContents;
        public final String fileExtension;
        public final File editorFile;
        public final LiClipseLanguage language;

        public UpdateInfo(String documentContents, String fileExtension, File editorFile, LiClipseLanguage language) {
            this.documentContents = documentContents;
            this.fileExtension = fileExtension;
            this.editorFile = editorFile;
            this.language = language;
        }

        /**
         * Picks the converter by lower-cased language name. HTML names use the text verbatim, any
         * name containing markdown goes through pandoc as markdown, and restructured text or any
         * name containing rst goes through pandoc as rst. Other languages give an empty string,
         * which still reaches the browser.
         */
        public String toHtml() {
            if (this.language == null || this.language.name == null) {
                return "";
            }
            String name = this.language.name.toLowerCase();
            String html = "";
            if ("text.html.basic".equals(name) || "html".equals(name)) {
                html = documentContents;
            }

            if (name.contains("markdown")) {
                html = toHtmlPandoc("markdown");
            }

            if ("restructured text".equals(name) || name.contains("rst")) {
                html = toHtmlPandoc("rst");
            }

            // Fragments are wrapped in a fixed order: body, then html, then an empty head inserted
            // right after <html>, so the base tag below always finds a <head>. For example,
            // <p>x</p> becomes <html><head></head><body><p>x</p></body></html>.
            if (html.length() > 0) {
                if (!html.contains("<body>")) {
                    html = "<body>" + html + "</body>";
                }
                if (!html.contains("<html>")) {
                    html = "<html>" + html + "</html>";
                }
                if (!html.contains("<head>")) {
                    FastStringBuffer buf = new FastStringBuffer(html, 16);
                    int index = buf.indexOf("<html>");
                    html = buf.insert(index + "<html>".length(), "<head></head>").toString();
                }
                // The base href points at the file's folder, so relative links and images resolve
                // beside the source file; it is added only when the page has none.
                if (editorFile != null) {
                    URI uri = editorFile.getParentFile().toURI();
                    if (!html.contains("<base href=")) {
                        FastStringBuffer buf = new FastStringBuffer(html, 16);
                        int index = buf.indexOf("<head>");
                        html = buf.insert(index + "<head>".length(), "<base href=\"" + uri.toString() + "\"/>").toString();
                    }
                }
            }
            return html;
        }

        /**
         * Runs pandoc in the file's folder, or in the current directory when there is no file,
         * writes the document text to its input, and returns the two captured output strings
         * joined, second element first. Any exception is logged and turned into an HTML page
         * showing the command line, the message and the full stack trace, so the failure appears
         * inside the preview.
         */
        public String toHtmlPandoc(String fromFormat) {
            String pandoc = "pandoc"; //we will try to get it from the PATH
            if (previewPreferences != null) {
                if (previewPreferences.pandocLocation != null) {
                    if (new File(previewPreferences.pandocLocation).exists()) {
                        pandoc = previewPreferences.pandocLocation;
                    }
                }
            }
            // pandoc --from=markdown --to=html
            String[] cmdarray = new String[] { pandoc, "--from=" + fromFormat, "--to=html" };

            try {
                File workingDir = editorFile != null ? editorFile.getParentFile() : new File(".");
                Tuple<Process, String> result = ProcessUtils.run(cmdarray, null, workingDir,
                        new NullProgressMonitor());
                result.o1.getOutputStream().write(documentContents.getBytes());
                Tuple<String, String> output = ProcessUtils.getProcessOutput(result.o1, result.o2,
                        new NullProgressMonitor(), null);
                String html = output.o2 + output.o1;
                return html;

            } catch (Exception e) {
                Log.log(e);
                OutputStream out = new ByteArrayOutputStream();
                PrintStream printStream = new PrintStream(out);
                e.printStackTrace(printStream);

                String commandLine = ProcessUtils.getArgumentsAsStr(cmdarray, new String[] {});
                return "<h3>Error generating preview</h3>"
                        + "It was not possible to create the requested HTML output using pandoc "
                        + "with the command line:<br/>\n" + "<br/>"
                        + "<div style=\"font-family: Andale Mono, Lucida Console, Monaco, fixed, monospace; color: #000000; "
                        + "background-color: #eee; font-size: 12px; border: 1px dashed #999999; line-height: 14px;\"><code style=\"color:#000000;word-wrap:normal;\">\n<br/>\n"
                        + commandLine
                        + "<br/>\n<br/>\n\n\n</code></div><br/>"
                        + "<strong>Note</strong>: pandoc must be available in your <strong>PATH</strong>. "
                        + "If you still haven't installed it, please install it from <a href=\"https://github.com/jgm/pandoc/releases/latest\">https://github.com/jgm/pandoc/releases/latest</a>, "
                        + "make sure it's available in your <strong>PATH</strong> and <strong>restart LiClipse</strong>. " + "<br/>\n"
                        + "<br/>\nThe received error was: "
                        + "<br/>\n"
                        + "<br/>\n"
                        + "<div style=\"font-family: Andale Mono, Lucida Console, Monaco, fixed, monospace; color: #000000; background-color: #eee; font-size: 12px; border: 1px dashed #999999; line-height: 14px;\"><code style=\"color:#000000;word-wrap:normal;\"><br/>\n"
                        + e.getMessage() + "<br/>\n" + "<br/>\n</code></div><br/>\n" + "<br/>\n" + "<strong>Full stack trace:</strong><br/>\n"
                        + "<br/>\n"
                        + "<pre style=\"font-family: Andale Mono, Lucida Console, Monaco, fixed, monospace; color: #000000; background-color: #eee; font-size: 12px; border: 1px dashed #999999; line-height: 14px; padding: 5px; overflow: auto; width: 100%\"><code style=\"color:#000000;word-wrap:normal;\">\n"
                        + out.toString() + "</code></pre><br/>\n" + "<br/>\n";
            }
        }
    }

    /**
     * One reusable job holding only the newest pending request; setInfo overwrites a request that
     * has not been taken yet, so only the latest snapshot is rendered.
     */
    static class UpdateJob extends Job {

        private final Object lockUpdateInfo = new Object();
        private final Object lockUpdateHtml = new Object();
        private UpdateInfo updateInfo;

        private String html;
        /**
         * Held weakly so a scheduled job does not keep a closed view alive; the UI runnable does
         * nothing once the view is gone.
         */
        WeakReference<LiClipseHtmlPreviewView> liClipseHtmlPreviewView;

        public UpdateJob(String name, LiClipseHtmlPreviewView liClipseHtmlPreviewView) {
            super(name);
            this.liClipseHtmlPreviewView = new WeakReference<LiClipseHtmlPreviewView>(liClipseHtmlPreviewView);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            UpdateInfo updateInfo;
            // The request is taken and cleared under the lock, so a run that finds nothing new
            // returns at once.
            synchronized (lockUpdateInfo) {
                updateInfo = this.updateInfo;
                this.updateInfo = null;
            }
            if (updateInfo == null) {
                return Status.OK_STATUS;
            }

            // Conversion, including any pandoc process, runs on the job thread; only the browser
            // update is posted to the UI thread.
            String html = updateInfo.toHtml();
            setHtml(html);

            final UpdateInfo info = updateInfo;
            RunInUiThread.async(new Runnable() {

                @Override
                public void run() {
                    LiClipseHtmlPreviewView previewView = liClipseHtmlPreviewView.get();
                    if (previewView != null) {
                        // getHtml is read at UI time, not the local string, so if a later run has
                        // already stored newer output, that newer page is shown.
                        previewView.setBrowserHtml(info, getHtml());
                    }
                }
            });

            return Status.OK_STATUS;
        }

        /**
         * The job thread writes html and the UI thread reads it, so it has its own lock, separate
         * from the request lock.
         */
        private void setHtml(String html) {
            synchronized (lockUpdateHtml) {
                this.html = html;
            }
        }

        public String getHtml() {
            synchronized (lockUpdateHtml) {
                return this.html;
            }
        }

        public void setInfo(UpdateInfo updateInfo) {
            synchronized (lockUpdateInfo) {
                this.updateInfo = updateInfo;
            }
        }

    }

    /**
     * One job per view, reused by update for every render.
     */
    private UpdateJob updateJob = new UpdateJob("Update preview", this);

    protected void update(UpdateInfo updateInfo) {
        // The info is stored before cancel and reschedule, so whichever run finally starts picks
        // up the newest snapshot. With keystrokes 200 ms apart, each call pushes the start another
        // 500 ms out.
        updateJob.setInfo(updateInfo);
        updateJob.cancel();
        updateJob.schedule(500); // If the user keeps on editing before this time, the Job is canceled and will only be executed later.
    }

    /**
     * Scroll offsets per previewed file, in an LRUMap created with capacity 5, so switching
     * editors returns each preview to its earlier position.
     */
    private Map<File, Object> fileToVerticalBarSelection = new LRUMap<File, Object>(5);
    /**
     * The file whose page is in the browser now, so its offset can be saved before the next
     * setText replaces it; null until the first render.
     */
    private File lastFile;

    protected void setBrowserHtml(UpdateInfo info, String html) {
        if (html == null || disposed || browser.isDisposed()) {
            return;
        }
        try {
            // Saves the outgoing page's scroll offset under lastFile before the page is replaced;
            // if evaluate throws SWTException, nothing is saved.
            Object selection = this.browser.evaluate("return document.body.scrollTop");
            if (selection != null) {
                this.fileToVerticalBarSelection.put(lastFile, selection);
            }
        } catch (SWTException e) {
            // scroll position not available: ignore
        }

        this.browser.setText(html);

        lastFile = info.editorFile;
        final File editorFile = info.editorFile;
        // The saved position is restored once the new page has loaded (setText loads it later).
        final Runnable restore = new Runnable() {

            @Override
            public void run() {
                if (browser.isDisposed()) {
                    return;
                }
                Object selection = fileToVerticalBarSelection.get(editorFile);
                if (selection != null) {
                    // Browser evaluate returns JavaScript numbers as Double, and a Float is
                    // handled too, so the value is narrowed to an int first. For example, 240.0
                    // becomes window.scrollTo(0,240);.
                    if (selection instanceof Double) {
                        Double doubleSelection = (Double) selection;
                        selection = doubleSelection.intValue();
                    }
                    if (selection instanceof Float) {
                        Float floatSelection = (Float) selection;
                        selection = floatSelection.intValue();
                    }
                    if (selection instanceof Integer) {
                        Integer val = (Integer) selection;
                        String exec = String.format("window.scrollTo(0,%d);", val);
                        browser.execute(exec);
                    }
                }
            }
        };
        // The listener removes itself on the first completion, so each setText restores the scroll
        // once and listeners do not pile up across renders.
        browser.addProgressListener(new ProgressAdapter() {

            @Override
            public void completed(ProgressEvent event) {
                browser.removeProgressListener(this);
                restore.run();
            }
        });
    }

    @Override
    public void errorChanged(ErrorDescription errorDesc) {
        refresh();
    }

    @Override
    public void init(IViewSite site) throws PartInitException {
        super.init(site);
    }

    @Override
    public void setFocus() {
        this.browser.setFocus();
    }

    @Override
    public void partActivated(IWorkbenchPart part) {
        if (part instanceof IEditorPart) {
            if (part instanceof LiClipseEditor) {
                setCurrentEditor((LiClipseEditor) part);
            } else {
                setCurrentEditor(null);
            }
        }
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {
        partActivated(part);
    }

    @Override
    public void partClosed(IWorkbenchPart part) {
        // Closing the tracked editor detaches the listener; the follow-up refresh finds no editor,
        // so the browser keeps its last page.
        if (part == this.currentEditor) {
            setCurrentEditor(null);
        }
    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {
    }

    @Override
    public void partOpened(IWorkbenchPart part) {
        //ignore
    }

    /**
     * Runs the pandoc conversion outside the workbench: with no file and no language, pandoc runs
     * in the current directory and each call prints either its HTML or the error page.
     */
    public static void main(String[] args) {
        UpdateInfo updateInfo = new UpdateInfo("test\n------\n\n#check\n", "md", null, null);
        System.out.println(updateInfo.toHtmlPandoc("markdown"));
        System.out.println(updateInfo.toHtmlPandoc("rst"));
    }
}
