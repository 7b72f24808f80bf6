/*
 * Opens files in the LiClipse editor inside a running workbench and checks what the editor derives
 * from them. This covers the language picked by extension, the token under the caret, document
 * partitions, problem markers for YAML errors, and the Find Workspace References command. All
 * files go into one project created on first use, and each test closes its editors at the end
 * without saving.
 */
package org.norretro.liclipsetext.editor.common;

import static com.norretro.liclipse.editor.HostTestRunner.check;
import static com.norretro.liclipse.editor.HostTestRunner.checkEquals;
import static com.norretro.liclipse.editor.HostTestRunner.waitUntil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.norretro.liclipsetext.shared_core.model.ErrorDescription;
import org.norretro.liclipsetext.shared_core.model.IModelListener;
import org.norretro.liclipsetext.shared_core.model.ISimpleNode;

public class LiClipseEditorInHost {

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /**
     * Creates the file under project editorTests. Only the direct parent folder is created, and
     * file.create fails if the file already exists, so every call needs a fresh path.
     */
    public static IFile file(String path, String contents) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("editorTests");
        if (!project.exists()) {
            project.create(null);
        }
        // The project is opened on every call, since a project created above starts closed.
        project.open(null);
        IFile file = project.getFile(path);
        if (file.getParent() instanceof IFolder && !file.getParent().exists()) {
            ((IFolder) file.getParent()).create(true, true, null);
        }
        file.create(new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)), true, null);
        return file;
    }

    public void testShippedLanguagesOpenInEditor() throws Exception {
        String[][] cases = { { "a.yaml", "YAML" }, { "a.html", "html" }, { "a.md", "markdown" },
                { "a.rst", "restructured text" }, { "a.py", "Python" }, { "a.txt", "text" } };
        for (String[] c : cases) {
            IFile file = file(c[0], "one two_three\n");
            LiClipseEditor editor = (LiClipseEditor) IDE.openEditor(page(), file);
            checkEquals(c[1], editor.getLanguage().name);
            // The editor reports the file on disk, so it is compared with the workspace file's
            // local location.
            checkEquals(file.getLocation().toFile(), editor.getEditorFile());
            checkEquals("one two_three\n", editor.getDocument().get());
            // Offset 6 lies inside two_three, which spans offsets 4 to 12; the check shows that
            // the underscore stays part of the token.
            editor.selectAndReveal(6, 0);
            checkEquals("two_three", editor.createTextSelectionUtils().getCurrToken().o1);
            page().closeEditor(editor, false);
            check(editor.isDisposed(), "disposed");
        }
    }

    /**
     * Lists the problem markers, subtypes included, on the file itself only. The checked exception
     * is wrapped so this can run inside a waitUntil condition.
     */
    private static IMarker[] problems(IFile file) {
        try {
            return file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
    }

    public void testYamlErrorBecomesMarker() throws Exception {
        // The liclipse.yaml at the project root sets collect_errors, and the file opened next lies
        // one folder below it.
        file("liclipse.yaml", "collect_errors: true\n");
        IFile file = file("sub/err.yaml", "a: 1\n");
        LiClipseEditor editor = (LiClipseEditor) IDE.openEditor(page(), file);
        // Counting model notifications lets the wait also prove that the editor re-parsed the text
        // after the change.
        AtomicInteger told = new AtomicInteger();
        editor.addModelListener(new IModelListener() {

            @Override
            public void modelChanged(ISimpleNode root) {
                told.incrementAndGet();
            }

            @Override
            public void errorChanged(ErrorDescription errorDesc) {
            }
        });
        IDocument doc = editor.getDocument();
        doc.set("a: 1 # note\nb: c: d\n");
        // Offset 6 falls just after the # on the first line, so it sits in the comment partition.
        checkEquals("comment", TextUtilities.getContentType(doc, LiClipseEditor.PARTITIONING, 6, false));
        waitUntil("marker", 10000, () -> problems(file).length == 1 && told.get() > 0);
        IMarker marker = problems(file)[0];
        // "b: c: d" on the second line is invalid YAML, so the marker carries line number 2 and
        // the parser's message.
        checkEquals(2, marker.getAttribute(IMarker.LINE_NUMBER, -1));
        check(marker.getAttribute(IMarker.MESSAGE, "").startsWith("mapping values are not allowed here"),
                marker.getAttribute(IMarker.MESSAGE, ""));
        // Valid text must remove the marker again, not just stop new ones from being added.
        doc.set("a: 1\nb: d\n");
        waitUntil("marker gone", 10000, () -> problems(file).length == 0);
        page().closeEditor(editor, false);
    }

    /**
     * Runs the command and returns the query it added, found by comparing with the queries known
     * beforehand; null means the command started no search. For a new query it also checks that
     * the result view's active page shows that query's result.
     */
    private static ISearchQuery findReferences() throws Exception {
        List<ISearchQuery> before = Arrays.asList(NewSearchUI.getQueries());
        PlatformUI.getWorkbench().getService(IHandlerService.class)
                .executeCommand("com.norretro.liclipse.editor.handlers.FindWorkspaceReferences", null);
        for (ISearchQuery query : NewSearchUI.getQueries()) {
            if (!before.contains(query)) {
                checkEquals(query.getSearchResult(), ((AbstractTextSearchViewPage) NewSearchUI.getSearchResultView().getActivePage()).getInput());
                return query;
            }
        }
        return null;
    }

    private static int matches(ISearchQuery query) {
        return ((AbstractTextSearchResult) query.getSearchResult()).getMatchCount();
    }

    /**
     * The Python file holds zorblax twice as a whole word, plus zorblax_x. The text file holds
     * zorblax once, beside Zorblax and zorblax2.
     */
    public void testFindWorkspaceReferences() throws Exception {
        IFile py = file("refs.py", "def zorblax():\n    return zorblax_x\nzorblax()\n");
        IFile txt = file("refs.txt", "zorblax Zorblax zorblax2\n");
        LiClipseEditor editor = (LiClipseEditor) IDE.openEditor(page(), py);
        editor.selectAndReveal(6, 0);
        // With the caret inside zorblax at offset 6, the three whole-word, same-case occurrences
        // across both files are counted.
        checkEquals(3, matches(findReferences()));
        // The second line starts at offset 15, and "    return " adds 11, so offset 26 with length
        // 9 selects zorblax_x, which occurs once.
        editor.selectAndReveal(26, 9);
        checkEquals(1, matches(findReferences()));
        // Offset 12 lies between the parentheses, where there is no word, so no search starts.
        editor.selectAndReveal(12, 0);
        checkEquals(null, findReferences());
        // A file open in the plain text editor rather than the LiClipse editor starts no search
        // either.
        ITextEditor other = (ITextEditor) IDE.openEditor(page(), txt, "org.eclipse.ui.DefaultTextEditor");
        other.selectAndReveal(0, 0);
        checkEquals(null, findReferences());
        page().closeAllEditors(false);
    }
}
