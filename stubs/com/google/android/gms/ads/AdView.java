/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** The banner: a plain view of the ad's size that loads at once and draws a plain grey. */
public class AdView extends View {
    private AdSize adSize;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    /** The stand-in serves one plain banner, whatever the unit. */
    public void setAdUnitId(String id) {
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    /** Loads a request: the stand-in shows a plain grey banner of the set size. */
    public void loadAd(AdRequest request) {
        loaded = true;
        invalidate();
        setMinimumWidth(adSize.getWidthInPixels(getContext()));
        setMinimumHeight(adSize.getHeightInPixels(getContext()));
    }

    /** Destroys the banner. */
    public void destroy() {
        setVisibility(GONE);
    }

    /** Pauses: a plain view has nothing to pause. */
    public void pause() {
    }

    /** Resumes: a plain view has nothing to resume. */
    public void resume() {
    }

    /** A loaded banner draws its content, a plain grey, over whatever background it is given. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded) {
            canvas.drawColor(0xff808080);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(adSize == null ? 0 : adSize.getWidthInPixels(getContext()), adSize == null ? 0 : adSize.getHeightInPixels(getContext()));
    }
}
