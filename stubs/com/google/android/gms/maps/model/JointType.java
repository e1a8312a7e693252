// Stand-in for com.google.android.gms.maps.model.JointType (Maps SDK): the joint the app draws its lines with.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int ROUND = 2;
}
