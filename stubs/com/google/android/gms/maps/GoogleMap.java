// Stand-in for Google Play services Maps' GoogleMap. There are no map tiles: its view is a plain
// placeholder that draws the markers as dots around the camera target. The placeholder is a flat
// (equirectangular) world 256 * 2^zoom pixels wide, so a pixel spans 360 / (256 * 2^zoom) degrees
// both ways. A tap on the view reaches the OnMapClickListener as the LatLng under the finger.
// Camera moves happen at once (no animation). snapshot gives a Bitmap of the placeholder view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMapClickListener onMapClickListener;
    private View view;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.invalidate();
            }
        }
    };

    GoogleMap() {
    }

    // Called by SupportMapFragment.onCreateView.
    View createView(Context context) {
        view = new View(context) {
            private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.rgb(229, 227, 223));
                markerPaint.setColor(Color.RED);
                double degreesPerPixel = degreesPerPixel();
                for (Marker marker : markers) {
                    float x = (float) (getWidth() / 2 + (marker.getPosition().longitude - target.longitude) / degreesPerPixel);
                    float y = (float) (getHeight() / 2 - (marker.getPosition().latitude - target.latitude) / degreesPerPixel);
                    canvas.drawCircle(x, y, 12, markerPaint);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && onMapClickListener != null) {
                    double degreesPerPixel = degreesPerPixel();
                    onMapClickListener.onMapClick(new LatLng(
                            target.latitude - (event.getY() - getHeight() / 2) * degreesPerPixel,
                            target.longitude + (event.getX() - getWidth() / 2) * degreesPerPixel));
                }
                return true;
            }
        };
        return view;
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, zoom));
    }

    // Nothing to show: the placeholder has no my-location dot.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        target = update.target;
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        redraw.run();
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
