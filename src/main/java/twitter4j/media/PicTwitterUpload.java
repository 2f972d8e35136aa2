/*
 * Uploads an image, with an optional status text, to statuses/update_with_media.json under the
 * configured REST base URL, as an image-upload implementation in the twitter4j media package.
 * preUpload sets the inherited upload URL, Authorization header and post parameters. postUpload
 * reads the inherited httpResponse and returns the URL of the first media entity.
 */
package twitter4j.media;

import java.util.List;

import twitter4j.TwitterException;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.internal.http.HttpParameter;
import twitter4j.internal.org.json.JSONException;
import twitter4j.internal.org.json.JSONObject;

class PicTwitterUpload extends AbstractImageUploadImpl {
	public PicTwitterUpload(Configuration conf, OAuthAuthorization oauth) {
		super(conf, oauth);
	}
	@Override
	protected String postUpload() throws TwitterException {
		// Any status other than 200 fails at once, before the body is parsed.
		if (httpResponse.getStatusCode() != 200) {
			throw new TwitterException(
					"pic.twitter.com image upload returned invalid status code",
					httpResponse);
		}
		String response = httpResponse.asString();
		try {
			JSONObject json = new JSONObject(response);
			// Without entities, the flow falls to the unknown-response exception below. A missing
			// or empty media array, or a missing url key, throws JSONException, which is reported
			// with the raw body.
			if (!json.isNull("entities")) {
				return ((JSONObject) json.getJSONObject("entities")
						.getJSONArray("media").get(0)).getString("url");
			}
		} catch (JSONException e) {
			throw new TwitterException("Invalid pic.twitter.com response: "
					+ response, e);
		}
		throw new TwitterException("Unknown pic.twitter.com response",
				httpResponse);
	}

	@Override
	protected void preUpload() throws TwitterException {

		//Twitterアップロード用パラメータの設定
		// The configuration's REST base URL, by default https://api.twitter.com/1.1/
		uploadUrl = conf.getRestBaseURL() + "statuses/update_with_media.json";
		String verifyCredentialsAuthorizationHeader = generateVerifyCredentialsAuthorizationHeader(uploadUrl);


		headers.put("Authorization", verifyCredentialsAuthorizationHeader);
		HttpParameter imageParam;
		// Sends the in-memory body under the file's name when one is present; otherwise the file
		// itself is sent.
		if (image.getFileBody() != null) {
			imageParam = new HttpParameter("media[]", image.getFile().getName(), image.getFileBody());
		} else {
			imageParam = new HttpParameter("media[]", image.getFile());
		}

		HttpParameter postParam[];
		// With a message, status goes first and the image second; without one, only the image is
		// posted.
		if (message != null) {
			postParam = new HttpParameter[2];
			postParam[0] = new HttpParameter("status", message.getValue());
			postParam[1] = imageParam;
		} else {
			postParam = new HttpParameter[1];
			postParam[0] = imageParam;
		}

		this.postParameter = postParam;
	}
	@Override
	protected String generateVerifyCredentialsAuthorizationHeader(String verifyCredentialsUrl) {
		List<HttpParameter> oauthSignatureParams = oauth.generateOAuthSignatureHttpParams(
				"POST", verifyCredentialsUrl);
		// The header signs a POST to the given URL and joins the OAuth parameters with commas.
		return "OAuth " + OAuthAuthorization.encodeParameters(oauthSignatureParams, ",", true);
	}
}
