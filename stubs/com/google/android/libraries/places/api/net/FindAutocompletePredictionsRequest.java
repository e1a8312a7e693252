// Stand-in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest (Places SDK).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest {
    private String query, country;
    private RectangularBounds locationBias;

    public static Builder builder() { return new Builder(); }
    public String getQuery() { return query; }
    public String getCountry() { return country; }
    public RectangularBounds getLocationBias() { return locationBias; }

    public static final class Builder {
        private final FindAutocompletePredictionsRequest request = new FindAutocompletePredictionsRequest();

        public Builder setQuery(String query) { request.query = query; return this; }
        public Builder setCountry(String country) { request.country = country; return this; }
        public Builder setLocationBias(RectangularBounds bounds) { request.locationBias = bounds; return this; }
        public Builder setSessionToken(AutocompleteSessionToken token) { return this; }
        /**
         * Returns the builder's one request, so later setter calls on the builder still change it;
         * the Places SDK builds a new immutable request.
         */
        public FindAutocompletePredictionsRequest build() { return request; }
    }
}
