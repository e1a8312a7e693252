// Stand-in for com.google.android.gms.maps.model.Polyline (Maps SDK).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final List<LatLng> points;
    private final Consumer<Polyline> remover;
    private int color = 0xff000000, jointType;
    private float width = 10;
    private Object tag;
    private List<PatternItem> pattern;
    private Cap startCap, endCap;

    /** Made by GoogleMap, which takes it off the map when remover is called. */
    public Polyline(PolylineOptions options, Consumer<Polyline> remover) {
        points = new ArrayList<>(options.points);
        this.remover = remover;
    }

    /**
     * These setters only record the value; the Maps SDK redraws the line on the map when they are
     * called.
     */
    public void setColor(int c) { color = c; }
    public void setWidth(float w) { width = w; }
    public void setJointType(int type) { jointType = type; }
    public void setTag(Object t) { tag = t; }
    public void setPattern(List<PatternItem> items) { pattern = items; }
    public void setStartCap(Cap cap) { startCap = cap; }
    public void setEndCap(Cap cap) { endCap = cap; }
    public void remove() { remover.accept(this); }
}
