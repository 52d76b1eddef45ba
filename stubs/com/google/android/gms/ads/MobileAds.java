/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class MobileAds {
    /** Initializes the SDK; the listener hears that no adapter is present. */
    public static void a(Context context, final x0.c_2 listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(() -> Collections.emptyMap()));
    }
}
