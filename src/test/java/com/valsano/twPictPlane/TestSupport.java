package com.valsano.twPictPlane;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.valsano.twPictPlane.util.Const;
import com.valsano.twPictPlane.util.TwitterCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;

import org.robolectric.Robolectric;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitterstandin.TwitterStandIn;

/** What the tests play: the gallery that shares an image, the browser, and Twitter's servers. */
class TestSupport {

	/** The gallery's provider: one image with its MIME type and orientation. */
	public static class ImageProvider extends ContentProvider {
		static File file;
		static String mimeType;
		static int orientation;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.MIME_TYPE,
					MediaStore.Images.ImageColumns.ORIENTATION });
			cursor.addRow(new Object[] { mimeType, orientation });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return mimeType;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Writes a red image of the given size. */
	static File image(String name, Bitmap.CompressFormat format, int width, int height) throws IOException {
		File file = new File(Files.createTempDirectory("gallery").toFile(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 100, out);
		}
		return file;
	}

	/** Shares the file through the gallery's provider, as content://. */
	static Intent shareFromGallery(File file, String mimeType, int orientation) {
		ImageProvider.file = file;
		ImageProvider.mimeType = mimeType;
		ImageProvider.orientation = orientation;
		Robolectric.setupContentProvider(ImageProvider.class, "gallery");
		return share(Uri.parse("content://gallery/images/1"));
	}

	static Intent share(Uri uri) {
		return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
	}

	/** Starts the stand-in on the port that twitter4j is pointed at. */
	static TwitterStandIn startTwitter() throws IOException {
		int port = URI.create(System.getProperty("twitter4j.restBaseURL")).getPort();
		return new TwitterStandIn(port, "http://twitter-client.local/callback",
				Files.createTempDirectory("media").toFile());
	}

	/** The browser: fetches the page and returns where it redirects. */
	static String browse(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		return connection.getHeaderField("Location");
	}

	/** Signs in at the stand-in and stores the access token as the settings screen does. */
	static void signIn(Context context) throws Exception {
		Twitter twitter = TwitterCreator.createTwitter(context);
		String redirect = browse(twitter.getOAuthRequestToken().getAuthenticationURL());
		AccessToken token = twitter.getOAuthAccessToken(Uri.parse(redirect).getQueryParameter("oauth_verifier"));
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(Const.KEY_ACCESS_TOKEN, token.getToken())
				.putString(Const.KEY_ACCESS_TOKEN_SECRET, token.getTokenSecret()).commit();
	}
}
