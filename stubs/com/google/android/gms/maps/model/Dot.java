// Stand-in for com.google.android.gms.maps.model.Dot (Maps SDK).
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
}
