/*
 * Decoding turns Base64 text into bytes and then into a String in the named charset. The JDK
 * decoder rejects malformed input with an IllegalArgumentException, and an unknown charset name is
 * rethrown unchecked.
 */
package com.norretro.liclipse.editor.lic;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Standard Base64 decoding; whitespace in the input is ignored.
 */
public final class Base64Coder {

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
    }

    public static String decodeString(String s, String charset) {
        try {
            return new String(decode(s), charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
