/*
 * Runs the workspace text search against real workspace files in a running workbench. Helpers
 * create files under projects, run a LiClipseSearchIndexQuery synchronously and reduce its result
 * to sorted paths. The later tests drive the search result page and the search dialog through
 * their SWT widgets, using waitUntil because those widgets update asynchronously. Files are
 * written with fixed contents, so match offsets, line texts and counts can be checked exactly, and
 * each test uses its own project names.
 */
package com.norretro.liclipse.editor.search;

import static com.norretro.liclipse.editor.HostTestRunner.check;
import static com.norretro.liclipse.editor.HostTestRunner.checkEquals;
import static com.norretro.liclipse.editor.HostTestRunner.find;
import static com.norretro.liclipse.editor.HostTestRunner.waitUntil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.python.pydev.shared_ui.search.SearchIndexData;

public class SearchInHost {

    /**
     * Creates or overwrites a workspace file from a path whose first segment is the project,
     * creating the project and any missing folders. For "/idx/sub/c.md" the loop runs once, with i
     * = 2, and creates folder "sub".
     */
    private static IFile file(String path, String contents) throws Exception {
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new org.eclipse.core.runtime.Path(path));
        IProject project = file.getProject();
        // A newly created project is closed, so it must be opened before folders or files can be
        // added to it.
        if (!project.exists()) {
            project.create(null);
            project.open(null);
        }
        // Segments from 2 up to, but not including, the last are folders; a file directly under
        // the project has only two segments and skips the loop.
        for (int i = 2; i < file.getFullPath().segmentCount(); i++) {
            // uptoSegment(i) gives the absolute path of the first i segments, and
            // removeFirstSegments(1) drops the project name, leaving a path relative to the
            // project.
            IFolder folder = project.getFolder(file.getFullPath().uptoSegment(i).removeFirstSegments(1));
            if (!folder.exists()) {
                folder.create(true, true, null);
            }
        }
        ByteArrayInputStream in = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
        // Writing over an existing file lets a test change contents between searches, as the index
        // test does for a.py.
        if (file.exists()) {
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
        return file;
    }

    /**
     * Runs the query on the calling thread with a monitor that ignores progress, so the result is
     * complete when this returns.
     */
    private static LiClipseSearchResult run(String text, int scope, String scopeData, String pattern) {
        LiClipseSearchIndexQuery query = new LiClipseSearchIndexQuery(
                new SearchIndexData(text, false, false, scope, scopeData, pattern));
        query.run(new NullProgressMonitor());
        return (LiClipseSearchResult) query.getSearchResult();
    }

    /**
     * @return the paths of the files with matches, sorted.
     */
    private static List<String> search(String text, int scope, String scopeData, String pattern) {
        // Elements are cast to IFile, which holds for workspace scopes; the external-folder result
        // is read through run instead.
        LiClipseSearchResult result = run(text, scope, scopeData, pattern);
        List<String> ret = new ArrayList<>();
        for (Object element : result.getElements()) {
            ret.add(((IFile) element).getFullPath().toString());
        }
        // Sorting makes the comparison with the expected lists independent of the order in which
        // the search reports files.
        Collections.sort(ret);
        return ret;
    }

    /**
     * Checks that a search sees changes made after the previous one: new contents, new files and
     * deleted files.
     */
    public void testIndexIsUpdatedBeforeEachSearch() throws Exception {
        IFile a = file("/idx/a.py", "gamma\n");
        IFile b = file("/idx/b.txt", "x alpha\n");
        // With pattern "*" every file name is searched, so only the file containing the word is
        // returned.
        checkEquals(List.of("/idx/b.txt"), search("alpha", 2, "", "*"));

        file("/idx/a.py", "first\nalpha beta\n");
        file("/idx/sub/c.md", "ALPHA");
        b.delete(true, null);
        // Both the rewritten a.py and the new c.md are found, the latter holding "ALPHA" in
        // capitals, so with these arguments the match ignores case; the deleted b.txt is gone.
        checkEquals(List.of("/idx/a.py", "/idx/sub/c.md"), search("alpha", 2, "", "*"));

        Match[] matches = run("alpha", 2, "", "*").getMatches(a);
        checkEquals(1, matches.length);
        // "first\n" takes offsets 0 to 5, so the word on the second line starts at offset 6. The
        // match prints as its line number followed by the line text.
        checkEquals(6, matches[0].getOffset());
        checkEquals("2: alpha beta", matches[0].toString());
    }

