/*
 * Receives an image shared through Intent.EXTRA_STREAM, shows a scaled preview, and uploads it
 * with the typed comment to pic.twitter through twitter4j. onCreate wires the views and calls
 * loadImageFromUri, which fills photoUri, fileType and orientation before the banner ad is built.
 * The send task later reads those three fields on its worker thread through doUploadImage. That
 * method either streams the original bytes or sends a resized re-encoding. Sending is enabled only
 * while AuthChecker reports credentials.
 */
package com.valsano.twPictPlane;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsano.twPictPlane.util.AuthChecker;
import com.valsano.twPictPlane.util.BaseActivity;
import com.valsano.twPictPlane.util.Const;
import com.valsano.twPictPlane.util.OAuthConfigurationCreator;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import twitter4j.TwitterException;
import twitter4j.conf.Configuration;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class MainActivity extends BaseActivity {
	private AdView adView;

	EditText editTextTweet;
	TextView textViewCharRemaining;
	ImageView imageViewSendPicture;
	Button buttonSend;
	LinearLayout linearLayoutAdSpace;

	Uri photoUri;
	/**
	 * MIME type from the provider row. It stays null when the URI is not a content URI, so
	 * doUploadImage falls back to the path's ending. It is empty when the query finds no row,
	 * which leads to JPEG.
	 */
	String fileType;
	/**
	 * Rotation in degrees, applied when resizing; 0 when there is no row, no ORIENTATION column,
	 * or no content URI.
	 */
	int orientation;

	SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		linearLayoutAdSpace = (LinearLayout) findViewById(R.id.linearLayoutAdSpace);

		editTextTweet = (EditText) findViewById(R.id.editTextTweet);
		textViewCharRemaining = (TextView) findViewById(R.id.textViewCharRemaining);
		buttonSend = (Button) findViewById(R.id.buttonSend);
		imageViewSendPicture = (ImageView) findViewById(R.id.imageViewSendPicture);

		// The limit from the string resource is used twice: the LengthFilter refuses extra input,
		// and the watcher shows what remains. For example, a limit of 140 with 100 characters
		// typed shows 40.
		final int maxTweetLength = Integer.parseInt(getString(R.string.maxTweetLength));
		editTextTweet.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxTweetLength) });
		editTextTweet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textViewCharRemaining.setText(Integer.toString(maxTweetLength - editTextTweet.getText().length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		buttonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The task returns the caught TwitterException instead of throwing, so
				// onPostExecute on the UI thread can tell success (null) from failure.
				new AsyncTask<Void, Void, TwitterException>() {

					ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						progressDialog = new ProgressDialog(MainActivity.this);
						progressDialog.setIndeterminate(true);
						progressDialog.setMessage(getString(R.string.sendingTweet));
						progressDialog.show();
					}

					@Override
					protected TwitterException doInBackground(Void... params) {
						Configuration conf = OAuthConfigurationCreator.createOAuthConfiguration(MainActivity.this);
						ImageUploadFactory factory = new ImageUploadFactory(conf, getString(R.string.app_name), getString(R.string.app_url));
						ImageUpload imageUpload = factory.getInstance(MediaProvider.PIC_TWITTER);
						String comment = editTextTweet.getText().toString();

						// Target longest side in pixels, kept as a string preference; 0 means
						// upload the original bytes unchanged.
						int imageWidth = Integer.parseInt(pref.getString(getString(R.string.pref_key_image_resize), getString(R.string.pref_default_image_resize)));
						TwitterException retException = null;
						try {
							doUploadImage(imageUpload, comment, imageWidth);
						} catch (TwitterException e) {
							retException = e;
						}

						return retException;
					}

					@Override
					protected void onPostExecute(TwitterException result) {
						super.onPostExecute(result);

						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (result != null) {
							Toast.makeText(MainActivity.this, R.string.sorrySomethingIsWrong, Toast.LENGTH_LONG).show();
							if (result.getMessage() != null) {
								Log.d(getString(R.string.logTag), result.getMessage());
							}
						} else {
							// Success closes the screen; on failure it stays open so the send can
							// be retried.
							finish();
						}
					}
				}.execute();
			}
		});
		loadImageFromUri();

		setupAd();
	}

	/**
	 * onResume, onPause and onDestroy call adView without a null check, so this must run in
	 * onCreate first. The emulator is registered as a test device.
	 */
	private void setupAd() {
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");

		linearLayoutAdSpace.addView(adView);

		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume, so returning from settings after authorizing enables the
		// button.
		buttonSend.setEnabled(AuthChecker.isAuthed(this));

		adView.resume();
	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_main_setting:
			Intent intent = new Intent(this, MyPreferenceActivity.class);
			startActivity(intent);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Decodes the image so its longest side is at most imageWidth, rotated by orientation degrees.
	 * Any exception, such as a missing stream or an undecodable image, yields null. The first pass
	 * reads only dimensions and consumes the stream, so it is opened again.
	 */
	private Bitmap resizeImage(Uri photoUri, int imageWidth, int orientation) {
		Bitmap bitmap = null;
		try {
			InputStream is = getContentResolver().openInputStream(photoUri);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(is, null, opt);
			is.close();

			// Halves the longest side while its half still exceeds the target, giving a
			// power-of-two sample size. For example, 4000 with target 1000 halves to 2000 and
			// stops there, because 1000 is not greater than 1000, so sampleSize is 2.
			int orgWidth = Math.max(opt.outWidth, opt.outHeight);
			int pow = 0;
			while (orgWidth / 2 > imageWidth) {
				orgWidth = orgWidth / 2;
				pow++;
			}
			int sampleSize = (int) Math.pow(2.0, pow);

			opt.inJustDecodeBounds = false;
			opt.inSampleSize = sampleSize;

			is = getContentResolver().openInputStream(photoUri);
			Bitmap imageBitmap = BitmapFactory.decodeStream(is, null, opt);
			is.close();

			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// After decoding, outWidth and outHeight hold the sampled size, and the remaining
			// factor brings the longest side to the target, e.g. 1000 / 2000 = 0.5. Smaller images
			// are not enlarged.
			if (Math.max(opt.outWidth, opt.outHeight) > imageWidth) {
				int scaledWidth = Math.max(opt.outWidth, opt.outHeight);
				float scale = (float) imageWidth / scaledWidth;
				matrix.postScale(scale, scale);
			}
			bitmap = Bitmap.createBitmap(imageBitmap, 0, 0, opt.outWidth, opt.outHeight, matrix, true);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Encodes the whole bitmap in memory so the upload receives file bytes rather than raw pixels.
	 */
	private InputStream openBitmapInputStream(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(format, quality, bos);
		byte[] bitmapData = bos.toByteArray();

		return new ByteArrayInputStream(bitmapData);
	}

	/**
	 * Any failure reading EXTRA_STREAM, such as an intent without extras, leaves photoUri null. In
	 * that case no preview is shown, and sending later fails with the no-image error.
	 */
	private void loadImageFromUri() {
		try {
			Intent intent = getIntent();
			photoUri = Uri.parse(intent.getExtras().get(Intent.EXTRA_STREAM).toString());
		} catch (Exception e) {
			photoUri = null;
			if (e.getMessage() != null) {
				Log.d(getString(R.string.logTag), e.getMessage());
			}
		}
		if (photoUri != null) {
			Log.d(getString(R.string.logTag), "photoUri = " + photoUri.toString());
			if (photoUri.getScheme().equals("content")) {
				String[] projection = null;
				// A null projection returns all columns. With no row, the method returns before
				// the preview, leaving fileType empty and orientation 0.
				Cursor fileCursor = managedQuery(photoUri, projection, null, null, null);
				fileType = "";
				orientation = 0;
				if (!fileCursor.moveToFirst()) {
					return;
				}
				fileType = fileCursor.getString(fileCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));
				try {
					orientation = fileCursor.getInt(fileCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
				} catch (Exception e) {
					// ignore
				}
			} else {
				// disabled
				Log.d(getString(R.string.logTag), "Content Provider Disabled");
				orientation = 0;
			}

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			int width = disp.getWidth();
			int height = disp.getHeight();
			// The preview target is half the longer screen side, e.g. 1920 by 1080 gives 960.
			int windowSize = Math.max(width, height);

			Bitmap resizedBitmap = resizeImage(photoUri, windowSize / 2, orientation);
			imageViewSendPicture.setImageBitmap(resizedBitmap);

		}
	}

	/**
	 * Picks the encoding and file name from the MIME type when it is known, otherwise from the
	 * URI's last path segment. PNG is chosen only when that text ends in png; anything else is
	 * JPEG. The returned upload string is not used by the send task.
	 */
	protected String doUploadImage(ImageUpload imageUpload, String comment, int imageWidth) throws TwitterException {
		String fileName;
		Bitmap.CompressFormat format;
		// Opened without a shared image: reported like any other failed upload.
		if (photoUri == null) {
			throw new TwitterException("No image to upload");
		}
		if (fileType != null) {
			if (fileType.toLowerCase().endsWith("png")) {
				format = Bitmap.CompressFormat.PNG;
				fileName = "image.png";
			} else {
				format = Bitmap.CompressFormat.JPEG;
				fileName = "image.jpg";
			}
		} else if (photoUri.getLastPathSegment().endsWith("png")) {
			format = Bitmap.CompressFormat.PNG;
			fileName = "image.png";
		} else {
			format = Bitmap.CompressFormat.JPEG;
			fileName = "image.jpg";
		}

		InputStream uploadImageInputStream = getUploadImageInputStream(imageWidth, orientation, format);

		return imageUpload.upload(fileName, uploadImageInputStream, comment);
	}

	/**
	 * With width 0 the provider's bytes are sent as is, so neither rotation nor format applies;
	 * otherwise the image is resized, rotated and re-encoded. A missing file or an unreadable
	 * image becomes a TwitterException, so the send task reports it like any upload failure.
	 */
	private InputStream getUploadImageInputStream(int imageWidth, int orientation, Bitmap.CompressFormat format) throws TwitterException {
		InputStream inputStream;
		if (imageWidth == 0) {
			// original size
			try {
				inputStream = getContentResolver().openInputStream(photoUri);
			} catch (FileNotFoundException e) {
				throw new TwitterException(e);
			}
		} else {
			// resized
			Bitmap bitmap = resizeImage(photoUri, imageWidth, orientation);
			if (bitmap == null) {
				throw new TwitterException("Could not read the image");
			}
			// PNG ignores the quality.
			inputStream = openBitmapInputStream(bitmap, format, Const.IMAGE_QUALITY);
		}

		return inputStream;
	}

}
