// Stand-in for com.google.android.gms.common.api.ResolvableApiException (Play services).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public class ResolvableApiException extends ApiException {
    public ResolvableApiException(String message) {
        super(CommonStatusCodes.RESOLUTION_REQUIRED, message);
    }

    /** Opens the platform's location settings. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Unlike Play services, which shows its own dialog, this leaves the app for the settings
        // screen.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
