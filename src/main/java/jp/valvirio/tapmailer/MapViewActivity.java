/*
 * Lets the user pick a place on a map and hands it back to the caller. The result is either the
 * last tapped point or the device's own position, along with the camera zoom and a
 * reverse-geocoded address. A map tap, a press of the my-location button and the first location
 * fix each start a reverse-geocode request through RestTask. That request answers with a broadcast
 * whose action is unique to this instance; the receiver registered between onResume and onPause
 * parses it into mAddress and shows a toast. The action-bar home item packs the result into an
 * Intent, and onDestroy saves the last position and zoom so the next onCreate can place the
 * camera.
 */
package jp.valvirio.tapmailer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Map Activity
 * For Map locations
 */
public class MapViewActivity extends Activity {
    /**
     * Result code passed to setResult by the home action, whether or not a location could be
     * found.
     */
    public static final int RESULT_LOCATION = 1;

    /**
     * Extra keys of the result Intent: latitude and longitude are doubles, zoom is a float, and
     * address is a String that may be null.
     */
    public static final String INTENT_LATITUDE = "latitude";
    public static final String INTENT_LONGITUDE = "longitude";
    public static final String INTENT_ZOOM = "zoom";
    public static final String INTENT_ADDRESS = "address";

    /**
     * Zoom used when none has been saved. The first camera move uses the saved zoom minus 3, so
     * with the default the map opens at 11 and animates to 14 on the first fix.
     */
    private static final float DEFAULT_ZOOM = 14.0f;
    /**
     * These fields are static, so they outlive a single activity instance; onDestroy resets all
     * but the map for the next launch.
     */
    private static GoogleMap mGoogleMap = null;
    private static Location mMyLocation = null;
    private static String mAddress = null;
    private static boolean mMyLocationCentering = false;
    private static MarkerOptions mMyMarkerOptions = null;

    private static final String REVERSE_GEOCODE = "ReverseGeocode";    // geocode the address
    /**
     * A random UUID suffix makes the action different for every activity instance, so this
     * instance's receiver matches only the broadcasts of its own RestTask requests.
     */
    private final String mReverseGeocodeAction = REVERSE_GEOCODE + "." + UUID.randomUUID().toString();


    /**
     * Create an Intent
     *
     * @return
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MapViewActivity.class);
    }

    /**
     * onCreate
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a MapFragment with id map, because the result of
        // findFragmentById is cast to that type below.
        setContentView(R.layout.activity_map_view);

        // ActionBar
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setLogo(R.drawable.ic_actionbar_done);
        }

        // find mapview
        mGoogleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

        // If no map is returned, no listeners are installed; the home action can still answer from
        // the last known device location.
        if (mGoogleMap != null) {
            // get preference data
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // Coordinates are stored as strings because SharedPreferences has no double type; a
            // missing key parses "0" into 0.0.
            LatLng oldLatLng = new LatLng(
                    Double.valueOf(pref.getString("pref_mylocation_latitude", String.valueOf(0))),
                    Double.valueOf(pref.getString("pref_mylocation_longitude", String.valueOf(0)))
            );
            // Declared final so the location listener below can capture it.
            final float oldZoom = pref.getFloat("pref_mylocation_zoom", DEFAULT_ZOOM);

            // set camera position
            if (oldLatLng.latitude != 0.0 && oldLatLng.longitude != 0.0) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        oldLatLng, oldZoom - 3.0f);
                mGoogleMap.moveCamera(cameraUpdate);
            }

            // Listener
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    mMyLocation = location;
                    // The centering flag lets only the first non-null fix animate the camera and
                    // request an address. Later fixes just update mMyLocation until onDestroy
                    // resets the flag.
                    if (mMyLocation != null && mMyLocationCentering == false) {
                        mMyLocationCentering = true;
                        // set camera position
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                                new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()),
                                oldZoom
                        );
                        mGoogleMap.animateCamera(cameraUpdate);

                        // reverse geocoding
                        requestReverseGeocode(location.getLatitude(), location.getLongitude());
                    }
                }
            });
            // Dropping the marker makes the home action fall back to the device position.
            // Returning false lets the map still perform its default move to the user's location.
            mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // 自分の位置に移動するときはタップした地点を消す
                    mMyMarkerOptions = null;
                    mGoogleMap.clear();
                    // The tapped point's address goes too; my location is geocoded again.
                    mAddress = null;
                    if (mMyLocation != null) {
                        requestReverseGeocode(mMyLocation.getLatitude(), mMyLocation.getLongitude());
                    }
                    return false;
                }
            });
            // clear removes every overlay, so at most one tapped marker exists. Its options are
            // kept because the home action reads the position from them.
            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // タップした地点に目印を表示
                    mMyMarkerOptions = new MarkerOptions();
                    mMyMarkerOptions.position(latLng);
                    mGoogleMap.clear();
                    mGoogleMap.addMarker(mMyMarkerOptions);

                    // reverse geocoding
                    requestReverseGeocode(latLng.latitude, latLng.longitude);
                }
            });
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        // register broadcast receiver
        IntentFilter filter = new IntentFilter(mReverseGeocodeAction);
        // The receiver is registered only while the activity is resumed. A response that arrives
        // while paused is dropped, and mAddress keeps its earlier value.
        registerReceiver(reverseGeoCodeReceiver, filter);
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        // unregister broadcast receiver
        unregisterReceiver(reverseGeoCodeReceiver);
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        // Saves the device position, not a tapped point, together with the current zoom; the zoom
        // is kept only when a map exists. commit writes synchronously before the statics are
        // cleared.
        super.onDestroy();
        // save preference data
        if (mMyLocation != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("pref_mylocation_latitude", String.valueOf(mMyLocation.getLatitude()));
            editor.putString("pref_mylocation_longitude", String.valueOf(mMyLocation.getLongitude()));
            if (mGoogleMap != null) {
                editor.putFloat("pref_mylocation_zoom", mGoogleMap.getCameraPosition().zoom);
            }
            editor.commit();
        }

        // Clearing these statics means the next launch recenters on its first fix and starts with
        // no marker or address.
        mMyLocation = null;
        mAddress = null;
        mMyLocationCentering = false;
        mMyMarkerOptions = null;
    }

    /**
     * ActionBarのボタンがタップされた
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Done
            case android.R.id.home:
                /*
                 * 地図からの戻り結果
                 * 緯度経度・ズーム・住所を返す
                 */
                LatLng sendLatLng = null;
                // A tapped marker takes precedence. Otherwise a device position is used, falling
                // back to the last known location when no fix has arrived yet. If neither exists,
                // the Intent carries no extras, but RESULT_LOCATION is still set.
                if (mMyMarkerOptions != null) {
                    sendLatLng = mMyMarkerOptions.getPosition();
                } else {
                    if (mMyLocation == null) {
                        mMyLocation = getMyLocation();
                    }
                    if (mMyLocation != null) {
                        sendLatLng = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
                    }
                }

