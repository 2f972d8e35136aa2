package com.valsano.twPictPlane.util;

/**
 * REQUESTCODE_TWITTER is the request code used when the OAuth web screen is started, so the
 * activity's result handling must compare against this same value.
 */
public class Const {

	/** Twitterからのコールバックを受け取るためのリクエストコード */
	public static final int REQUESTCODE_TWITTER = 0;

	/** Twitterアプリケーションごとに割り当てられるコンシューマ キー */
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";

	/** Twitterアプリケーションごとに割り当てられるコンシューマ シークレット */
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/** access token preference key */
	public static final String KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";

	/** access token secret preference key */
	public static final String KEY_ACCESS_TOKEN_SECRET = "KEY_ACCESS_TOKEN_SECRET";

	/** AdMob 公開ID */
	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID"; // 開発者ID

	/** JPEGの圧縮率 */
	public static final int IMAGE_QUALITY = 95;

	/** Parameter from Twitter */
	public static final String RETURN_PARAM_OAUTH_VERIFIER = "oauth_verifier";

}
