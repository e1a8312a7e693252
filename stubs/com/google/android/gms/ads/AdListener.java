// Stand-in for com.google.android.gms.ads.AdListener (Mobile Ads SDK).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
