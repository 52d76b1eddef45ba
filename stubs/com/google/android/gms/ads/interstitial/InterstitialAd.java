/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/** The interstitial ad. */
public class InterstitialAd {
    /** Loads one; the callback hears of it on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    /**
     * Shows it: like the ad's own activity, it covers the activity (paused and stopped), and its
     * dismissal brings the activity back (restarted and resumed).
     */
    public void show(final Activity activity) {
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
