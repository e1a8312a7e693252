// Stand-in for com.google.android.gms.maps.model.Gap (Maps SDK).
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
