/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (see README): the camera
 * position that the stand-in GoogleMap moves to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
    final CameraPosition mCameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
    }
}
