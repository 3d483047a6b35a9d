/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Google's map renderer can't run
 * here; see README). It keeps the camera, the markers and the my-location fix, takes fixes from the
 * device's LocationManager, and draws them as dots on a plain view in Web Mercator projection.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Keeps the camera, the markers and the latest location fix, and draws them as red and blue dots
 * on a plain green view with no map tiles, unlike the library's rendered map. Camera changes jump
 * at once, since animateCamera only calls moveCamera, where the library animates. There are no pan
 * or zoom gestures, and each finger lift reports a map click at the projected point, even after a
 * drag. Enabling my location subscribes to every enabled LocationManager provider and shows a text
 * button that centers on the last fix at the current zoom unless the listener consumes the click.
 * addMarker returns nothing here, unlike the library, which returns a Marker.
 */
public class GoogleMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    /** world width in dp at zoom 0 */
    private static final int TILE_SIZE = 256;

    private final LocationManager mLocationManager;
    private final MapView mMapView;
    private final Button mMyLocationButton;
    private final FrameLayout mLayout;
    private final ArrayList<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f);
    private Location mMyLocation = null;
    private boolean mMyLocationEnabled = false;
    private OnMyLocationChangeListener mOnMyLocationChangeListener = null;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener = null;
    private OnMapClickListener mOnMapClickListener = null;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            mMapView.invalidate();
            if (mOnMyLocationChangeListener != null) {
                mOnMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mMapView = new MapView(context);
        mMyLocationButton = new Button(context);
        mMyLocationButton.setText("My location");
        mMyLocationButton.setVisibility(View.GONE);
        mMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean consumed = mOnMyLocationButtonClickListener != null
                        && mOnMyLocationButtonClickListener.onMyLocationButtonClick();
                if (!consumed && mMyLocation != null) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()),
                            mCameraPosition.zoom));
                }
            }
        });
        mLayout = new FrameLayout(context);
        mLayout.addView(mMapView);
        mLayout.addView(mMyLocationButton, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
    }

    View getView() {
        return mLayout;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mCameraPosition;
        mMapView.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !mMyLocationEnabled) {
            for (String provider : mLocationManager.getProviders(true)) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
            }
        } else if (!enabled) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mMyLocationEnabled = enabled;
        mMyLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void clear() {
        mMarkers.clear();
        mMapView.invalidate();
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        mMapView.invalidate();
    }

    // Web Mercator: longitude and latitude as fractions of the world's width and height
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * The plain view the map is drawn on; a tap reports the point under the finger.
     */
    private class MapView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
        }

        private double worldSize() {
            return TILE_SIZE * Math.pow(2, mCameraPosition.zoom) * getResources().getDisplayMetrics().density;
        }

        private LatLng fromScreen(float x, float y) {
            double wx = worldX(mCameraPosition.target.longitude) + (x - getWidth() / 2.0) / worldSize();
            double wy = worldY(mCameraPosition.target.latitude) + (y - getHeight() / 2.0) / worldSize();
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
        }

        private void drawDot(Canvas canvas, double latitude, double longitude, int color) {
            float x = (float) ((worldX(longitude) - worldX(mCameraPosition.target.longitude)) * worldSize() + getWidth() / 2.0);
            float y = (float) ((worldY(latitude) - worldY(mCameraPosition.target.latitude)) * worldSize() + getHeight() / 2.0);
            mPaint.setColor(color);
            canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, mPaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFE8F5E9);
            for (MarkerOptions marker : mMarkers) {
                drawDot(canvas, marker.getPosition().latitude, marker.getPosition().longitude, Color.RED);
            }
            if (mMyLocationEnabled && mMyLocation != null) {
                drawDot(canvas, mMyLocation.getLatitude(), mMyLocation.getLongitude(), Color.BLUE);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && mOnMapClickListener != null) {
                mOnMapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
            }
            return true;
        }
    }
}
