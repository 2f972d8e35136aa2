/*
 * Builds a twitter4j Configuration from the fixed consumer key and secret in Const plus the access
 * token and secret saved in the default shared preferences, so each call reflects whatever login
 * was last stored.
 */
package com.valsano.twPictPlane.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * OAuth認証に使う為の{@link Configuration}を生成する
 *
 */
public class OAuthConfigurationCreator {

	/**
	 * {@link Context}より、OAuth認証に使う為の{@link Configuration}を生成する
	 * @param context {@link Context}
	 * @return {@link Configuration}
	 */
	public static Configuration createOAuthConfiguration(final Context context) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Both reads fall back to null when nothing is saved, so the builder gets no access token,
		// as when no login has been stored yet.
		final String token = pref.getString(Const.KEY_ACCESS_TOKEN, null );
		final String tokenSecret = pref.getString( Const.KEY_ACCESS_TOKEN_SECRET, null );

		final ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey( Const.TWITTER_CONSUMER_KEY );
		builder.setOAuthConsumerSecret( Const.TWITTER_CONSUMER_SECRET );
		builder.setOAuthAccessToken(token);
		builder.setOAuthAccessTokenSecret(tokenSecret);
		return builder.build();
	}
}
