/*
 * Checks LinkRegion's offset arithmetic and how CustomLinkImplementation.addRegion folds a new
 * region into a list of existing ones. Each region is written as r(offset, length), so r(0, 5)
 * covers offsets 0 to 4 and ends at 5. The expected values fix the edge rules for touching and
 * empty regions.
 */
package com.norretro.liclipse.editor.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextSelection;
import org.junit.jupiter.api.Test;

public class LinkRegionTest {

    private static LinkRegion r(int offset, int len) {
        return new LinkRegion(offset, len);
    }

    @Test
    public void testIntersects() {
        assertTrue(r(3, 0).intersects(r(3, 0)));
        // Regions that only touch do not intersect: the first ends at 5 and the second starts at
        // 5. An empty region strictly inside another does intersect it, but one sitting at the
        // other's end does not.
        assertFalse(r(0, 5).intersects(r(5, 2)));
        assertTrue(r(4, 3).intersects(r(0, 5)));
        assertTrue(r(2, 0).intersects(r(0, 5)));
        assertFalse(r(5, 0).intersects(r(0, 5)));
        assertFalse(r(2, 0).intersects(r(3, 0)));
    }

    @Test
    public void testContainsAndMerge() {
        // Point containment includes the end offset: 15 is 10 + 5.
        assertTrue(r(10, 5).contains(15));
        assertFalse(r(10, 5).contains(16));
        assertTrue(r(0, 5).contains(r(1, 4)));
        assertFalse(r(0, 5).contains(r(1, 5)));
        // Merging spans from the lower start to the higher end, here 2 to 9, which gives length 7.
        assertEquals(r(2, 7), r(2, 3).merge(r(4, 5)));
    }

    @Test
    public void testCreateFromTextSelection() {
        Document doc = new Document("abcdef\nab\nabcdefgh");
        assertEquals(Arrays.asList(r(1, 2)), LinkRegion.createFromTextSelection(new TextSelection(doc, 1, 2), doc));
        // column 0: whole lines; line end: empty regions at each line end; other column: up to each line end
        assertEquals(Arrays.asList(r(0, 6), r(7, 2)), LinkRegion.createFromTextSelection(new TextSelection(doc, 0, 8), doc));
        assertEquals(Arrays.asList(r(6, 0), r(9, 0)), LinkRegion.createFromTextSelection(new TextSelection(doc, 6, 3), doc));
        // Selection 4..16 keeps column 4 on every line. The first line gives 4 to 6. The
        // two-character second line is shorter than column 4, so it gets an empty region at its
        // end, 9. The last line gives 14 to 18.
        assertEquals(Arrays.asList(r(4, 2), r(9, 0), r(14, 4)),
                LinkRegion.createFromTextSelection(new TextSelection(doc, 4, 12), doc));
    }

    @Test
    public void testAddRegionToList() {
        List<LinkRegion> regions = new ArrayList<>(Arrays.asList(r(0, 5), r(10, 2)));
        LinkRegion inside = r(1, 2);
        // A region already inside a listed one is returned itself, and the list is left alone.
        assertSame(inside, CustomLinkImplementation.addRegion(inside, regions));
        assertEquals(Arrays.asList(r(0, 5), r(10, 2)), regions);

        // A region covering a listed one replaces it in place, and the replaced region is
        // returned.
        assertEquals(r(10, 2), CustomLinkImplementation.addRegion(r(9, 4), regions));
        assertEquals(Arrays.asList(r(0, 5), r(9, 4)), regions);

        // A partial overlap with r(0, 5) removes that region and appends the merged r(0, 7) at the
        // end, returning null.
        assertNull(CustomLinkImplementation.addRegion(r(3, 4), regions));
        assertEquals(Arrays.asList(r(9, 4), r(0, 7)), regions);

        // A region that overlaps nothing is appended, and null is returned.
        assertNull(CustomLinkImplementation.addRegion(r(20, 0), regions));
        assertEquals(r(20, 0), regions.get(2));
    }
}
