package org.norretro.liclipsetext.shared_core.string;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StringUtils {

    /**
     * @return the md5 of the string (utf-8 bytes) as 32 hex chars.
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces all the occurrences of the literal string replace with the literal string with.
     */
    public static String replaceAll(String string, String replace, String with) {
        return string.replace(replace, with);
    }

    /**
     * Formats with %s only (each %s is replaced by the next argument).
     */
    public static String format(String str, Object... args) {
        StringBuilder buf = new StringBuilder(str.length() + 16 * args.length);
        int start = 0;
        int i = 0;
        int found;
        while ((found = str.indexOf("%s", start)) != -1) {
            buf.append(str, start, found);
            buf.append(i < args.length ? String.valueOf(args[i++]) : "%s");
            start = found + 2;
        }
        buf.append(str, start, str.length());
        return buf.toString();
    }

    public static String join(String delimiter, Iterable<?> splitted) {
        StringBuilder buf = new StringBuilder();
        for (Object o : splitted) {
            if (buf.length() > 0) {
                buf.append(delimiter);
            }
            buf.append(o);
        }
        return buf.toString();
    }

    public static String join(String delimiter, String... splitted) {
        return join(delimiter, Arrays.asList(splitted));
    }

    /**
     * Splits on the given char; empty parts are not added.
     */
    public static List<String> split(String string, char toSplit) {
        return split(string, String.valueOf(toSplit));
    }

    /**
     * Splits on the given literal string; empty parts are not added.
     */
    public static List<String> split(String string, String toSplit) {
        List<String> ret = new ArrayList<>();
        int start = 0;
        int found;
        while ((found = string.indexOf(toSplit, start)) != -1) {
            if (found > start) {
                ret.add(string.substring(start, found));
            }
            start = found + toSplit.length();
        }
        if (start < string.length()) {
            ret.add(string.substring(start));
        }
        return ret;
    }

    /**
     * Splits in lines, keeping the line delimiters (\r\n, \r or \n) in each line.
     */
    public static List<String> splitInLines(String string) {
        List<String> ret = new ArrayList<>();
        int len = string.length();
        int start = 0;
        for (int i = 0; i < len; i++) {
            char c = string.charAt(i);
            if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < len && string.charAt(i + 1) == '\n') {
                    i++;
                }
                ret.add(string.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < len) {
            ret.add(string.substring(start));
        }
        return ret;
    }

    /**
     * @return the extension of the name (without the dot) or null if it has none.
     */
    public static String getFileExtension(String name) {
        int i = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (i <= sep || i == name.length() - 1) {
            return null;
        }
        return name.substring(i + 1);
    }
}
