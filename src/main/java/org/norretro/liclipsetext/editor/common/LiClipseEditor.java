/*
 * Ties a text editor to a language picked by file name. doSetInput installs a partitioner built
 * from the language's rules and listens to the document; each edit reschedules a job that, off the
 * UI thread, replaces the file's problem markers and tells the model listeners. The viewer
 * configuration derives the same content types from the language and paints each partition with a
 * token whose attribute the colour cache keeps current. A colour reload queues a repaint, and
 * dispose undoes the listener, job and cache hooks.
 */
package org.norretro.liclipsetext.editor.common;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.norretro.liclipsetext.editor.LiClipseTextEditorPlugin;
import org.norretro.liclipsetext.editor.common.partitioning.tokens.ContentTypeToken;
import org.norretro.liclipsetext.editor.common.partitioning.tokens.ITextAttributeProviderToken;
import org.norretro.liclipsetext.editor.handlers.extensions.BaseLiClipseHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.ILiClipseErrorCollector;
import org.norretro.liclipsetext.editor.languages.LiClipseLanguage;
import org.norretro.liclipsetext.shared_core.callbacks.ICallbackListener;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.model.ErrorDescription;
import org.norretro.liclipsetext.shared_core.model.IModelListener;
import org.norretro.liclipsetext.shared_ui.utils.RunInUiThread;

/**
 * The editor of the languages of languages.yaml: partitions the document with the language's rules,
 * colours each content type from the colour cache (repainting when it reloads colours) and, after
 * edits, turns the errors of the language's error collectors into problem markers.
 */
public class LiClipseEditor extends BaseLiClipseEditor {

    /**
     * One name for both the document partitioner and the presentation reconciler; if they
     * differed, the reconciler would find no partitions to colour.
     */
    public static final String PARTITIONING = "__liclipse_partitioning";
    public static final String PROBLEM_MARKER = "com.norretro.liclipse.editor.problemmarker";
    public static final String ERROR_COLLECTOR_POINT = "com.norretro.liclipse.editor.error_collector";

    // Colours the files of no shipped language (opened with this editor by choice) by content type.
    private static final LiClipseLanguage NO_LANGUAGE = new LiClipseLanguage("");

    /**
     * Static, so it is loaded once and shared by every editor; failed contributions are left out
     * for good.
     */
    private static List<ILiClipseErrorCollector> errorCollectors;

    /**
     * Copy-on-write, so listeners can be added or removed in the UI thread while the job iterates
     * over them.
     */
    private final List<IModelListener> modelListeners = new CopyOnWriteArrayList<>();
    /**
     * Set in doSetInput from the file name; may be null, which every use checks.
     */
    private LiClipseLanguage language;
    private IDocument document;
    /**
     * Set first in dispose and read by the job and the queued repaint, so work that is already
     * under way stops touching the editor.
     */
    private boolean disposed;

