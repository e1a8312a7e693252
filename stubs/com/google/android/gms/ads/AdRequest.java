// Stand-in for com.google.android.gms.ads.AdRequest (Mobile Ads SDK).
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    Location location;

    public static final class Builder {
        private final AdRequest request = new AdRequest();

        public Builder setLocation(Location location) { request.location = location; return this; }
        public AdRequest build() { return request; }
    }
}
