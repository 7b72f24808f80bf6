package org.norretro.liclipsetext.shared_core.string;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.norretro.liclipsetext.shared_core.structure.Tuple;

/**
 * Gives the lines and the text around a selection in a document.
 */
public class TextSelectionUtils {

    private final IDocument doc;
    private final ITextSelection textSelection;

    public TextSelectionUtils(IDocument doc, int offset) {
        this(doc, new TextSelection(doc, offset, 0));
    }

    public TextSelectionUtils(IDocument doc, ITextSelection selection) {
        this.doc = doc;
        this.textSelection = selection;
    }

    /**
     * @return the line (0-based) of the selection's offset.
     */
    public int getLineOfOffset() {
        try {
            return doc.getLineOfOffset(textSelection.getOffset());
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the contents of the given line (without its delimiter) or "" if it doesn't exist.
     */
    public String getLine(int line) {
        try {
            IRegion region = doc.getLineInformation(line);
            return doc.get(region.getOffset(), region.getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    public int getLineOffset(int line) {
        try {
            return doc.getLineOffset(line);
        } catch (BadLocationException e) {
            return 0;
        }
    }

    public String getSelectedText() {
        try {
            return doc.get(textSelection.getOffset(), textSelection.getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    /**
     * @return the word (letters, digits and '_') around the caret and the offset where it starts
     * (an empty word at the caret when there's none).
     */
    public Tuple<String, Integer> getCurrToken() {
        int offset = textSelection.getOffset();
        String text = doc.get();
        int start = offset;
        while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) {
            start--;
        }
        int end = offset;
        while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
            end++;
        }
        return new Tuple<String, Integer>(text.substring(start, end), start);
    }
}
