package twitter4j.media;

/**
 * Image upload services; takes the place of twitter4j-media-support's enum, which lacks
 * pic.twitter.com.
 */
public enum MediaProvider {
	/** statuses/update_with_media.json, served by {@link PicTwitterUpload} */
	PIC_TWITTER
}
