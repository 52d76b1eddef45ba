/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads;

/** An ad request and its builder. */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
