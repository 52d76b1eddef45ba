/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads;

/** An ad error. */
public class AdError {
}
