package org.norretro.liclipsetext.shared_core.string;

public class WrapAndCaseUtils {

    /**
     * Wraps the text at spaces so that no line is longer than the given columns (a longer word
     * stays whole on its own line).
     */
    public static String wrap(String str, int columns) {
        StringBuilder buf = new StringBuilder(str.length());
        int lineLen = 0;
        for (String word : str.split(" ")) {
            if (lineLen > 0 && lineLen + 1 + word.length() > columns) {
                buf.append('\n');
                lineLen = 0;
            } else if (lineLen > 0) {
                buf.append(' ');
                lineLen++;
            }
            buf.append(word);
            lineLen += word.length();
        }
        return buf.toString();
    }
}
