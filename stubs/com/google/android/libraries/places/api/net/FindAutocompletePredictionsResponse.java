// Stand-in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse (Places SDK).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;

public final class FindAutocompletePredictionsResponse {
    private List<AutocompletePrediction> predictions;

    public static FindAutocompletePredictionsResponse newInstance(List<AutocompletePrediction> predictions) {
        FindAutocompletePredictionsResponse response = new FindAutocompletePredictionsResponse();
        response.predictions = new ArrayList<>(predictions);
        return response;
    }

    public List<AutocompletePrediction> getAutocompletePredictions() { return predictions; }
}
