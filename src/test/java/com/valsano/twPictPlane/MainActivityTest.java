package com.valsano.twPictPlane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void sharedImageIsPreviewedTurnedAndWithinHalfTheScreen() throws Exception {
		Intent intent = TestSupport.shareFromGallery(TestSupport.image("a.jpg", Bitmap.CompressFormat.JPEG, 800, 400), "image/jpeg", 90);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		Bitmap preview = ((BitmapDrawable) activity.imageViewSendPicture.getDrawable()).getBitmap();
		int halfScreen = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
				activity.getResources().getDisplayMetrics().heightPixels) / 2;
		assertEquals(halfScreen, preview.getHeight());
		assertEquals(halfScreen / 2, preview.getWidth(), 1);
		assertEquals(0xFFFF0000, preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2), 0x0A0A0A);
	}

	@Test
	public void withoutStreamTheScreenOpensWithoutPreview() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)).setup().get();

		assertNull(activity.photoUri);
		assertNull(activity.imageViewSendPicture.getDrawable());
	}

	@Test
	public void counterShowsWhatIsLeftAndInputStopsAtTheLimit() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int max = Integer.parseInt(activity.getString(R.string.maxTweetLength));

		activity.editTextTweet.setText("hello");
		assertEquals(Integer.toString(max - 5), activity.textViewCharRemaining.getText().toString());

		activity.editTextTweet.setText("x".repeat(max + 10));
		assertEquals(max, activity.editTextTweet.getText().length());
		assertEquals("0", activity.textViewCharRemaining.getText().toString());
	}

	@Test
	public void menuOpensSettingsThatShowTheVersion() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_main_setting));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyPreferenceActivity.class.getName(), next.getComponent().getClassName());

		MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class, next).setup().get();
		String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertEquals("1.0", versionName);
		assertEquals(versionName, settings.findPreference(settings.getString(R.string.pref_key_version)).getSummary());
	}
}
