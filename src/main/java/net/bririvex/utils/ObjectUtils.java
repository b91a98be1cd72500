/*
 * Null-tolerant equality: two nulls match, otherwise the first argument's equals decides.
 */
package net.bririvex.utils;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
