/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** The banner: a plain view of the ad's size that loads at once. */
public class AdView extends View {
    private r0.h_2 adSize;

    public AdView(Context context) {
        super(context);
    }

    /** The stand-in serves one plain banner, whatever the unit. */
    public void setAdUnitId(String id) {
    }

    public void setAdSize(r0.h_2 size) {
        adSize = size;
    }

    /** Loads a request: the stand-in shows a plain grey banner of the set size. */
    public void b(r0.g_2 request) {
        setBackgroundColor(0xff808080);
        setMinimumWidth(adSize.e(getContext()));
        setMinimumHeight(adSize.c(getContext()));
    }

    /** Destroys the banner. */
    public void a() {
        setVisibility(GONE);
    }

    /** Pauses: a plain view has nothing to pause. */
    public void c() {
    }

    /** Resumes: a plain view has nothing to resume. */
    public void d() {
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(adSize == null ? 0 : adSize.e(getContext()), adSize == null ? 0 : adSize.c(getContext()));
    }
}
