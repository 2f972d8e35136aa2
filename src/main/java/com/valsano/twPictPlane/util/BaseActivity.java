package com.valsano.twPictPlane.util;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Base of the app's screens: reports their start and stop to Google Analytics.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
