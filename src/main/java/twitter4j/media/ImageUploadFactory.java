package twitter4j.media;

import twitter4j.auth.AuthorizationFactory;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;

/**
 * Creates the uploader for a {@link MediaProvider}; takes the place of twitter4j-media-support's
 * factory, which knows no pic.twitter.com.
 */
public class ImageUploadFactory {
	private final Configuration conf;

	/**
	 * pic.twitter.com needs no API key, so the application's name and URL are not sent.
	 */
	public ImageUploadFactory(Configuration conf, String appName, String appUrl) {
		this.conf = conf;
	}

	public ImageUpload getInstance(MediaProvider mediaProvider) {
		// PIC_TWITTER is the only provider; it posts with the configuration's OAuth tokens.
		return new PicTwitterUpload(conf, (OAuthAuthorization) AuthorizationFactory.getInstance(conf));
	}
}
