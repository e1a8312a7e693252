// Stand-in for com.google.android.gms.maps.model.PatternItem (Maps SDK).
package com.google.android.gms.maps.model;

public class PatternItem {
}
