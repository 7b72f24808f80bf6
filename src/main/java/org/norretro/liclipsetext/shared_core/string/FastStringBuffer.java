/*
 * Wraps one StringBuilder that every method reads or changes in place. The appending, inserting
 * and clearing methods return this same instance, so calls can be chained, and toString copies out
 * the current contents.
 */
package org.norretro.liclipsetext.shared_core.string;

/**
 * A growable char buffer (over a StringBuilder) with the few extra operations the editor needs.
 */
public final class FastStringBuffer {

    /**
     * Not final because clearMemory swaps in a new builder so the old backing array can be freed,
     * while clear only resets the length and keeps the capacity.
     */
    private StringBuilder builder;

    public FastStringBuffer(int initialSize) {
        builder = new StringBuilder(initialSize);
    }

    public FastStringBuffer(String initialContents, int additionalSize) {
        // Sizes the capacity for the initial text plus the extra room, so appending up to
        // additionalSize chars needs no regrowth.
        builder = new StringBuilder(initialContents.length() + additionalSize);
        builder.append(initialContents);
    }

    public FastStringBuffer append(String s) {
        builder.append(s);
        return this;
    }

    public FastStringBuffer append(char[] chars, int offset, int len) {
        builder.append(chars, offset, len);
        return this;
    }

    public FastStringBuffer insert(int offset, String s) {
        builder.insert(offset, s);
        return this;
    }

    public int indexOf(String s) {
        return builder.indexOf(s);
    }

    public int length() {
        return builder.length();
    }

    /**
     * Removes every whitespace char from the buffer.
     */
    public void removeWhitespaces() {
        // Compacts in place. j is the next write slot and never passes i, so kept chars shift left
        // in order. For example, "a b\tc" keeps a, b and c at slots 0 to 2, and the length is then
        // cut to 3.
        int j = 0;
        int len = builder.length();
        for (int i = 0; i < len; i++) {
            char c = builder.charAt(i);
            if (!Character.isWhitespace(c)) {
                builder.setCharAt(j++, c);
            }
        }
        builder.setLength(j);
    }

    public FastStringBuffer clear() {
        builder.setLength(0);
        return this;
    }

    /**
     * Clears the contents and gives back the memory held.
     */
    public void clearMemory() {
        builder = new StringBuilder(16);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
