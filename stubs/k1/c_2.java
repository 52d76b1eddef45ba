/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package k1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The rewarded ad. */
public class c_2 {
    private r0.k_2 contentCallback;

    /** Loads one; the callback hears of it on the main looper. */
    public static void b(Context context, String adUnitId, r0.g_2 request, final d_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.b(new c_2()));
    }

    public void c(r0.k_2 callback) {
        contentCallback = callback;
    }

    /** Shows it over the activity, once the caller has returned: the reward is earned, then the ad is dismissed. */
    public void d(Activity activity, final r0.o_2 listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (contentCallback != null) contentCallback.e();
            listener.a(new b_2());
            if (contentCallback != null) contentCallback.b();
        });
    }
}
