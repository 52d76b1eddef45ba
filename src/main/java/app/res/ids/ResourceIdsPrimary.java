/*
 * Holds three resource identifiers as constants that are inlined into callers, so changing one
 * requires recompiling them.
 */
package app.res.ids;

public final class ResourceIdsPrimary {
    public static final int firstResId = 2131034121;
    public static final int secondResId = 2131034126;
    public static final int thirdResId = 2131034131;
}
