/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads;

/** Full-screen content callback. */
public class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
