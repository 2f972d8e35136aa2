/*
 * Loads the authorization URL given as the intent's data in a WebView, with cookies and cache
 * cleared, and tracks progress in the title bar. When a page matching the callback pattern starts
 * loading, it stops loading and returns RESULT_OK with the verifier query parameter under
 * Const.RETURN_PARAM_OAUTH_VERIFIER. Then it finishes.
 */
package com.valsano.twPictPlane;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valsano.twPictPlane.util.BaseActivity;
import com.valsano.twPictPlane.util.Const;

public class OAuthWebActivity extends BaseActivity {

	WebView webViewOAuthContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.oauth_web);

		webViewOAuthContent = (WebView) findViewById(R.id.WebViewOAuthContent);
		webViewOAuthContent.getSettings().setJavaScriptEnabled(true);
		webViewOAuthContent.getSettings().setSavePassword(false);

		// remove cookies
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Clearing cookies and cache forces a new sign-in instead of reusing an earlier session.
		cookieManager.removeAllCookie();
		webViewOAuthContent.clearCache(true);

		webViewOAuthContent.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				setProgressBarVisibility(false);
			}

			// catch the OAuth callback redirect carrying oauth_verifier
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setProgressBarVisibility(true);
				// query stripped so OAuth tokens are not logged
				Log.d(getString(R.string.logTag), "URL:" + Uri.parse(url).buildUpon().clearQuery().build());
				// Checked as loading starts, so the callback page is not loaded further. The
				// pattern needs at least one character before and after the marker.
				if (url.matches(".+twitter-client.local.+")) {
					// no need to check oauth_token
					if (!isFinishing()) {
						webViewOAuthContent.stopLoading();
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						// The extra still reaches the caller although it is added after setResult,
						// because setResult keeps this same Intent object.
						intent.putExtra(Const.RETURN_PARAM_OAUTH_VERIFIER, Uri.parse(url).getQueryParameter(Const.RETURN_PARAM_OAUTH_VERIFIER));
						finish();
					}
				}
			}
		});

		webViewOAuthContent.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebView reports 0 to 100 while the window progress bar spans 0 to 10000, so 50
				// becomes 5000.
				setProgress(newProgress * 100);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				setTitle(title);
			}
		});

		Intent intent = getIntent();
		webViewOAuthContent.loadUrl(intent.getDataString());
	}
}
