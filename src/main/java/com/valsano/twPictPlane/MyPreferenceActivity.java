/*
 * Settings screen that shows the app version and one entry that either starts Twitter OAuth
 * authorization or clears the stored access token. The twitter field holds the client carrying the
 * pending request token. It is set through setTwitter or resetAuth and survives recreation through
 * the saved instance state. When the page returns with REQUESTCODE_TWITTER and RESULT_OK, a
 * background task exchanges the verifier for an access token and stores its token and secret in
 * the default preferences. Any failure clears them again.
 */
package com.valsano.twPictPlane;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valsano.twPictPlane.util.AuthChecker;
import com.valsano.twPictPlane.util.Const;
import com.valsano.twPictPlane.util.TwitterCreator;
import com.valsano.twPictPlane.util.TwitterOAuthPreparationTask;
import com.google.android.gms.analytics.GoogleAnalytics;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

public class MyPreferenceActivity extends PreferenceActivity {

	Preference prefAuth;
	SharedPreferences pref;
	Twitter twitter;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		// show version
		Preference prefVersion = findPreference(getString(R.string.pref_key_version));
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the summary keeps whatever the preference XML defines.
			prefVersion.setSummary(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Recreated while the OAuth web page was open: the client keeps the request token.
		if (savedInstanceState != null) {
			twitter = (Twitter) savedInstanceState.getSerializable("twitter");
		}
		prefAuth = findPreference(getString(R.string.pref_key_twitter_auth));
		setPrefDispString();

		prefAuth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// When already authorized, the user is asked before clearing, and Cancel only
				// closes the dialog. Otherwise a progress dialog is shown and handed to the
				// preparation task.
				if (AuthChecker.isAuthed(MyPreferenceActivity.this)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MyPreferenceActivity.this);
					builder.setTitle(R.string.msg_confirmation);
					builder.setMessage(R.string.msg_clearAuthInfo);
					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							resetAuth();
						}
					});
					builder.setNegativeButton(R.string.Cancel, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					ProgressDialog dialog = new ProgressDialog(MyPreferenceActivity.this);
					dialog.setMessage(getString(R.string.startTwitterOAuth));
					dialog.show();
					TwitterOAuthPreparationTask newTask = new TwitterOAuthPreparationTask(MyPreferenceActivity.this, dialog);
					newTask.execute();
				}
				// Returning false leaves the preference's default click handling in place.
				return false;
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Analytics start and stop are paired with the screen's visible lifetime.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so the request token outlives a recreation while the authorization page is open.
		outState.putSerializable("twitter", twitter);
	}

	protected void setPrefDispString() {
		if (AuthChecker.isAuthed(this)) {
			prefAuth.setTitle(R.string.pref_twitter_clear_auth);
		} else {
			prefAuth.setTitle(R.string.pref_twitter_auth);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result of the OAuth web page; the verifier it returns is exchanged for an access
		// token.
		if (requestCode == Const.REQUESTCODE_TWITTER && resultCode == RESULT_OK) {
			new AsyncTask<Void, Void, Exception>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// The title is blanked while the exchange runs and restored by
					// setPrefDispString in onPostExecute.
					prefAuth.setTitle("");
				}

				@Override
				protected Exception doInBackground(Void... params) {
					Exception retException = null;
					try {
						// Uses the Twitter instance passed in through setTwitter (or restored on
						// recreation); its request token must match the verifier.
						AccessToken accessToken = twitter.getOAuthAccessToken(intent.getStringExtra(Const.RETURN_PARAM_OAUTH_VERIFIER));

						// Written with commit, which is synchronous, on the worker thread.
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(Const.KEY_ACCESS_TOKEN, accessToken.getToken());
						editor.putString(Const.KEY_ACCESS_TOKEN_SECRET, accessToken.getTokenSecret());
						editor.commit();
					} catch (Exception e) {
						retException = e;
					}
					return retException;
				}

				protected void onPostExecute(Exception result) {
					super.onPostExecute(result);
					if (result != null) {
						if (result.getMessage() != null) {
							Log.d(getString(R.string.logTag), result.getMessage());
						}
						Toast.makeText(MyPreferenceActivity.this, R.string.sorrySomethingIsWrong, Toast.LENGTH_LONG).show();
						// Clears any stored token and replaces the client, so the next attempt
						// starts from a new client.
						resetAuth();
					}
					setPrefDispString();
				}
			}.execute();
		}
	}

	/**
	 * Runs on the UI thread, from the confirmation dialog and after a failed exchange. It removes
	 * both token keys, swaps in a new client from TwitterCreator, and updates the entry's title.
	 */
	void resetAuth() {
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(Const.KEY_ACCESS_TOKEN);
		editor.remove(Const.KEY_ACCESS_TOKEN_SECRET);
		editor.commit();
		twitter = TwitterCreator.createTwitter(this);
		setPrefDispString();
	}

	public void setTwitter(Twitter twitter) {
		this.twitter = twitter;
	}

}
