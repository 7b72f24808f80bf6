/*
 * Runs a workspace text search for the selected text, or for the token at the caret when nothing
 * is selected, in the active LiClipse editor. The text is matched as a case-sensitive regular
 * expression that quotes it literally and bounds it by word boundaries, over fourteen file
 * extensions and excluding derived resources. With any other editor, or when no text can be found,
 * nothing is searched. Failures are logged, and execute returns null in every case.
 */
package com.norretro.liclipse.editor.handlers;

import java.util.List;
import java.util.regex.Pattern;

import org.norretro.liclipsetext.editor.common.BaseLiClipseEditor;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.norretro.liclipsetext.shared_core.string.TextSelectionUtils;
import org.norretro.liclipsetext.shared_core.structure.Tuple;
import org.norretro.liclipsetext.shared_ui.EditorUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.search.ui.text.TextSearchQueryProvider;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public class FindWorkspaceReferences extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        ITextEditor editor = EditorUtils.getActiveEditor();
        // Only LiClipse editors can supply the TextSelectionUtils used below.
        if (!(editor instanceof BaseLiClipseEditor)) {
            return null;
        }
        BaseLiClipseEditor liClipseEditor = (BaseLiClipseEditor) editor;
        TextSelectionUtils ts = liClipseEditor.createTextSelectionUtils();

        try {
            String selectedText = ts.getSelectedText();
            if (selectedText.length() == 0) {
                // o1 is the token text; if there is no token, or its text is null, selectedText
                // stays empty and the search is skipped.
                Tuple<String, Integer> currToken = ts.getCurrToken();
                if (currToken != null) {
                    if (currToken.o1 != null) {
                        selectedText = currToken.o1;
                    }
                }
            }
            if (selectedText.length() > 0) {
                // The result view is brought up before the query so results appear there as they
                // come.
                NewSearchUI.activateSearchResultView();

                // The selection is searched literally, as a whole word.
                final String searchFor = "\\b" + Pattern.quote(selectedText) + "\\b";
                TextSearchQueryProvider.TextSearchInput input = new TextSearchQueryProvider.TextSearchInput() {

                    @Override
                    public boolean isRegExSearch() {
                        // Regex mode is needed for the \b boundaries and the \Q...\E quoting built
                        // above.
                        return true;
                    }

                    @Override
                    public boolean isCaseSensitiveSearch() {
                        return true;
                    }

                    @Override
                    public String getSearchText() {
                        return searchFor;
                    }

                    @Override
                    public FileTextSearchScope getScope() {
                        // Each extension gets a "*." prefix, so "py" becomes "*.py"; the list is
                        // rebuilt each time the scope is asked for.
                        List<String> split = StringUtils.split("html,djhtml,xml,py,pyw,pyx,js,c,cpp,h,hpp,txt,css,scss", ',');
                        for (int i = 0, len = split.size(); i < len; i++) {
                            split.set(i, "*." + split.get(i));
                        }

                        boolean includeDerived = false;
                        return FileTextSearchScope.newWorkspaceScope(split.toArray(new String[split.size()]), includeDerived);
                    }
                };

                // The preferred provider builds the query; running it in the foreground shows the
                // workbench progress service while the search runs.
                ISearchQuery query = TextSearchQueryProvider.getPreferred().createQuery(input);
                NewSearchUI.runQueryInForeground(PlatformUI.getWorkbench().getProgressService(),
                        query);
            }
        } catch (Exception e) {
            // Any failure during lookup or search is logged instead of being thrown to the command
            // framework.
            Log.log(e);
        }
        return null;
    }

}
