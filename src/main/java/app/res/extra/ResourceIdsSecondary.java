/*
 * Holds one resource identifier as a compile-time constant that callers inline.
 */
package app.res.extra;

public final class ResourceIdsSecondary {
    public static final int primaryResId = 2131361802;
}
