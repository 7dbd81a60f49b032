/*
 * Shows a two-button screen and returns the pressed answer to whichever activity started it for a
 * result. Both buttons get their listener from one factory and differ only in the result code they
 * report.
 */
package com.selmebex.hopster;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Asks whether to leave the app: yes answers RESULT_OK, no RESULT_CANCELED, and it closes.
 */
public class ExitConfirmation extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_confirmation);
		findViewById(R.id.exitYesBtn).setOnClickListener(answer(RESULT_OK));
		findViewById(R.id.exitNoBtn).setOnClickListener(answer(RESULT_CANCELED));
	}

	/**
	 * Each call builds a new listener that captures its code. setResult runs before finish, so the
	 * code is already set when the screen closes and reports back.
	 */
	private View.OnClickListener answer(final int resultCode) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(resultCode);
				finish();
			}
		};
	}
}
