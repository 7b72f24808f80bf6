// Small stand-in for the outside library that declares this (no registry serves it).
package org.python.pydev.shared_ui.editor;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * Paint listener of a StyledText: draws a vertical line at each indent level (each tab width
 * columns) of the leading white space of the lines painted, in the provider's colour and alpha.
 */
public class VerticalIndentGuidesPainter implements PaintListener {

    private final IVerticalIndentGuidePreferencesProvider provider;

    public VerticalIndentGuidesPainter(IVerticalIndentGuidePreferencesProvider provider) {
        this.provider = provider;
    }

    @Override
    public void paintControl(PaintEvent e) {
        if (!provider.isShowing()) {
            return;
        }
        StyledText text = (StyledText) e.widget;
        GC gc = e.gc;
        gc.setForeground(provider.getColor(text));
        gc.setAlpha(provider.getTransparency());
        int tabWidth = Math.max(1, text.getTabs());
        int last = text.getLineIndex(e.y + e.height);
        for (int line = text.getLineIndex(e.y); line <= last; line++) {
            String contents = text.getLine(line);
            int indent = 0;
            while (indent < contents.length() && (contents.charAt(indent) == ' ' || contents.charAt(indent) == '\t')) {
                indent++;
            }
            if (indent == contents.length()) {
                continue; // blank lines get no guides
            }
            int lineOffset = text.getOffsetAtLine(line);
            int column = 0;
            for (int i = 0; i < indent; i++) {
                if (column % tabWidth == 0) {
                    Point p = text.getLocationAtOffset(lineOffset + i);
                    gc.drawLine(p.x, p.y, p.x, p.y + text.getLineHeight(lineOffset + i) - 1);
                }
                column = contents.charAt(i) == '\t' ? column + tabWidth - column % tabWidth : column + 1;
            }
        }
    }
}
