// Stand-in for com.google.android.gms.ads.MobileAds (Mobile Ads SDK): no ad network here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "initialize " + applicationCode);
    }
}
