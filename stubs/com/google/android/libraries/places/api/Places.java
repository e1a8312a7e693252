// Stand-in for com.google.android.libraries.places.api.Places (Places SDK): answers from the place list /server/places.properties.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class Places {
    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static PlacesClient createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first.");
        return Places::find;
    }

    // Up to 5 places whose texts hold every word of the query, inside the bounds; lines are
    // `placeId=primary text|secondary text|latitude|longitude`, all in Canada ("CA").
    private static Task<FindAutocompletePredictionsResponse> find(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        String country = request.getCountry();
        RectangularBounds b = request.getLocationBias();
        List<AutocompletePrediction> found = new ArrayList<>();
        InputStream in = Places.class.getResourceAsStream("/server/places.properties");
        if (in == null) return Tasks.forException(new ApiException(7, "NETWORK_ERROR: no place list"));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            boolean searchable = !query.isEmpty() && (country == null || country.equalsIgnoreCase("CA"));
            for (String line; searchable && (line = reader.readLine()) != null && found.size() < 5; ) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                String[] f = line.substring(eq + 1).split("\\|");
                LatLng p = new LatLng(Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim()));
                String text = (f[0] + "\n" + f[1]).toLowerCase(Locale.ROOT);
                // Places outside the bias bounds are dropped, so the bias acts as a hard limit;
                // the Places SDK only favours places inside a location bias and may still return
                // others.
                if (Arrays.stream(query.split("\\s+")).allMatch(text::contains) && (b == null || p.latitude >= b.getSouthwest().latitude
                        && p.latitude <= b.getNortheast().latitude && p.longitude >= b.getSouthwest().longitude && p.longitude <= b.getNortheast().longitude)) {
                    found.add(new AutocompletePrediction(line.substring(0, eq).trim(), f[0].trim(), f[1].trim()));
                }
            }
        } catch (IOException e) {
            return Tasks.forException(new ApiException(7, "NETWORK_ERROR: " + e));
        }
        // The task is already complete when it is returned, so listeners run at once; the Places
        // SDK answers over the network and completes the task later.
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(found));
    }
}
