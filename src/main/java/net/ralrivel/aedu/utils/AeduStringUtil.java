/*
 * Null-or-empty check; a string of only spaces counts as not empty.
 */
package net.ralrivel.aedu.utils;

public class AeduStringUtil {

    /**
     * null 或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
