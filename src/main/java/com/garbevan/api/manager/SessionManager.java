/*
 * Builds request parameters for the session endpoints and sends each one as a GET through the
 * shared default API client, turning the JSON reply into a Session or a plain success callback.
 * Results reach the caller only through the listener passed in, and every failure from the client
 * is forwarded to that listener's onFailure. All four create methods expect the same reply shape,
 * a "session" object, and a missing or malformed one is reported as a JSONException through
 * onFailure. generateUserKey hands back the server's userkey text as received, while
 * createByUserkey encrypts the key it is given with the game secret before sending it.
 */
package com.garbevan.api.manager;

import com.garbevan.Config;
import com.garbevan.InternalSettings;
import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.Session;
import com.garbevan.api.util.Aes256;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so calls hold no shared state and each one builds its own
 * parameter list.
 */
public final class SessionManager {

	/**
	 * The IMEI is never sent as plain text: it goes out AES-encrypted with the game secret and
	 * prefixed with "!" as udid, and it is also folded into the verifier hash. Both values depend
	 * on the game secret, so changing the secret changes both.
	 */
	public static void createByIMEI(final Config config, final String imei, final SessionCreationListener listener) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("game_key",      config.getGameKey()));
		params.add(new BasicNameValuePair("udid",         String.format("!%s", Aes256.getString(config.getGameSecret(), imei))));

		// verifier = hash of the game secret followed by the plain IMEI
		final String verifier = MiscUtil.getSHA(config.getGameSecret() + imei);
		params.add(new BasicNameValuePair("verifier",     verifier));
		params.add(new BasicNameValuePair("version",      config.mGameVersion)); // Game application version
		params.add(new BasicNameValuePair("lang",         Locale.getDefault().getLanguage())); // ex. ja
		// Currency.getInstance throws IllegalArgumentException when the default locale's country
		// is not a supported ISO 3166 code, and that exception leaves this method before any
		// request is made.
		params.add(new BasicNameValuePair("currency",     Currency.getInstance(Locale.getDefault()).toString())); // ex. JPY
		params.add(new BasicNameValuePair("ui_version",   InternalSettings.mUiResourceVersion));
		params.add(new BasicNameValuePair("os",           "ANDROID"));
		params.add(new BasicNameValuePair("os_version",   config.getOSVersion()));
		params.add(new BasicNameValuePair("hardware",     config.getBuildModel()));
		params.add(new BasicNameValuePair("nickname",     config.getBuildModelAndID()));
		// Protocol version 4 is also sent by createByUserkey, createByPassword and createBySocial,
		// while touch and verify send no version.
		params.add(new BasicNameValuePair("api_version",  String.valueOf(4)));

		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SESSION_CREATE, params, new GarbevanAPIClient.Listener() {
			
			@Override
			public void onSuccess(String content, JSONObject json) {
				try {
					// getJSONObject throws JSONException when "session" is absent or not an
					// object, and the catch turns that into a failure callback instead of letting
					// it escape the client's callback.
					listener.onSuccess(new Session(json.getJSONObject("session")));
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
	 * Sends fewer fields than createByIMEI, with no OS, device, currency or verifier fields. The
	 * userkey argument is encrypted here with the game secret, so callers pass it unencrypted.
	 */
	public static void createByUserkey(final Config config, final String decryptedUserkey, final SessionCreationListener listener) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("game_key",           config.getGameKey()));
		params.add(new BasicNameValuePair("lang",               Locale.getDefault().getLanguage())); // ex. ja
		params.add(new BasicNameValuePair("userkey",            Aes256.getString(config.getGameSecret(), decryptedUserkey)));
		params.add(new BasicNameValuePair("api_version",        String.valueOf(4)));
		// String.valueOf turns a null setting into the text "null", whereas createByIMEI passes
		// the same setting to the pair unchanged.
		params.add(new BasicNameValuePair("ui_version",         String.valueOf(InternalSettings.mUiResourceVersion)));
		params.add(new BasicNameValuePair("version",            config.mGameVersion));

		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SESSION_CREATE_BY_USERKEY, params, new GarbevanAPIClient.Listener() {
			
			@Override
			public void onSuccess(String content, JSONObject json) {
				try {
					listener.onSuccess(new Session(json.getJSONObject("session")));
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
	 * Only the session string is sent. The reply body is ignored, so any reply the client treats
	 * as success counts as success.
	 */
	public static void touch(final String session, final SessionTouchListener listener) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", session));

		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SESSION_TOUCH, params, new GarbevanAPIClient.Listener() {
			
			@Override
			public void onSuccess(String content, JSONObject json) {
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(String content, Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Sends the credentials exactly as given, together with the same game key, language, version
	 * and OS fields as createByIMEI, but without udid, verifier or device details.
	 */
	public static void createByPassword(final String username, final String password, final Config config, final SessionCreationListener listener) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("game_key",      config.getGameKey()));
		params.add(new BasicNameValuePair("user",         username));
		params.add(new BasicNameValuePair("password",     password));
		params.add(new BasicNameValuePair("lang",         Locale.getDefault().getLanguage())); // ex. ja
		params.add(new BasicNameValuePair("version",      config.mGameVersion)); // Game application version
		params.add(new BasicNameValuePair("api_version",  String.valueOf(4)));
		params.add(new BasicNameValuePair("os",           "ANDROID"));
		params.add(new BasicNameValuePair("os_version",   config.getOSVersion()));

		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SESSION_CREATE_BY_PASSWORD, params, new GarbevanAPIClient.Listener() {
			
			@Override
			public void onSuccess(String content, JSONObject json) {
				try {
					listener.onSuccess(new Session(json.getJSONObject("session")));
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
	 * The verifier is a secret-keyed SHA-1 over the decimal time text, and that same text is sent
	 * as time. For example, unixTime 42 sends time "42" with a verifier computed over "42", so the
	 * two must come from the same value.
	 */
	public static void generateUserKey(final Config config, final long unixTime, final GenerateUserkeyListener listener) {
		// The try covers hashing and dispatch, so an exception from either is reported through
		// onFailure instead of being thrown to the caller.
		try {
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			final String verifier = MiscUtil.getSHA1WithSecret(String.valueOf(unixTime), config.getGameSecret());
			
			params.add(new BasicNameValuePair("verifier",    verifier)); 
			params.add(new BasicNameValuePair("time",        String.valueOf(unixTime)));
			params.add(new BasicNameValuePair("game_key",    config.getGameKey()));
			
			GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SESSION_GENERATE_USERKEY, params, new GarbevanAPIClient.Listener() {

				@Override
				public void onSuccess(String content, JSONObject json) {
					// optString gives an empty string when "userkey" is absent, so a missing key
					// and an empty key both fail the length check and produce the
					// RuntimeException.
					final String encryptedUserkey = json.optString("userkey");
					if (encryptedUserkey.length() > 0) {
						listener.onSuccess(encryptedUserkey);
					} else {
						listener.onFailure(new RuntimeException("Failed to parse userkey."));
					}
				}
				
				@Override
				public void onFailure(String content, Throwable error) {
					listener.onFailure(error);
				}
			});
		} catch (Exception e) {
			listener.onFailure(e);
		}
	}

	/**
	 * Differs from touch only in the command used; the reply body is likewise ignored.
	 */
	public static void verify(final String session, final VerifySessionListener listener) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session",      session));

		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SESSION_VERIFY, params, new GarbevanAPIClient.Listener() {

			@Override
			public void onSuccess(String content, JSONObject json) {
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(String content, Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Each enum value maps to its own network name. A null serviceType throws NullPointerException
	 * at the switch, before any parameter is added.
	 */
	public static void createBySocial(final SocialServiceType serviceType, final String token, final String secret, final Config config, final SessionCreationListener listener) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();

		String serviceIdentifier = null;
		switch (serviceType) {
		case SocialServiceFacebook:
			serviceIdentifier = "facebook";
			break;
		case SocialServiceTwitter:
			serviceIdentifier = "twitter";
			break;
		}
		
		// Unlike the other create methods, no language, version or OS fields are sent here.
		params.add(new BasicNameValuePair("game_key",           config.getGameKey()));
		params.add(new BasicNameValuePair("network",            serviceIdentifier));
		params.add(new BasicNameValuePair("token",              token));
		params.add(new BasicNameValuePair("secret",             secret));
		params.add(new BasicNameValuePair("api_version",        String.valueOf(4)));

		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SESSION_CREATE_BY_SOCIAL, params, new GarbevanAPIClient.Listener() {
			
			@Override
			public void onSuccess(String content, JSONObject json) {
				try {
					listener.onSuccess(new Session(json.getJSONObject("session")));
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
	 * Chooses the network text that createBySocial sends.
	 */
	public enum SocialServiceType {
		SocialServiceFacebook,
		SocialServiceTwitter,
	}

	/**
	 * Shared by all four create methods. onSuccess receives the Session built from the reply's
	 * "session" object, and onFailure receives either the client error or the JSONException.
	 */
	public interface SessionCreationListener {
		void onSuccess(Session session);
		void onFailure(Throwable error);
	}

	public interface SessionTouchListener {
		void onSuccess();
		void onFailure(Throwable error);
	}

	public interface GenerateUserkeyListener {
		void onSuccess(String userkey);
		void onFailure(Throwable error);
	}

	public interface VerifySessionListener {
		void onSuccess();
		void onFailure(Throwable error);
	}
}
