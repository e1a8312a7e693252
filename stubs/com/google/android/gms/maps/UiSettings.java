// Stand-in for com.google.android.gms.maps.UiSettings (Maps SDK).
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Only stored; the map shows none of these controls.
     */
    private boolean compass = true, myLocationButton = true, mapToolbar = true, zoomControls, rotateGestures = true;

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
}
