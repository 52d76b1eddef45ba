/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package r0;

import android.content.Context;

/** An adaptive banner size: the given width in dp, a height to match. */
public class h_2 {
    private final int widthDp;
    private final int heightDp;

    private h_2(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static h_2 a(Context context, int widthDp) {
        return new h_2(widthDp, Math.max(50, Math.min(90, widthDp / 8)));
    }

    /** Width in pixels. */
    public int e(Context context) {
        return Math.round(widthDp * context.getResources().getDisplayMetrics().density);
    }

    /** Height in pixels. */
    public int c(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