    /**
     * Maps each scope number to the files it selects, as the checks show. 2 covers every project,
     * 1 the projects named in the scope data and 0 the paths matching a pattern. 3 covers the
     * files open in editors, and 4 a folder outside the workspace.
     */
    public void testEachScopeChoosesItsFiles() throws Exception {
        IFile a = file("/s1/a.py", "needle");
        file("/s1/sub/b.py", "needle");
        file("/s2/c.py", "needle");
        file("/s2/d.bin", "needle");
        // d.bin contains the word but is left out, as is y.bin in the external folder below. An
        // empty file name pattern lets every other file through.
        checkEquals(List.of("/s1/a.py", "/s1/sub/b.py", "/s2/c.py"), search("needle", 2, "", ""));
        checkEquals(List.of("/s2/c.py"), search("needle", 1, "s2", ""));
        checkEquals(List.of("/s1/sub/b.py"), search("needle", 0, "/s1/sub/*", ""));

        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Opening a.py makes it the only open file, and that is the set scope 3 searches.
        IDE.openEditor(page, a);
        checkEquals(List.of("/s1/a.py"), search("needle", 3, "", ""));
        page.closeAllEditors(false);

        Path dir = Files.createTempDirectory("ext");
        Files.createDirectories(dir.resolve("in"));
        Files.writeString(dir.resolve("in/x.md"), "a needle");
        Files.writeString(dir.resolve("y.bin"), "needle");
        // The external folder's files are not workspace resources. The result therefore holds
        // SearchesIFile elements that keep their filesystem path and a parent chain of a folder
        // and a SearchesIProject.
        LiClipseSearchResult result = run("needle", 4, dir.toString(), "");
        checkEquals(1, result.getElements().length);
        SearchesIFile found = (SearchesIFile) result.getElements()[0];
        checkEquals(dir.resolve("in/x.md"), found.getNioPath());
        checkEquals("in", found.getParent().getName());
        check(found.getParent().getParent() instanceof SearchesIProject, "folder under the external project");
    }

    public void testFileNamePatternWithNegation() throws Exception {
        file("/pat/m.py", "pin");
        file("/pat/m_test.py", "pin");
        file("/pat/m.txt", "pin");
        // Patterns are separated by commas, and a pattern starting with "!" removes names that an
        // earlier pattern would admit.
        checkEquals(List.of("/pat/m.py"), search("pin", 2, "", "*.py, !*_test.py"));
        // With only a negated pattern, every other name is kept, here both the .py and the .txt
        // file.
        checkEquals(List.of("/pat/m.py", "/pat/m.txt"), search("pin", 2, "", "!*_test.py"));
    }

    /**
     * Flattens the tree into its item texts in display order, with each level indented one space
     * more than its parent, so the whole tree can be compared with a single list.
     */
    private static List<String> items(Tree tree) {
        List<String> ret = new ArrayList<>();
        addItems(tree.getItems(), "", ret);
        return ret;
    }

    private static void addItems(TreeItem[] items, String indent, List<String> ret) {
        for (TreeItem item : items) {
            ret.add(indent + item.getText());
            addItems(item.getItems(), indent + " ", ret);
        }
    }

