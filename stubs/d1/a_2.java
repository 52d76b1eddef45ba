/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package d1;

import android.app.Activity;
import android.app.Instrumentation;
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

    /**
     * Shows it: like the ad's own activity, it covers the activity (paused and stopped), and its
     * dismissal brings the activity back (restarted and resumed).
     */
    public void e(final Activity activity) {
        final Instrumentation host = new Instrumentation();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            Log.i("AdsStandIn", "interstitial shown");
            host.callActivityOnPause(activity);
            host.callActivityOnStop(activity);
        });
        main.post(() -> {
            Log.i("AdsStandIn", "interstitial dismissed");
            host.callActivityOnRestart(activity);
            host.callActivityOnStart(activity);
            host.callActivityOnResume(activity);
        });
    }
}
