/*
 * Fetches the location and connectivity system services once, at construction. It then answers
 * whether a provider is on, what that provider's last fix is, and whether a network connection is
 * up. Every query reads the current system state, and only the two manager references are kept.
 */
package com.selmebex.hopster.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's location providers and network state.
 */
public class LocationService {

	private LocationManager _locationManager;
	private ConnectivityManager _connectivityManager;

	public LocationService(Context context) {
		_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The provider's last known fix, or null when it has none or is switched off.
	 */
	public Location getLocation(String provider) {
		// The enabled check comes first, so a switched-off provider yields null without its fix
		// ever being asked for.
		if (!_locationManager.isProviderEnabled(provider))
			return null;
		return _locationManager.getLastKnownLocation(provider);
	}

	public boolean isNetworkEnabled() {
		return _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isInternetEnabled() {
		NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
		// No active network gives null info, which counts as offline. An active network that is
		// not connected also gives false.
		return info != null && info.isConnected();
	}
}
