package jp.valvirio.tapmailer;

import static jp.valvirio.tapmailer.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import geocoding.GeocodingServer;

@RunWith(TapMailerTestRunner.class)
public class MapViewActivityTest {

    static final String TOKYO_STATION = "1 Chome Marunouchi, Chiyoda City, Tokyo 100-0005, Japan";
    private static final String SHIBAKOEN = "4 Chome-2-8 Shibakoen, Minato City, Tokyo 105-0011, Japan";
    private static final String OSAKA_UMEDA = "3 Chome-1-1 Umeda, Kita Ward, Osaka 530-0001, Japan";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
    private ActivityController<MapViewActivity> mController;

    private MapViewActivity open() throws Exception {
        GeocodingServer.start();
        mController = Robolectric.buildActivity(MapViewActivity.class, MapViewActivity.createIntent(mContext)).setup();
        return mController.get();
    }

    @After
    public void close() {
        if (!mController.get().isDestroyed()) {
            mController.destroy();
        }
    }

    private GoogleMap map() {
        return ((MapFragment) mController.get().getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /** taps the map east of its centre */
    private void tapEastOfCentre() {
        View mapView = ((ViewGroup) mController.get().getFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(0);
        float x = mapView.getWidth() / 2f + 50, y = mapView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** waits until RestTask's request has come back and its broadcast has been handled */
    static void waitForRequests() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            Thread.sleep(50);
        } while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
        idle();
    }

    private Intent done() {
        tapMenu(mController.get(), android.R.id.home);
        assertEquals(MapViewActivity.RESULT_LOCATION, shadowOf(mController.get()).getResultCode());
        return shadowOf(mController.get()).getResultIntent();
    }

    @Test
    public void firstFixCentresTapMarksButtonClearsAndDoneReturnsMyLocation() throws Exception {
        mPref.edit().putString("pref_mylocation_latitude", "35.0").putString("pref_mylocation_longitude", "135.0")
                .putFloat("pref_mylocation_zoom", 12f).commit();
        open();
        assertEquals(135.0, map().getCameraPosition().target.longitude, 1e-9);
        assertEquals(9f, map().getCameraPosition().zoom, 0f);

        fix(35.681236, 139.767125);
        waitForRequests();
        assertEquals(TOKYO_STATION, ShadowToast.getTextOfLatestToast());
        assertEquals(139.767125, map().getCameraPosition().target.longitude, 1e-9);
        assertEquals(12f, map().getCameraPosition().zoom, 0f);
        fix(35.0, 139.0);
        assertEquals(139.767125, map().getCameraPosition().target.longitude, 1e-9);

        tapEastOfCentre();
        waitForRequests();
        ((ViewGroup) mController.get().getFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(1).performClick();
        waitForRequests();
        Intent result = done();
        assertEquals(35.0, result.getDoubleExtra(MapViewActivity.INTENT_LATITUDE, 0), 1e-9);
        assertEquals(139.0, result.getDoubleExtra(MapViewActivity.INTENT_LONGITUDE, 0), 1e-9);
        assertEquals(12f, result.getFloatExtra(MapViewActivity.INTENT_ZOOM, 0), 0f);
        assertEquals(SHIBAKOEN, result.getStringExtra(MapViewActivity.INTENT_ADDRESS));

        mController.destroy();
        assertEquals("139.0", mPref.getString("pref_mylocation_longitude", ""));
    }

    @Test
    public void tappedPointIsGeocodedAndReturned() throws Exception {
        mPref.edit().putString("pref_mylocation_latitude", "34.702485").putString("pref_mylocation_longitude", "135.495951")
                .putFloat("pref_mylocation_zoom", 17f).commit();
        open();
        tapEastOfCentre();
        waitForRequests();
        assertEquals(OSAKA_UMEDA, ShadowToast.getTextOfLatestToast());
        Intent result = done();
        assertEquals(34.702485, result.getDoubleExtra(MapViewActivity.INTENT_LATITUDE, 0), 1e-6);
        assertTrue(result.getDoubleExtra(MapViewActivity.INTENT_LONGITUDE, 0) > 135.495951);
        assertEquals(OSAKA_UMEDA, result.getStringExtra(MapViewActivity.INTENT_ADDRESS));
    }

    @Test
    public void failedRequestChangesNothingAndDoneFallsBackToLastKnown() throws Exception {
        open();
        fix(35.681236, 139.767125);
        waitForRequests();
        GeocodingServer.stop();
        int toasts = ShadowToast.shownToastCount();
        tapEastOfCentre();
        waitForRequests();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(TOKYO_STATION, done().getStringExtra(MapViewActivity.INTENT_ADDRESS));
        mController.destroy();

        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setLatitude(43.068661);
        known.setLongitude(141.350755);
        LocationManager locationManager = mContext.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        open();
        Intent result = done();
        assertEquals(141.350755, result.getDoubleExtra(MapViewActivity.INTENT_LONGITUDE, 0), 1e-9);
        assertNull(result.getStringExtra(MapViewActivity.INTENT_ADDRESS));
    }
}
