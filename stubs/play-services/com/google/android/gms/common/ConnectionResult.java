// Stand-in for the Play services class ConnectionResult.
package com.google.android.gms.common;

/**
 * Has no error code or resolution here, unlike the Play services class.
 */
public class ConnectionResult {
}