                Intent intent = new Intent();
                if (sendLatLng != null) {
                    intent.putExtra(INTENT_LATITUDE, sendLatLng.latitude);
                    intent.putExtra(INTENT_LONGITUDE, sendLatLng.longitude);
                    // Zoom is reported as 0 when there is no map.
                    intent.putExtra(INTENT_ZOOM, mGoogleMap != null ? mGoogleMap.getCameraPosition().zoom : 0f);
                    // The address is whatever parseReverseGeoCodeJSON stored last in this session.
                    intent.putExtra(INTENT_ADDRESS, mAddress);
                }
                setResult(RESULT_LOCATION, intent);

                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------+
    //        private function(s)                   |
    // ---------------------------------------------+
    /**
     * 位置情報を取得
     *
     * @return
     */
    private Location getMyLocation() {
        // LocationManager のインスタンス生成
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Criteriaオブジェクトを生成
        Criteria criteria = new Criteria();

        // Criteriaオブジェクトでプロバイダの選択基準を指定
        String provider = locationManager.getBestProvider(criteria, true);
        // 有効なプロバイダがない
        if (provider == null) {
            // A Criteria with no requirements, together with enabledOnly true, yields any enabled
            // provider. With none enabled there is nothing to ask, and getLastKnownLocation may
            // itself still return null.
            return null;
        }

        // 最後に取得された現在地を返す
        return locationManager.getLastKnownLocation(provider);
    }

    /**
     * Reverse geocode through RestTask
     *
     * @param latitude
     * @param longitude
     */
    private void requestReverseGeocode(double latitude, double longitude) {
        // 逆ジオコーディングのリクエストURLを組み立てる
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https");
        uriBuilder.encodedAuthority("maps.googleapis.com");
        uriBuilder.path("/maps/api/geocode/json");
        // The coordinates are joined with the default double formatting; for example 35.68 and
        // 139.76 give "35.68,139.76".
        uriBuilder.appendQueryParameter("latlng", latitude + "," + longitude);
        uriBuilder.appendQueryParameter("sensor", "true");
        // The default locale's language code, such as "ja", asks the service for formatted
        // addresses in that language.
        uriBuilder.appendQueryParameter("language", Locale.getDefault().getLanguage());
        HttpGet request = new HttpGet(uriBuilder.build().toString());

        // RestTaskでリクエストが完了するとBRが受け取る
        try {
            // start rest task
            RestTask task = new RestTask(this, mReverseGeocodeAction);
            // The request runs off the main thread, and onPostExecute broadcasts the body under
            // mReverseGeocodeAction. An exception thrown while starting the task is printed, and
            // the address stays as it was.
            task.execute(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 逆ジオコーディングの結果を受け取るレシーバ
     */
    private BroadcastReceiver reverseGeoCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is null when the request failed; the parser returns early in that case.
            String responseJSON = intent.getStringExtra(RestTask.HTTP_RESPONSE);
            parseReverseGeoCodeJSON(responseJSON);
        }
    };

    /**
     * JSONをパースして住所を取得→表示＆変数にセット
     *
     * @param json
     */
    private void parseReverseGeoCodeJSON(String json) {
        // リクエスト失敗時はレスポンスがない
        if (json == null) {
            return;
        }
        try {
            // Each result's formatted_address is assigned to mAddress in order until a non-empty
            // one is logged and toasted. An empty results array leaves mAddress unchanged, and a
            // missing key stops parsing with a stack trace, keeping whatever was already assigned.
            JSONObject jsonObject = new JSONObject(json);
            JSONArray results = jsonObject.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                String address = result.getString("formatted_address");
                mAddress = address;

                // 最初の住所のみ取得
                if (!address.equals("")) {
                    Log.d("Address", address);
                    Toast.makeText(this, address, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
