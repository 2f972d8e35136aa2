/*
 * Treats the user as authenticated when the default shared preferences hold any access token
 * string, even an empty one; the stored token secret is not checked.
 */
package com.valsano.twPictPlane.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AuthChecker {

	/**
	 * 認証済みかどうかをチェックする
	 * @param context {@link Context}
	 * @return True : 認証済み、False 未認証
	 */
	public static boolean isAuthed(final Context context) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String token = pref.getString(Const.KEY_ACCESS_TOKEN, null);
		return token != null;
	}
}
