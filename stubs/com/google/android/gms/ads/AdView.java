// Stand-in for com.google.android.gms.ads.AdView (Mobile Ads SDK): no ad network here, so it stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize size) { adSize = size; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public void setAdListener(AdListener listener) {} // no ad ever loads or fails to
    public void pause() {}
    public void resume() {}

    public void loadAd(AdRequest request) {
        Log.i("Ads", "loadAd " + adUnitId + " " + adSize + " at " + request.location + ": no ad network, nothing shown");
    }
}
