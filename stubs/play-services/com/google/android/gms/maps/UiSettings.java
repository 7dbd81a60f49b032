// Stand-in for the Play services class UiSettings.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Both setters ignore their argument, where Play services shows or hides the controls.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
