/*
 * Checks that an edit inside one of two linked regions is mirrored into the other through
 * CustomLinkImplementation, which is built on the document. Both regions cover the 'foo' words of
 * 'foo bar foo', at offsets 0 and 8.
 */
package com.norretro.liclipse.editor.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextSelection;
import org.junit.jupiter.api.Test;

public class ApplyLinkedEditsDocumentListenerTest {

    private final Document doc = new Document("foo bar foo");
    private final CustomLinkImplementation link = new CustomLinkImplementation(doc, null);

    /**
     * The selection set after the regions places the caret or range that the following edit is
     * made at.
     */
    private void linkFoos(int selOffset, int selLen) {
        link.addRegion(new LinkRegion(0, 3));
        link.addRegion(new LinkRegion(8, 3));
        link.setSelection(new TextSelection(doc, selOffset, selLen));
    }

    @Test
    public void testRelativeEdit() throws Exception {
        linkFoos(1, 0);
        doc.replace(1, 0, "X");
        assertEquals("fXoo bar fXoo", doc.get());
    }

    @Test
    public void testFullReplace() throws Exception {
        linkFoos(0, 3);
        doc.replace(0, 3, "ab");
        assertEquals("ab bar ab", doc.get());
    }

    @Test
    public void testAppendAndDeleteAtEnd() throws Exception {
        // An insert at offset 3, the end of the first region, still counts as inside it. Deleting
        // that character is mirrored once the selection is moved to 4.
        linkFoos(3, 0);
        doc.replace(3, 0, "X");
        assertEquals("fooX bar fooX", doc.get());
        link.setSelection(new TextSelection(doc, 4, 0));
        doc.replace(3, 1, "");
        assertEquals("foo bar foo", doc.get());
    }

    @Test
    public void testEditAwayLeavesLinkedMode() throws Exception {
        // Offset 5 lies in 'bar', outside both regions, so the insert is not mirrored and linked
        // mode ends.
        linkFoos(1, 0);
        doc.replace(5, 0, "X");
        assertEquals("foo bXar foo", doc.get());
        assertFalse(link.isActive());
    }
}
