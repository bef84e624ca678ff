/*
 * Null-safe checks: isEmpty treats null as empty, and isEquals treats two nulls as equal.
 */
package com.dalsaria.flames.provider.dal.util;

public class TextUtil {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
