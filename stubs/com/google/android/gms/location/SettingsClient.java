// Stand-in for com.google.android.gms.location.SettingsClient (Play services): checks the platform's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        // Ignores the request; only whether GPS is on decides.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? Tasks.forResult(null)
                : Tasks.forException(new ResolvableApiException("RESOLUTION_REQUIRED: location is off"));
    }
}
