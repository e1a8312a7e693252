// Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction (Places SDK).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId, primaryText, secondaryText;

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    // The project passes no style for the matched words (null), so the texts come unstyled.
    public SpannableString getPrimaryText(CharacterStyle matchStyle) { return new SpannableString(primaryText); }
    public SpannableString getSecondaryText(CharacterStyle matchStyle) { return new SpannableString(secondaryText); }
    public String getPlaceId() { return placeId; }
}