    /**
     * Finds the result page's toolbar action by its label, marks it checked and runs it, as
     * clicking that toolbar button would; an unknown label fails the test.
     */
    private static void clickGroup(LiClipseSearchResultPage page, String text) {
        for (IContributionItem item : page.getSite().getActionBars().getToolBarManager().getItems()) {
            if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
                ((ActionContributionItem) item).getAction().setChecked(true);
                ((ActionContributionItem) item).getAction().run();
                return;
            }
        }
        throw new AssertionError("No action: " + text);
    }

    /**
     * Runs a search in the background and checks the result page: three grouping modes, the file
     * filter box, jumping to a match in an editor, and dropping the matches of a deleted file.
     */
    public void testResultPageGroupsFiltersOpensAndDropsDeleted() throws Exception {
        file("/res/pack/one.py", "x\n  dog\n");
        IFile two = file("/res/two.py", "dog dog\n");
        // Scope 1 with "res" limits the search to project res. That project holds three matches:
        // one in one.py and two on the same line of two.py.
        LiClipseSearchIndexQuery query = new LiClipseSearchIndexQuery(new SearchIndexData("dog", true, true, 1, "res", ""));
        NewSearchUI.runQueryInBackground(query);
        // The wait covers the page appearing, the query finishing and all three matches being
        // counted. The tree fills in a little later, hence the second wait.
        waitUntil("search shown", 20000, () -> NewSearchUI.getSearchResultView() != null
                && NewSearchUI.getSearchResultView().getActivePage() instanceof LiClipseSearchResultPage
                && !NewSearchUI.isQueryRunning(query) && ((LiClipseSearchResult) query.getSearchResult()).getMatchCount() == 3);
        LiClipseSearchResultPage page = (LiClipseSearchResultPage) NewSearchUI.getSearchResultView().getActivePage();
        Tree tree = find((Composite) page.getControl(), Tree.class, null);
        waitUntil("tree", 5000, () -> items(tree).size() == 7);
        // The default grouping nests project, folder, then file with its match count, then one
        // line per match; both matches of two.py show the same line text.
        checkEquals(List.of("res", " pack", "  one.py (1)", "   2: dog", " two.py (2)", "  1: dog dog", "  1: dog dog"),
                items(tree));

        clickGroup(page, "Group: Projects");
        // Grouping by projects drops the folder level, and grouping by files shows full paths at
        // the top with matches one level down.
        checkEquals(List.of("res", " one.py (1)", "  2: dog", " two.py (2)", "  1: dog dog", "  1: dog dog"), items(tree));
        clickGroup(page, "Group: Files");
        checkEquals(List.of("/res/pack/one.py (1)", " 2: dog", "/res/two.py (2)", " 1: dog dog", " 1: dog dog"),
                items(tree));

        // The filter box takes the same comma-separated pattern syntax as the search, and here it
        // leaves only the file under res/pack.
        find((Composite) page.getControl(), Text.class, null).setText("res/pack*, !*.txt");
        checkEquals(List.of("/res/pack/one.py (1)", " 2: dog"), items(tree));

        page.gotoNextMatch();
        waitUntil("editor", 5000, () -> page.getSite().getPage().getActiveEditor() instanceof ITextEditor);
        ITextEditor editor = (ITextEditor) page.getSite().getPage().getActiveEditor();
        ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
        // gotoNextMatch opens the first shown match; "x\n  dog" puts the word at offset 4, with
        // length 3.
        checkEquals(4, selection.getOffset());
        checkEquals(3, selection.getLength());
        page.getSite().getPage().closeAllEditors(false);

        // The filter is cleared first, so after two.py is deleted the tree shows one.py and its
        // one match, two rows. This proves that only the deleted file's matches were removed.
        find((Composite) page.getControl(), Text.class, null).setText("");
        two.delete(true, null);
        waitUntil("deleted file's matches gone", 5000, () -> items(tree).size() == 2);
        NewSearchUI.removeQuery(query);
    }

    /**
     * Runs a search from the dialog's page with the project scope, then reopens the dialog and
     * checks that the text, the scope choice and the project name are shown again.
     */
    public void testSearchPageRunsAndRemembersTheLastSearch() throws Exception {
        file("/pg/f.py", "page text\n");
        Display display = Display.getCurrent();
        List<String> shown = new ArrayList<>();
        inDialog(display, shell -> {
            find(shell, Text.class, null).setText("page text");
            find(shell, Button.class, "&Project(s)").setSelection(true);
            // Setting an SWT radio button in code does not deselect its siblings, so Workspace is
            // cleared by hand.
            find(shell, Button.class, "&Workspace").setSelection(false);
            Text[] texts = texts(shell);
            // The fourth text field among the siblings of the first one is the field the checks
            // treat as holding the project names.
            texts[3].setText("pg");
            // Sending a Selection event runs the button's listeners the way a click would, which
            // starts the search.
            find(shell, Button.class, "&Search").notifyListeners(SWT.Selection, null);
        });
        // A single match means the page ran with the entered text over project pg, whose only file
        // contains that text once.
        waitUntil("search shown", 20000, () -> NewSearchUI.getSearchResultView() != null
                && NewSearchUI.getSearchResultView().getActivePage() instanceof LiClipseSearchResultPage
                && ((LiClipseSearchResultPage) NewSearchUI.getSearchResultView().getActivePage()).getInput() != null
                && ((LiClipseSearchResultPage) NewSearchUI.getSearchResultView().getActivePage()).getInput().getMatchCount() == 1);
        inDialog(display, shell -> {
            shown.add(find(shell, Text.class, null).getText());
            shown.add(String.valueOf(find(shell, Button.class, "&Project(s)").getSelection()));
            shown.add(texts(shell)[3].getText());
            // Closing the shell ends the blocking dialog, so inDialog can return.
            shell.close();
        });
        checkEquals(List.of("page text", "true", "pg"), shown);
    }

    /**
     * Collects the Text widgets that share a parent with the first Text found, in child order; the
     * index used above relies on this order.
     */
    private static Text[] texts(Composite parent) {
        Composite page = find(parent, Text.class, null).getParent();
        List<Text> ret = new ArrayList<>();
        for (org.eclipse.swt.widgets.Control c : page.getChildren()) {
            if (c instanceof Text) {
                ret.add((Text) c);
            }
        }
        return ret.toArray(new Text[0]);
    }

    /**
     * Opens the Search dialog on the page and runs the action in it (the dialog blocks until closed).
     */
    private static void inDialog(Display display, java.util.function.Consumer<Shell> action) {
        // The main window's shell is kept so the poll below can tell it apart from the dialog.
        Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // A one-element array lets the lambda reschedule itself, since a lambda cannot refer to
        // the variable it is being assigned to.
        Runnable[] r = new Runnable[1];
        r[0] = () -> {
            Shell active = display.getActiveShell();
            // The check is retried every 100 milliseconds until the active shell is not the main
            // one and contains the Search button.
            if (active == null || active == main || find(active, Button.class, "&Search") == null) {
                display.timerExec(100, r[0]);
            } else {
                action.accept(active);
            }
        };
        // The first poll is scheduled before the dialog opens, because opening it blocks this
        // thread until it closes, while timers still fire during that time.
        display.timerExec(100, r[0]);
        NewSearchUI.openSearchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
                "com.norretro.liclipse.editor.search.LiClipseSearchPage");
    }
}
