package twitter4j.media;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import twitter4j.TwitterException;
import twitter4j.conf.ConfigurationBuilder;

public class PicTwitterUploadTest {

	@Test
	public void refusedOrIncompleteAnswersEndInTwitterException() throws Exception {
		// Under /refused/ the server answers 403; under /plain/ a status without entities; under
		// /empty/ one with an empty media array.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = (path.startsWith("/empty/") ? "{\"id\":1,\"entities\":{\"media\":[]}}" : "{\"id\":1}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.startsWith("/refused/") ? 403 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String[][] answers = { { "refused", "403" }, { "plain", "Unknown pic.twitter.com response" },
					{ "empty", "Invalid pic.twitter.com response" } };
			for (String[] answer : answers) {
				ConfigurationBuilder builder = new ConfigurationBuilder().setOAuthConsumerKey("key").setOAuthConsumerSecret("secret")
						.setOAuthAccessToken("token").setOAuthAccessTokenSecret("tokenSecret")
						.setRestBaseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/" + answer[0] + "/");
				ImageUpload upload = new ImageUploadFactory(builder.build(), "app", "url").getInstance(MediaProvider.PIC_TWITTER);
				try {
					upload.upload("image.jpg", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "comment");
					fail(answer[0]);
				} catch (TwitterException e) {
					assertTrue(e.getMessage(), e.getMessage().contains(answer[1]));
				}
			}
		} finally {
			server.stop(0);
		}
	}
}