    /**
     * One Job per editor, and a Job never runs concurrently with itself, so a burst of edits
     * reschedules this job instead of starting parallel runs.
     */
    private final Job collectErrorsJob = new Job("Collect errors") {

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            collectErrors();
            return Status.OK_STATUS;
        }
    };

    private final IDocumentListener documentListener = new IDocumentListener() {

        @Override
        public void documentAboutToBeChanged(DocumentEvent event) {
        }

        @Override
        public void documentChanged(DocumentEvent event) {
            // The 100 ms delay lets quick successive edits be handled by a single run.
            collectErrorsJob.schedule(100);
        }
    };

    // Repaints later in the UI thread (the cache tells its listeners before it updates the tokens).
    private final ICallbackListener<String> onReloadColors = name -> {
        RunInUiThread.async(() -> {
            ISourceViewer viewer = getSourceViewer();
            // The editor may have closed between the reload and this run, and there is no viewer
            // before createPartControl.
            if (!disposed && viewer != null) {
                viewer.invalidateTextPresentation();
            }
        });
        return null;
    };

    public LiClipseEditor() {
        // Set in the constructor, before the viewer exists; the configuration reads language only
        // when the viewer is configured.
        setSourceViewerConfiguration(new LiClipseSourceViewerConfiguration(getPreferenceStore()));
    }

    private class LiClipseSourceViewerConfiguration extends TextSourceViewerConfiguration {

        LiClipseSourceViewerConfiguration(IPreferenceStore store) {
            super(store);
        }

        @Override
        public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
            return PARTITIONING;
        }

        @Override
        public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
            // Must list the same types the partitioner was built with; both come from
            // getContentTypes.
            return getContentTypes(language);
        }

        @Override
        public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
            PresentationReconciler reconciler = new PresentationReconciler();
            reconciler.setDocumentPartitioning(PARTITIONING);
            for (String contentType : getContentTypes(language)) {
                // A scanner with no rules returns its default token for the whole partition, so
                // each content type is painted in one attribute.
                RuleBasedScanner scanner = new RuleBasedScanner();
                scanner.setDefaultReturnToken(createToken(contentType));
                DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner) {

                    @Override
                    protected TextAttribute getTokenTextAttribute(IToken token) {
                        // Uses the attribute the colour cache last stored on the token, so new
                        // colours show on repaint without new scanners.
                        if (token instanceof ITextAttributeProviderToken) {
                            return ((ITextAttributeProviderToken) token).getPreviouslySetTextAttribute();
                        }
                        return super.getTokenTextAttribute(token); // Token.UNDEFINED, asked first
                    }
                };
                reconciler.setDamager(dr, contentType);
                reconciler.setRepairer(dr, contentType);
            }
            return reconciler;
        }
    }

    /**
     * The token that paints the text of the given content type (the one place where tokens are made):
     * its attribute comes from the colour cache, which updates it when colours change.
     */
    protected IToken createToken(String contentType) {
        ContentTypeToken token = new ContentTypeToken(contentType);
        // A file with no language registers under NO_LANGUAGE, so the cache always gets a
        // language.
        LiClipseTextEditorPlugin.getDefault().getColorManager().registerContentTypeToken(token,
                language != null ? language : NO_LANGUAGE);
        return token;
    }

    static String[] getContentTypes(LiClipseLanguage language) {
        // A linked set keeps the default type first and drops repeats: rules for string, comment,
        // string give [default, string, comment].
        Set<String> contentTypes = new LinkedHashSet<>();
        contentTypes.add(IDocument.DEFAULT_CONTENT_TYPE);
        if (language != null) {
            for (LiClipseLanguage.PartitionRule rule : language.partitionRules) {
                contentTypes.add(rule.contentType);
            }
        }
        return contentTypes.toArray(new String[0]);
    }

    static FastPartitioner createPartitioner(LiClipseLanguage language) {
        List<IPredicateRule> rules = new ArrayList<>();
        if (language != null) {
            for (LiClipseLanguage.PartitionRule rule : language.partitionRules) {
                IToken token = new Token(rule.contentType);
                // An eol rule runs to the end of the line and has no end sequence; otherwise the
                // partition runs from start to end, possibly across lines. Rules are tried in list
                // order.
                rules.add(rule.eol ? new EndOfLineRule(rule.start, token) : new MultiLineRule(rule.start, rule.end, token));
            }
        }
        RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
        scanner.setPredicateRules(rules.toArray(new IPredicateRule[0]));
        return new FastPartitioner(scanner, getContentTypes(language));
    }

    @Override
    protected void doSetInput(IEditorInput input) throws CoreException {
        // Detaches from the previous document when the input changes, so its edits no longer
        // schedule this editor's job.
        if (document != null) {
            document.removeDocumentListener(documentListener);
        }
        super.doSetInput(input);
        // The field is updated even when null, so a later collectErrors or dispose never uses the
        // old document.
        IDocument doc = document = getDocument();
        if (doc == null) {
            return;
        }
        language = LiClipseTextEditorPlugin.getLanguagesManager().getLanguageFromFilename(input.getName());
        IDocumentExtension3 docExt = (IDocumentExtension3) doc;
        // A partitioner is only installed once per document, so a document already set up for this
        // partitioning (for example by another editor on it) keeps its existing partitioner.
        if (docExt.getDocumentPartitioner(PARTITIONING) == null) {
            FastPartitioner partitioner = createPartitioner(language);
            partitioner.connect(doc);
            docExt.setDocumentPartitioner(PARTITIONING, partitioner);
        }
        doc.addDocumentListener(documentListener);
        // Collects once right away, so markers are current as soon as the file opens.
        collectErrorsJob.schedule();
    }

    private static synchronized List<ILiClipseErrorCollector> getErrorCollectors() {
        if (errorCollectors == null) {
            errorCollectors = new ArrayList<>();
            for (IConfigurationElement element : Platform.getExtensionRegistry()
                    .getConfigurationElementsFor(ERROR_COLLECTOR_POINT)) {
                try {
                    errorCollectors.add((ILiClipseErrorCollector) element.createExecutableExtension("class"));
                } catch (CoreException e) {
                    Log.log(e);
                }
            }
        }
        return errorCollectors;
    }

    /**
     * Replaces the problem markers of the file with the errors its language's collectors give now,
     * then tells the model listeners.
     */
    private void collectErrors() {
        // Copies the input and document first, because dispose or a new input may change the
        // fields while this job runs.
        IEditorInput input = getEditorInput();
        IDocument doc = document;
        if (disposed || doc == null) {
            return;
        }
        // One snapshot of the text is given to every collector, so all of them see the same
        // contents.
        String contents = doc.get();
        List<Map<String, Object>> errors = new ArrayList<>();
        for (ILiClipseErrorCollector collector : getErrorCollectors()) {
            // Only collectors that are BaseLiClipseHandlers declaring this editor's language name
            // count; other contributions are ignored here.
            if (language != null && collector instanceof BaseLiClipseHandler
                    && language.name.equals(((BaseLiClipseHandler) collector).languageName)) {
                // getEditorFile is null when the input is not a local file.
                errors.addAll(collector.collectErrors(input, getEditorFile(), contents));
            }
        }
        // Markers exist only for workspace files; for other inputs the errors are dropped, but the
        // listeners are still told.
        IFile file = input.getAdapter(IFile.class);
        if (file != null && file.exists()) {
            try {
                // The delete and the creates run as one workspace operation, and AVOID_UPDATE asks
                // the workspace to hold back change notifications while it runs. Only markers of
                // exactly PROBLEM_MARKER type on the file itself are removed.
                file.getWorkspace().run(monitor -> {
                    file.deleteMarkers(PROBLEM_MARKER, false, IResource.DEPTH_ZERO);
                    for (Map<String, Object> error : errors) {
                        file.createMarker(PROBLEM_MARKER, error);
                    }
                }, null, IWorkspace.AVOID_UPDATE, null);
            } catch (CoreException e) {
                Log.log(e);
            }
        }
        // Sent after every run, even with no errors, and with an empty ErrorDescription and a null
        // model.
        for (IModelListener listener : modelListeners) {
            listener.errorChanged(new ErrorDescription());
            listener.modelChanged(null);
        }
    }

    public void addModelListener(IModelListener listener) {
        modelListeners.add(listener);
    }

    public void removeModelListener(IModelListener listener) {
        modelListeners.remove(listener);
    }

    public boolean isDisposed() {
        return disposed;
    }

    public LiClipseLanguage getLanguage() {
        return language;
    }

    /**
     * @return the edited file in the file system or null when it's not a local file.
     */
    public File getEditorFile() {
        IEditorInput input = getEditorInput();
        if (input instanceof IURIEditorInput) {
            URI uri = ((IURIEditorInput) input).getURI();
            // Only file: URIs map to a java.io.File; any other scheme gives null.
            if (uri != null && "file".equals(uri.getScheme())) {
                return new File(uri);
            }
        }
        return null;
    }

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // Registered once the viewer exists and removed in dispose, so the shared cache does not
        // keep closed editors as listeners.
        LiClipseTextEditorPlugin.getDefault().getColorManager().registerOnReloadColorsListener(onReloadColors);
    }

    @Override
    public void dispose() {
        // Set before the rest because cancel does not stop a run already in progress; the flag
        // makes that run return early.
        disposed = true;
        LiClipseTextEditorPlugin.getDefault().getColorManager().unregisterOnReloadColorsListener(onReloadColors);
        collectErrorsJob.cancel();
        if (document != null) {
            document.removeDocumentListener(documentListener);
        }
        super.dispose();
    }
}
