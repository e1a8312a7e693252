// Stand-in for com.google.android.gms.maps.model.Cap (Maps SDK).
package com.google.android.gms.maps.model;

public class Cap {
}
