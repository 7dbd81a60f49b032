// Stand-in for the Play services class Marker.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> owner;
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private boolean infoWindowShown;

    // owner is the map's marker list, which remove() takes this marker off.
    public Marker(List<Marker> owner, String id, MarkerOptions options) {
        this.owner = owner;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        owner.remove(this);
    }

    public void showInfoWindow() {
        // Only sets a flag here: no window is drawn and the map's InfoWindowAdapter is not called,
        // unlike Play services.
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
