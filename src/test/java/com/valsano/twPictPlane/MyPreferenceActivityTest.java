package com.valsano.twPictPlane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.valsano.twPictPlane.util.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyPreferenceActivityTest {
	TwitterStandIn twitter;
	MyPreferenceActivity settings;
	Preference twitterItem;
	SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		twitter = TestSupport.startTwitter();
		settings = Robolectric.setupActivity(MyPreferenceActivity.class);
		twitterItem = settings.findPreference(settings.getString(R.string.pref_key_twitter_auth));
		pref = PreferenceManager.getDefaultSharedPreferences(settings);
	}

	@After
	public void tearDown() {
		twitter.stop();
	}

	private void clickTwitterItem() {
		twitterItem.getOnPreferenceClickListener().onPreferenceClick(twitterItem);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the Twitter item and opens the sign-in screen that it asks for. */
	private OAuthWebActivity openSignInPage() {
		clickTwitterItem();
		ShadowActivity.IntentForResult web = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Const.REQUESTCODE_TWITTER, web.requestCode);
		return Robolectric.buildActivity(OAuthWebActivity.class, web.intent).setup().get();
	}

	/** The page redirects; the screen's result goes back to the settings. */
	private void redirect(OAuthWebActivity web, String url) {
		WebView webView = web.webViewOAuthContent;
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		assertTrue(web.isFinishing());
		shadowOf(settings).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInStoresTheIssuedAccessToken() throws Exception {
		assertEquals(settings.getString(R.string.pref_twitter_auth), twitterItem.getTitle());
		OAuthWebActivity web = openSignInPage();

		redirect(web, TestSupport.browse(shadowOf(web.webViewOAuthContent).getLastLoadedUrl()));

		String token = pref.getString(Const.KEY_ACCESS_TOKEN, null);
		assertNotNull(token);
		assertEquals(twitter.accessTokens.get(token), pref.getString(Const.KEY_ACCESS_TOKEN_SECRET, null));
		assertEquals(settings.getString(R.string.pref_twitter_clear_auth), twitterItem.getTitle());
	}

	@Test
	public void withoutRequestTokenTheAlertShowsAndNoWebScreen() {
		twitter.stop();

		clickTwitterItem();

		assertNull(shadowOf(settings).getNextStartedActivityForResult());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.cannotStartTwitterOAuth), shadowOf(alert).getMessage());
	}

	@Test
	public void refusedVerifierShowsSorryAndRemovesTokens() {
		pref.edit().putString(Const.KEY_ACCESS_TOKEN_SECRET, "partial").commit();
		OAuthWebActivity web = openSignInPage();

		redirect(web, "http://twitter-client.local/callback?oauth_verifier=forged");

		assertEquals(settings.getString(R.string.sorrySomethingIsWrong), ShadowToast.getTextOfLatestToast());
		assertNull(pref.getString(Const.KEY_ACCESS_TOKEN, null));
		assertNull(pref.getString(Const.KEY_ACCESS_TOKEN_SECRET, null));
		assertEquals(settings.getString(R.string.pref_twitter_auth), twitterItem.getTitle());
	}

	@Test
	public void signOutAsksFirstAndOkRemovesTheTokens() throws Exception {
		TestSupport.signIn(settings);
		settings.setPrefDispString();
		String token = pref.getString(Const.KEY_ACCESS_TOKEN, null);

		clickTwitterItem();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(token, pref.getString(Const.KEY_ACCESS_TOKEN, null));
		assertEquals(settings.getString(R.string.pref_twitter_clear_auth), twitterItem.getTitle());

		clickTwitterItem();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(pref.getString(Const.KEY_ACCESS_TOKEN, null));
		assertNull(pref.getString(Const.KEY_ACCESS_TOKEN_SECRET, null));
		assertEquals(settings.getString(R.string.pref_twitter_auth), twitterItem.getTitle());
	}
}
