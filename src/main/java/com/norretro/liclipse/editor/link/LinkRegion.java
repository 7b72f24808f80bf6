/*
 * Represents a mutable offset and length span of text used as a link region, optionally tied to an
 * annotation. It offers overlap and containment tests and a merge into the covering span. Equality
 * and hashing use offset and length only and ignore the annotation. The static factory turns a
 * text selection into one region per selected line, so a selection over several lines becomes one
 * cursor per line.
 */
package com.norretro.liclipse.editor.link;

import java.util.ArrayList;
import java.util.List;

import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.Annotation;

public class LinkRegion {

    public int offset;
    public int len;
    public Annotation annotation; // Optional annotation associated with this region.

    public LinkRegion(int offset, int len) {
        this.offset = offset;
        this.len = len;
    }
    public LinkRegion(int offset, int len, Annotation annotation) {
        this.offset = offset;
        this.len = len;
        this.annotation = annotation;
    }

    /**
     * Returns the smallest span covering both, gap included, e.g. (5,3) and (10,2) give left 5 and
     * right 12, so (5,7); the result has no annotation.
     */
    public LinkRegion merge(LinkRegion other) {
        int right = Math.max(other.offset + other.len, this.offset + this.len);
        int left = Math.min(this.offset, other.offset);
        return new LinkRegion(left, right - left);
    }

    /**
     * Equal offsets always count as overlap, even for two empty regions. Two non-empty regions
     * overlap when each starts before the other ends, so touching spans (0,5) and (5,3) do not. An
     * empty region overlaps a non-empty one only inside the half-open span, so (5,0) against (0,5)
     * is false.
     */
    public boolean intersects(LinkRegion other) {
        final int end = other.offset + other.len;
        if (this.offset == other.offset) {
            return true;

        } else if (other.len > 0) { // region is something
            if (this.len > 0) {
                // Both regions are something
                if (this.offset < end && other.offset < this.offset + this.len) {
                    return true;
                }
                return false;
            } else {
                if (other.offset <= this.offset && this.offset < end) {
                    return true;
                }
                return false;
            }

        } else { // other is empty
            if (this.len > 0) {
                if (this.offset <= other.offset && other.offset < this.offset + this.len) {
                    return true;
                }
                return false;
            } else {
                // Both regions are empty. Offsets were already compared.
                return false;
            }
        }
    }

    /**
     * Both ends are inclusive, so a region contains itself and an empty region at its own end
     * offset.
     */
    public boolean contains(LinkRegion other) {
        if (this.offset <= other.offset && this.offset + this.len >= other.offset + other.len) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return StringUtils.join(" ", "Region", "Offset:", Integer.toString(this.offset), "Len:", Integer.toString(this.len));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LinkRegion)) {
            return false;
        }
        LinkRegion linkRegion = (LinkRegion) obj;
        if (this.offset == linkRegion.offset && this.len == linkRegion.len) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only offset and len are used, matching equals, e.g. (1,2) gives 16777216 | 131072 =
        // 16908288.
        return this.offset << 24 | this.len << 16;
    }

    /**
     * The end offset counts as inside, so (10,5) contains 15, and an empty region contains its own
     * offset.
     */
    public boolean contains(int offset) {
        if (this.offset <= offset && this.offset + this.len >= offset) {
            return true;
        }
        return false;
    }


    public static List<LinkRegion> createFromTextSelection(ITextSelection textSelection, IDocument document) {
        List<LinkRegion> ret = new ArrayList<>();
        int offset = textSelection.getOffset();
        int startLine = textSelection.getStartLine();
        int endLine = textSelection.getEndLine();
        // A selection on a single line keeps its offset and length as one region.
        if (startLine == endLine) {
            LinkRegion region = new LinkRegion(textSelection.getOffset(), textSelection.getLength());
            ret.add(region);

        } else {
            // multiple lines are selected, we control the selection per line
            try {
                IRegion lineInformation = document.getLineInformation(startLine);
                // The column where the selection starts on its first line decides how every
                // selected line is cut.
                int col = offset - lineInformation.getOffset();
                if (col == 0) {
                    // Complete from the beginning
                    for (int i = startLine; i <= endLine; i++) {
                        lineInformation = document.getLineInformation(i);
                        // A selection starting at column 0 links each line as a whole, from its
                        // start to the end of its content.
                        ret.add(new LinkRegion(lineInformation.getOffset(), lineInformation.getLength()));
                    }

                } else if (col == lineInformation.getLength()) {
                    // Complete on the end
                    for (int i = startLine; i <= endLine; i++) {
                        lineInformation = document.getLineInformation(i);
                        // A selection starting at a line end gives a zero-length region at the end
                        // of each line, a cursor after its last character.
                        ret.add(new LinkRegion(lineInformation.getOffset() + lineInformation.getLength(), 0));
                    }

                } else {
                    // Complete from the middle point for each line
                    for (int i = startLine; i <= endLine; i++) {
                        lineInformation = document.getLineInformation(i);
                        int createAt = lineInformation.getOffset() + col;
                        int maxOffset = lineInformation.getOffset() + lineInformation.getLength();
                        // Shorter lines are clamped to their end, e.g. col 4 on a line at offset
                        // 100 of length 2 gives (102,0), while length 10 gives (104,6).
                        if (createAt > maxOffset) {
                            createAt = maxOffset;
                        }
                        ret.add(new LinkRegion(createAt, maxOffset - createAt));
                    }
                }
            } catch (BadLocationException e) {
                // A bad line index is logged and the regions built up to that point are returned.
                Log.log(e);
            }
        }
        return ret;
    }

}
