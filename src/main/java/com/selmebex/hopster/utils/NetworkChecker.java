/*
 * Shows nothing: the check, the result and finish all happen in onCreate, so the caller gets its
 * answer as soon as the screen is created.
 */
package com.selmebex.hopster.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Answers RESULT_OK when the device has a connected network, RESULT_CANCELED when not, and
 * closes.
 */
public class NetworkChecker extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(new LocationService(this).isInternetEnabled() ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
