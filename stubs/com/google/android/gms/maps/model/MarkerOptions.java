// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Maps SDK).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private float zIndex;

    /**
     * Null accepted here; the Maps SDK throws instead.
     */
    public MarkerOptions position(LatLng latLng) { position = latLng; return this; }
    public MarkerOptions title(String text) { title = text; return this; }
    public MarkerOptions snippet(String text) { snippet = text; return this; }
    public MarkerOptions icon(BitmapDescriptor descriptor) { icon = descriptor; return this; }
    public MarkerOptions zIndex(float z) { zIndex = z; return this; }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public float getZIndex() { return zIndex; }
}
