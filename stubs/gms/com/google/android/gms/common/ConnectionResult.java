/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Play services
 * is a device service that no device here has; see README). Only the codes this app uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
