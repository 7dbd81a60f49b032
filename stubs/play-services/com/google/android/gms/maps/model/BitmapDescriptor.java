// Stand-in for the Play services class BitmapDescriptor.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    public BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
