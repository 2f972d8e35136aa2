package com.valsano.twPictPlane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valsano.twPictPlane.util.Const;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
	TwitterStandIn twitter;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		twitter = TestSupport.startTwitter();
	}

	@After
	public void tearDown() {
		twitter.stop();
	}

	private MainActivity send(Intent share, String width, String comment) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_image_resize), width).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
		activity.editTextTweet.setText(comment);
		assertTrue(activity.buttonSend.isEnabled());
		activity.buttonSend.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void sendPostsCommentAndTurnedImageAtChosenWidthThenCloses() throws Exception {
		TestSupport.signIn(RuntimeEnvironment.getApplication());
		File file = TestSupport.image("a.jpg", Bitmap.CompressFormat.JPEG, 800, 400);

		MainActivity activity = send(TestSupport.shareFromGallery(file, "image/jpeg", 90), "480", "Hello \"sky\"");

		assertTrue(activity.isFinishing());
		TwitterStandIn.Upload upload = twitter.uploads.get(0);
		assertEquals("Hello \"sky\"", upload.status);
		assertEquals("image.jpg", upload.fileName);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload.data));
		assertEquals(240, image.getWidth());
		assertEquals(480, image.getHeight());
		assertEquals(0xFF0000, image.getRGB(120, 240) & 0xFFFFFF, 0x0A0A0A);
	}

	@Test
	public void widthZeroSendsTheOriginalBytes() throws Exception {
		TestSupport.signIn(RuntimeEnvironment.getApplication());
		File file = TestSupport.image("a.jpg", Bitmap.CompressFormat.JPEG, 800, 400);

		send(TestSupport.shareFromGallery(file, "image/jpeg", 90), "0", "original");

		assertArrayEquals(Files.readAllBytes(file.toPath()), twitter.uploads.get(0).data);
	}

	@Test
	public void pngIsChosenByMimeTypeOrElseByFileName() throws Exception {
		TestSupport.signIn(RuntimeEnvironment.getApplication());
		File png = TestSupport.image("a.png", Bitmap.CompressFormat.PNG, 300, 200);
		byte[] pngSignature = { (byte) 0x89, 'P', 'N', 'G' };

		// content://gallery/images/1 has no suffix, so only the MIME type can tell; a file:// Uri has none.
		send(TestSupport.shareFromGallery(png, "image/png", 0), "100", "by type");
		send(TestSupport.share(Uri.fromFile(png)), "100", "by name");

		for (TwitterStandIn.Upload upload : twitter.uploads) {
			assertEquals("image.png", upload.fileName);
			assertArrayEquals(pngSignature, Arrays.copyOf(upload.data, 4));
		}
		assertEquals(2, twitter.uploads.size());
	}

	@Test
	public void sendIsDisabledWhenSignedOut() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertFalse(activity.buttonSend.isEnabled());
	}

	@Test
	public void refusedUploadShowsSorryAndKeepsTheScreen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Const.KEY_ACCESS_TOKEN, "not-issued").putString(Const.KEY_ACCESS_TOKEN_SECRET, "x").commit();
		File file = TestSupport.image("a.jpg", Bitmap.CompressFormat.JPEG, 800, 400);

		MainActivity activity = send(TestSupport.shareFromGallery(file, "image/jpeg", 0), "480", "refused");

		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.sorrySomethingIsWrong), ShadowToast.getTextOfLatestToast());
		assertEquals("refused", activity.editTextTweet.getText().toString());
		assertNotNull(activity.imageViewSendPicture.getDrawable());
		assertTrue(twitter.uploads.isEmpty());
	}

	@Test
	public void sendWithoutAReadableImageShowsSorryAndKeepsTheScreen() throws Exception {
		TestSupport.signIn(RuntimeEnvironment.getApplication());
		File broken = File.createTempFile("broken", ".jpg");
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });

		// Opened with no image at all, then shared one that cannot be decoded for resizing.
		for (Intent share : new Intent[] { new Intent(Intent.ACTION_MAIN), TestSupport.shareFromGallery(broken, "image/jpeg", 0) }) {
			assertFalse(send(share, "480", "no picture").isFinishing());
		}
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sorrySomethingIsWrong), ShadowToast.getTextOfLatestToast());
		assertTrue(twitter.uploads.isEmpty());
	}
}
