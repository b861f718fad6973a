// Stand-in for Google Play services Maps' LatLng: a latitude/longitude pair in degrees.
// As in the real class, the latitude is clamped to [-90, 90] and the longitude wrapped into
// [-180, 180), so a tap far outside the placeholder's world still gives a valid position.
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = -180 <= longitude && longitude < 180
                ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
