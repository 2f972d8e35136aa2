/*
 * Runs the first step of Twitter OAuth login off the main thread: doInBackground builds a Twitter
 * client from stored preferences and fetches a request token's authentication URL. onPostExecute
 * then runs on the UI thread, dismisses the progress dialog passed in, and either opens
 * OAuthWebActivity with that URL or shows an alert. The client is kept in a field between the two
 * steps and passed to the activity through setTwitter before the web activity is started for a
 * result under Const.REQUESTCODE_TWITTER.
 */
package com.valsano.twPictPlane.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.valsano.twPictPlane.MyPreferenceActivity;
import com.valsano.twPictPlane.OAuthWebActivity;
import com.valsano.twPictPlane.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class TwitterOAuthPreparationTask extends AsyncTask<Void, Void, String> {

	/**
	 * Written on the background thread and read in onPostExecute; the activity receives this same
	 * instance only after the URL was obtained.
	 */
	private Twitter twitter;
	private MyPreferenceActivity mActivity;

	private ProgressDialog mProgressDialog;

	public TwitterOAuthPreparationTask(
			final MyPreferenceActivity activity,
			final ProgressDialog progressDialog) {
		this.mActivity = activity;
		this.mProgressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(final Void... params) {
		String redirectUrlStr = null;

		// Twitterインスタンスの作成
		twitter = TwitterCreator.createTwitter(mActivity);
		try {
			// Twitter OAuth用 RequestTokenの取得
			final RequestToken requestToken = twitter.getOAuthRequestToken();
			// 認証用URLの取得
			redirectUrlStr = requestToken.getAuthenticationURL();
		} catch (final TwitterException e) {
			// 何もしない
		}
		// A TwitterException leaves the URL null, which onPostExecute turns into the alert instead
		// of a crash.
		return redirectUrlStr;
	}

	@Override
	protected void onPostExecute(final String result) {
		super.onPostExecute(result);
		// ProgressDialog開放
		mProgressDialog.dismiss();
		// コールバックURLがnullでない場合(TwitterOAuth準備に成功した場合)
		if ( result != null ) {
			// TwitterInstanceをPreferenceActivity側にセットする
			mActivity.setTwitter(twitter);
			final Intent intent = new Intent(
					mActivity,
					OAuthWebActivity.class);
			intent.setData( Uri.parse(result) );
			mActivity.startActivityForResult(
					intent,
					Const.REQUESTCODE_TWITTER);
		} else {
			// AlertDialogの表示
			final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage( R.string.cannotStartTwitterOAuth );
			builder.setPositiveButton( R.string.OK, null );
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
