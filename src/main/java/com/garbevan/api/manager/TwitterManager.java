/*
 * Calls Twitter's REST API through an OAuthHttpClient built from the class's consumer key and
 * secret, and attaches Twitter to the current user through SocialServiceManager. login exchanges a
 * username and password for an access token and secret through xAuth, and verifyToken and tweet
 * sign their requests with such a pair. link sends the pair to SocialServiceManager and, on
 * success, stores it and refreshes and saves the cached current user. unlink resets the user's
 * Twitter status and saves the user. Each network call builds its own client and reports only
 * through its listener.
 */
package com.garbevan.api.manager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.garbevan.OAuthHttpClient;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanNewException;
import com.garbevan.User;
import com.garbevan.api.util.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TwitterManager {

	private static final String X_AUTH_CONSUMER_KEY    = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String X_AUTH_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	public static void login(final String username, final String password, final TwitterLoginListener listener) {
		final OAuthHttpClient client = new OAuthHttpClient(X_AUTH_CONSUMER_KEY, X_AUTH_CONSUMER_SECRET);

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("x_auth_username", username));
		params.add(new BasicNameValuePair("x_auth_password", password));
		params.add(new BasicNameValuePair("x_auth_mode",     "client_auth"));

		// The access_token reply is form-encoded text rather than JSON, so it uses a plain
		// response handler and the split below.
		client.postWithOAuthParameters("https://api.twitter.com/oauth/access_token", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				String accessToken  = null;
				String tokenSecret  = null;

				// Example: "oauth_token=abc&oauth_token_secret=xyz&user_id=1" yields abc and xyz,
				// and user_id is ignored. "k=v=w" splits into three parts and "k=" into one, so
				// both are skipped. Values are used without URL-decoding.
				String[] pairs = content.split("&");
				for (String pair : pairs) {
					String[] keyValuePair = pair.split("=");
					if (keyValuePair == null || keyValuePair.length != 2)
						continue;
	
					if (keyValuePair[0].equals("oauth_token")) {
						accessToken = keyValuePair[1];
					} else if (keyValuePair[0].equals("oauth_token_secret")) {
						tokenSecret = keyValuePair[1];
					}
				}
				
				// Both values must be present; a reply carrying only one of them counts as a
				// failure.
				if (accessToken != null && tokenSecret != null) {
					listener.onSuccess(accessToken, tokenSecret);
				} else {
					listener.onFailure(new GarbevanNewException("Failed to fetch access token."));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				listener.onFailure(error);
			}
		});
	}

	public static void link(final String accessToken, final String tokenSecret, final TwitterLinkListener listener) {
		SocialServiceManager.link("twitter", accessToken, tokenSecret, true, new SocialServiceManager.UserListener() {
			
			@Override
			public void onSuccess(User user) {
				// Save tokens
				GarbevanController.getInstance().getInternalSettings().setTwitterTokens(accessToken, tokenSecret);

				// Save user data to Preference
				User currentUser = GarbevanController.getInstance().getCurrentUser();
				// Fields are merged only when the returned user carries its raw JSON. Otherwise
				// the cached user keeps its old values but is still saved.
				if (user.getOriginalJSONObject() != null)
					currentUser.updateFields(user.getOriginalJSONObject());
				// The icon is saved after the merge, and the user data is persisted last, so
				// Preferences holds the merged fields.
				GarbevanController.getInstance().saveCurrentUserIcon();
				Preferences.saveCurrentUserData(GarbevanController.getInstance().getAppContext(), currentUser);
				
				// Success is reported only after the tokens and user data have been stored.
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * This path does not call setTwitterTokens. It merges the returned fields and then resets the
	 * user's Twitter status.
	 */
	public static void unlink(final TwitterUnlinkListener listener) {
		SocialServiceManager.unlink("twitter", new SocialServiceManager.UserListener() {
			
			@Override
			public void onSuccess(User user) {
				// Save user data to Preference
				User currentUser = GarbevanController.getInstance().getCurrentUser();
				if (user.getOriginalJSONObject() != null)
					currentUser.updateFields(user.getOriginalJSONObject());
				// The reset runs after updateFields, so the merge cannot override it before the
				// save.
				currentUser.resetTwitterStatus();
				Preferences.saveCurrentUserData(GarbevanController.getInstance().getAppContext(), currentUser);
				
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	public static void verifyToken(final String accessToken, final String tokenSecret, final VerifyTokenListener listener) {
		final OAuthHttpClient client = new OAuthHttpClient(X_AUTH_CONSUMER_KEY, X_AUTH_CONSUMER_SECRET);
		client.setAccessToken(accessToken, tokenSecret);

		// An empty parameter list is sent, so the token pair set on the client is the only input.
		client.getWithOAuthParameters("https://api.twitter.com/1.1/account/verify_credentials.json", new ArrayList<NameValuePair>(), new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				listener.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				listener.onFailure(e);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				listener.onFailure(error);
			}
		});
	}

	public static void tweet(final String accessToken, final String tokenSecret, final String message, final TweetListener listener) {
		final OAuthHttpClient client = new OAuthHttpClient(X_AUTH_CONSUMER_KEY, X_AUTH_CONSUMER_SECRET);
		client.setAccessToken(accessToken, tokenSecret);

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("status",    message));
		// The reply is discarded on success, so only its status matters.
		params.add(new BasicNameValuePair("trim_user", "true"));

		client.postWithOAuthParameters("https://api.twitter.com/1.1/statuses/update.json", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				listener.onSuccess();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				listener.onFailure(e);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * onSuccess receives the oauth_token and oauth_token_secret values parsed from the reply text.
	 */
	public interface TwitterLoginListener {
		void onSuccess(String accessToken, String tokenSecret);
		void onFailure(Throwable error);
	}

	public interface TwitterLinkListener {
		void onSuccess();
		void onFailure(Throwable error);
	}

	public interface TwitterUnlinkListener {
		void onSuccess();
		void onFailure(Throwable error);
	}

	/**
	 * onSuccess receives Twitter's credential reply object unchanged.
	 */
	public interface VerifyTokenListener {
		void onSuccess(JSONObject result);
		void onFailure(Throwable error);
	}

	public interface TweetListener {
		void onSuccess();
		void onFailure(Throwable error);
	}
}
