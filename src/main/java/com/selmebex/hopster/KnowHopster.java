/*
 * Displays a fixed about screen from its layout, with no input and no result for the caller.
 */
package com.selmebex.hopster;

import android.app.Activity;
import android.os.Bundle;

/**
 * The About screen: says what the app is.
 */
public class KnowHopster extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.know_hopster);
	}
}
