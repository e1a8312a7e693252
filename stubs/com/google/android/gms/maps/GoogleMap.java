// Stand-in for com.google.android.gms.maps.GoogleMap (Maps SDK): keeps the map's state; its view holds a view per marker.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.*;

import com.google.android.gms.maps.model.*;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.*;

public class GoogleMap {
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClick;
    private OnInfoWindowClickListener infoWindowClick;
    private OnCameraMoveStartedListener moveStarted;
    private OnCameraIdleListener idle;
    private InfoWindowAdapter adapter;
    private boolean myLocationEnabled, dragging;
    private FrameLayout view;
    private Marker shown;
    private View infoWindow;
    private int nextId;
    private MapStyleOptions style;
    private float lastX, lastY;

    void attach(FrameLayout mapView) {
        view = mapView;
        view.setOnTouchListener(this::onTouch);
        sync();
    }

    public Marker addMarker(MarkerOptions o) {
        MarkerOptions state = new MarkerOptions().position(o.getPosition()).title(o.getTitle())
                .snippet(o.getSnippet()).icon(o.getIcon()).zIndex(o.getZIndex());
        Marker marker = new Marker(state, "m" + nextId++, this::onMarker);
        markers.put(marker, state);
        sync();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions o) {
        // Polylines are only kept in the list and never drawn.
        Polyline polyline = new Polyline(o, polylines::remove);
        polylines.add(polyline);
        return polyline;
    }

    /** For tests: the polylines on the map (the real map draws them and lists none). */
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public void clear() {
        markers.clear();
        polylines.clear();
        shown = null;
        sync();
    }

    public CameraPosition getCameraPosition() { return camera; }
    public UiSettings getUiSettings() { return uiSettings; }
    /**
     * Only stored: no dot or button is drawn, and no permission check, where the real map throws
     * SecurityException.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClick = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClick = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStarted = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { idle = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) { adapter = infoWindowAdapter; }
    /**
     * Moves at once and reports idle before returning; the real map animates and reports idle when
     * done.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void moveCamera(CameraUpdate update) {
        if (moveStarted != null) moveStarted.onCameraMoveStarted(3);
        camera = update.move.apply(this);
        sync();
        if (idle != null) idle.onCameraIdle();
    }

    public boolean setMapStyle(MapStyleOptions options) {
        try {
            if (options != null) new JSONArray(options.toString()); // no tiles to style: checks the JSON only
            style = options;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** For tests: the style applied last (the real map draws it and returns none). */
    public MapStyleOptions getMapStyle() { return style; }

    // 0: changed, 1: removed, 2: show its info window
    private void onMarker(Marker marker, int action) {
        if (!markers.containsKey(marker)) return;
        if (action == 1) markers.remove(marker);
        if (action == 1 && marker == shown) shown = null;
        if (action == 2) {
            shown = marker;
            infoWindow = null;
        }
        sync();
    }

    // A drag moves the camera by the dragged distance, as the reason 1 (gesture)
    private boolean onTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        // Only one-finger panning is handled: no pinch zoom, double tap, fling, rotate or tilt,
        // whatever UiSettings holds.
        if (action == MotionEvent.ACTION_MOVE && (e.getX() != lastX || e.getY() != lastY)) {
            if (!dragging && moveStarted != null) moveStarted.onCameraMoveStarted(1);
            dragging = true;
            double[] c = world(camera.target, camera.zoom);
            camera = CameraPosition.fromLatLngZoom(point(c[0] - e.getX() + lastX, c[1] - e.getY() + lastY, camera.zoom), camera.zoom);
            sync();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging && idle != null) idle.onCameraIdle();
            dragging = false;
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    private void sync() {
        if (view == null) return;
        view.removeAllViews();
        List<Marker> sorted = new ArrayList<>(markers.keySet());
        sorted.sort((a, b) -> Float.compare(markers.get(a).getZIndex(), markers.get(b).getZIndex()));
        for (Marker m : sorted) {
            ImageView v = new ImageView(view.getContext());
            if (markers.get(m).getIcon() != null) markers.get(m).getIcon().applyTo(v);
            v.setContentDescription(m.getTitle());
            v.setTag(m);
            v.setOnClickListener(x -> {
                // The real map also centres the camera on the marker here; this only opens the
                // info window.
                if (markerClick == null || !markerClick.onMarkerClick(m)) onMarker(m, 2);
            });
            place(v, m.getPosition());
        }
        if (shown == null) return;
        if (infoWindow == null) {
            infoWindow = adapter == null ? null : adapter.getInfoWindow(shown);
            // The adapter's view is shown live and unframed; the real map draws a snapshot,
            // framing getInfoContents in its default window.
            if (infoWindow == null && adapter != null) infoWindow = adapter.getInfoContents(shown);
            if (infoWindow == null) {
                infoWindow = new TextView(view.getContext());
                ((TextView) infoWindow).setText(shown.getSnippet() == null ? shown.getTitle() : shown.getTitle() + "\n" + shown.getSnippet());
            }
            Marker m = shown;
            infoWindow.setOnClickListener(x -> {
                if (infoWindowClick != null) infoWindowClick.onInfoWindowClick(m);
            });
        }
        place(infoWindow, shown.getPosition());
    }

    private void place(View v, LatLng position) {
        double[] c = world(camera.target, camera.zoom), p = world(position, camera.zoom);
        // The view's top-left corner lands on the position, unlike a real marker's bottom-centre
        // anchor.
        v.setTranslationX((float) (p[0] - c[0] + view.getWidth() / 2.0));
        v.setTranslationY((float) (p[1] - c[1] + view.getHeight() / 2.0));
        view.addView(v, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    CameraPosition fit(LatLngBounds b, int padding) {
        // An unlaid map falls back to the screen size here, where the real newLatLngBounds throws
        // IllegalStateException.
        int w = view != null && view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
        int h = view != null && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
        double[] sw = world(b.southwest, 0), ne = world(b.northeast, 0);
        double zoom = Math.min(Math.log(Math.max(1, w - 2 * padding) / Math.max(1e-9, ne[0] - sw[0])),
                Math.log(Math.max(1, h - 2 * padding) / Math.max(1e-9, sw[1] - ne[1]))) / Math.log(2);
        return CameraPosition.fromLatLngZoom(point((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, 0), (float) Math.max(2, Math.min(21, zoom)));
    }

    // Web Mercator: world pixel coordinates at a zoom (256 pixels round the world at zoom 0), and back
    private static double[] world(LatLng p, float zoom) {
        double size = 256 * Math.pow(2, zoom), sin = Math.sin(Math.toRadians(p.latitude));
        return new double[]{(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private static LatLng point(double x, double y, float zoom) {
        double size = 256 * Math.pow(2, zoom);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh((0.5 - y / size) * 2 * Math.PI))), x / size * 360 - 180);
    }
}
