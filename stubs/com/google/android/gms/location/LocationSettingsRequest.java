// Stand-in for com.google.android.gms.location.LocationSettingsRequest (Play services).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
    final List<LocationRequest> requests = new ArrayList<>();

    public static final class Builder {
        private final LocationSettingsRequest request = new LocationSettingsRequest();

        public Builder addLocationRequest(LocationRequest r) { request.requests.add(r); return this; }
        public LocationSettingsRequest build() { return request; }
    }
}
