/*
 * String helpers: a random UUID as 32 hex characters without dashes, and a null-or-empty check.
 */
package net.ralrivel.lib.utils;

import java.util.UUID;

public class StringUtil {

    /**
     * @return a random UUID without dashes
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean isNotEmpty(String str) {
        return null != str && str.length() > 0;
    }
}
