/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads.initialization;

/** An adapter's status. */
public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
