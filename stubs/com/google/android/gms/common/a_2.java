/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package com.google.android.gms.common;

import android.content.Context;

/** Play services availability. */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 m() {
        return INSTANCE;
    }

    /** 0: the services are available. */
    public int g(Context context) {
        return 0;
    }
}
