/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** The rewarded ad. */
public class RewardedAd {
    private FullScreenContentCallback contentCallback;

    /** Loads one; the callback hears of it on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    /** Shows it over the activity, once the caller has returned: the reward is earned, then the ad is dismissed. */
    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (contentCallback != null) contentCallback.onAdShowedFullScreenContent();
            listener.onUserEarnedReward(new RewardItem());
            if (contentCallback != null) contentCallback.onAdDismissedFullScreenContent();
        });
    }
}
