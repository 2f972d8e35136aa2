package com.valsano.twPictPlane;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): shares the image file named by -Dimage to MainActivity, as a gallery would,
 * and prints what the screen shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareImageStart {

	@Test
	public void start() {
		File image = new File(System.getProperty("image")).getAbsoluteFile();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestSupport.share(Uri.fromFile(image))).setup().get();

		BitmapDrawable drawable = (BitmapDrawable) activity.imageViewSendPicture.getDrawable();
		Bitmap preview = drawable == null ? null : drawable.getBitmap();
		System.out.println("Shared:          " + image);
		System.out.println("Preview:         " + (preview == null ? "none" : preview.getWidth() + "x" + preview.getHeight()));
		System.out.println("Characters left: " + activity.textViewCharRemaining.getText());
		System.out.println("Send:            " + (activity.buttonSend.isEnabled() ? "enabled" : "disabled (sign in to Twitter in the settings)"));
	}
}
