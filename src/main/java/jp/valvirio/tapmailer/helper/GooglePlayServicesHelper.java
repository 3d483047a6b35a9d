/*
 * Checks whether Google Play services can be used from the given activity and returns true only on
 * SUCCESS. On any other result it logs the code. When the error is user-recoverable it also shows
 * the library's error dialog, but it still returns false.
 */
package jp.valvirio.tapmailer.helper;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesHelper {

	static final String LOG_TAG = "GooglePlayServicesHelper";
	/**
	 * Request code handed to the error dialog; a result from that dialog comes back to the
	 * activity under this code.
	 */
	static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static boolean isGooglePlayServicesAvailable(Activity activity) {
		int resultCode;
		boolean result = false;

		// Google Play Servicesが利用可能かどうか確認する
		resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity.getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.d(LOG_TAG,
					"GooglePlayServicesUtil.isGooglePlayServicesAvailable("
							+ resultCode + ")");
			// エラー発生時
			if (GooglePlayServicesUtil
					.isUserRecoverableError(resultCode)) {
				// エラーダイアログ表示
				GooglePlayServicesUtil
						.getErrorDialog(resultCode, activity,
								PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.d(LOG_TAG,
						"GooglePlayServicesUtil.isUserRecoverableError("
								+ resultCode + ")");
			}
		} else {
			result = true;
		}

		return result;
	}
}
