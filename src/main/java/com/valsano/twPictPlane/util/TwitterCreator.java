package com.valsano.twPictPlane.util;

import android.content.Context;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

public class TwitterCreator {

	/**
	 * {@link Context}より、{@link Twitter}を生成する
	 * @param context {@link Context}
	 * @return {@link Twitter}
	 */
	public static Twitter createTwitter(final Context context) {
		// Each call builds a fresh instance from the tokens stored at that moment.
		final TwitterFactory twitterFactory = new TwitterFactory(
				OAuthConfigurationCreator.createOAuthConfiguration(context));
		return twitterFactory.getInstance();
	}
}
