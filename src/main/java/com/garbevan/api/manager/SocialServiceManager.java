package com.garbevan.api.manager;

import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.api.util.Aes256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links the current user to a social network ("twitter", "facebook") and fetches the tokens
 * stored with the links.
 */
public class SocialServiceManager {

	/**
	 * Access token and token secret of one linked network. The secret is null when the network
	 * has none.
	 */
	public static class Token {
		private String mAccessToken;
		private String mTokenSecret;

		private Token(String accessToken, String tokenSecret) {
			mAccessToken = accessToken;
			mTokenSecret = tokenSecret;
		}

		public String getAccessToken() {
			return mAccessToken;
		}

		public String getTokenSecret() {
			return mTokenSecret;
		}
	}

	public interface UserListener {
		void onSuccess(User user);
		void onFailure(Throwable error);
	}

	public interface FetchTokensListener {
		void onSuccess(Map<String, Token> tokens);
		void onFailure(Throwable error);
	}

	/**
	 * The server keeps the tokens encrypted with the game secret, as it does the userkey; they are
	 * handed on decrypted, keyed by network.
	 */
	public static void fetchTokens(final String gameSecret, final FetchTokensListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SOCIAL_TOKENS, params, new GarbevanAPIClient.Listener() {
			@Override
			public void onSuccess(String content, JSONObject json) {
				try {
					Map<String, Token> tokens = new HashMap<String, Token>();
					JSONArray array = json.getJSONArray("tokens");
					for (int i = 0; i < array.length(); i++) {
						JSONObject token = array.getJSONObject(i);
						String secret = token.optString("secret", null);
						tokens.put(token.getString("network"), new Token(
								Aes256.decryptString(gameSecret, token.getString("token")),
								secret == null ? null : Aes256.decryptString(gameSecret, secret)));
					}
					listener.onSuccess(tokens);
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}

			@Override
			public void onFailure(String content, Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * @param shouldImport whether the server takes the user's profile (such as the icon) from the
	 * network.
	 */
	public static void link(String network, String token, String secret, boolean shouldImport, UserListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("network", network));
		params.add(new BasicNameValuePair("token", token));
		// Facebook has no token secret, so it is sent only when given.
		if (secret != null) {
			params.add(new BasicNameValuePair("secret", secret));
		}
		params.add(new BasicNameValuePair("import", String.valueOf(shouldImport)));
		requestUser(GarbevanCommand.SOCIAL_LINK, params, listener);
	}

	public static void unlink(String network, UserListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("network", network));
		requestUser(GarbevanCommand.SOCIAL_UNLINK, params, listener);
	}

	private static void requestUser(GarbevanCommand command, List<NameValuePair> params, final UserListener listener) {
		GarbevanAPIClient.getDefaultClient().get(command, params, new GarbevanAPIClient.Listener() {
			@Override
			public void onSuccess(String content, JSONObject json) {
				try {
					listener.onSuccess(new User(json.getJSONObject("user")));
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}

			@Override
			public void onFailure(String content, Throwable error) {
				listener.onFailure(error);
			}
		});
	}
}
