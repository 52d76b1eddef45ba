/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package d1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** The interstitial ad. */
public class a_2 {
    /** Loads one; the callback hears of it on the main looper. */
    public static void b(Context context, String adUnitId, r0.g_2 request, final b_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.b(new a_2()));
    }

    /** Shows it; the stand-in's ad is dismissed at once. */
    public void e(Activity activity) {
        Log.i("AdsStandIn", "interstitial shown and dismissed");
    }
}
