// Stand-in for the Play services class CameraUpdate.
package com.google.android.gms.maps;

public class CameraUpdate {
}
