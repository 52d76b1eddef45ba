/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members Card calls. */
package com.google.android.gms.common;

import android.content.Context;

/** Play services availability. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** 0: the services are available. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
