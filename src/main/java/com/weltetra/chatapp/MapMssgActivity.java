/*
 * The activity runs in one of two modes, chosen in onCreate. With "location" it parses the point,
 * shows it and hides the send button before any tap listener is set. Otherwise it starts at the
 * last known fix, if there is one, and each tap moves the one marker. Sending asks the map for a
 * snapshot asynchronously. The file is written and the result set only inside that callback.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.LocationUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Location messages. Without extras the user taps a point (it starts at the own location) and
 * sends it: the result has "mapPath", a PNG snapshot of the map, and "message", the point as
 * "lat,lng". With "location" ("lat,lng") it only shows that point and returns nothing.
 */
public class MapMssgActivity extends BaseActivity {

    private GoogleMap googleMap;
    /**
     * The one marker, null until a point is shown; send is ignored while it is null.
     */
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_mssg);

        googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_mssg_map)).getMap();

        String location = getIntent().getStringExtra("location");
        if (location != null) {
            // For example "51.5,-0.12" splits into latitude 51.5 and longitude -0.12.
            String[] latLng = location.split(",");
            showPoint(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
            findViewById(R.id.btn_send_map).setVisibility(View.GONE);
            return;
        }

        // Without a last known fix no marker is placed, so the send button does nothing until the
        // user taps the map.
        LatLng myLatLng = LocationUtils.getLastKnownLatLng(getApplicationContext());
        if (myLatLng != null)
            showPoint(myLatLng);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                showPoint(latLng);
            }
        });

        findViewById(R.id.btn_send_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null)
                    send();
            }
        });
    }

    private void showPoint(LatLng latLng) {
        if (marker == null)
            marker = googleMap.addMarker(new MarkerOptions().position(latLng));
        else
            marker.setPosition(latLng);
        // Every point brings the camera to zoom 15 over 500 ms, with no completion callback.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f), 500, null);
    }

    private void send() {
        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                try {
                    File file = new File(getCacheDir(), "map_" + System.currentTimeMillis() + ".png");
                    FileOutputStream out = new FileOutputStream(file);
                    snapshot.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.close();

                    // The point is read when the snapshot arrives. It is written back in the same
                    // "lat,lng" form that the location extra is parsed from.
                    LatLng latLng = marker.getPosition();
                    Intent result = new Intent();
                    result.putExtra("mapPath", file.getAbsolutePath());
                    result.putExtra("message", latLng.latitude + "," + latLng.longitude);
                    setResult(Activity.RESULT_OK, result);
                    finish(true);
                } catch (Exception ex) {
                    // On a write failure no result is set and the screen stays open.
                    ex.printStackTrace();
                }
            }
        });
    }
}
