// Stand-in for Google Play services Maps' Marker: a position on the stand-in GoogleMap. Moving it
// redraws the map (the map passes in what to run when the position changes).
package com.google.android.gms.maps.model;

public class Marker {

    private LatLng position;
    private final Runnable onMoved;

    // Not in the real SDK: called by the stand-in GoogleMap (another package).
    public Marker(LatLng position, Runnable onMoved) {
        this.position = position;
        this.onMoved = onMoved;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onMoved.run();
    }
}
