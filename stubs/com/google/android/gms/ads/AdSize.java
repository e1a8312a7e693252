// Stand-in for com.google.android.gms.ads.AdSize (Mobile Ads SDK).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() { return width + "x" + height; }
}
