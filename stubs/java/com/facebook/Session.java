// Stand-in for the Facebook SDK 3 session, a sign-in service. Opening without a cached token starts
// the log-in activity (LoginActivity); its result hands over the token ("access_token", "expires_in"
// in seconds), which is cached in the app's preferences per application id. Each state change is
// reported to the open request's callback.
package com.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;

public class Session {

	private static final int AUTHORIZE_REQUEST_CODE = 0xface;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final String applicationId;
	private final SharedPreferences tokenCache;
	private SessionState state;
	private String accessToken;
	private Date expirationDate;
	private StatusCallback callback;

	private Session(Context context, String applicationId) {
		this.applicationId = applicationId;
		tokenCache = context.getSharedPreferences("com.facebook.Session." + applicationId, Context.MODE_PRIVATE);
		accessToken = tokenCache.getString("access_token", null);
		expirationDate = new Date(tokenCache.getLong("expires", 0));
		state = (accessToken == null) ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new session for the active session's application id the active one, and opens it
	 * when a token is cached or the log-in may be shown.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Builder(activity)
			.setApplicationId(activeSession == null ? null : activeSession.applicationId)
			.build();
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	/**
	 * A cached token opens the session at once; otherwise the log-in activity is started.
	 */
	public void openForRead(OpenRequest request) {
		callback = request.callback;
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
			return;
		}
		setState(SessionState.OPENING, null);
		try {
			request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class)
					.putExtra("client_id", applicationId), AUTHORIZE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			setState(SessionState.CLOSED_LOGIN_FAILED, e);
		}
	}

	/**
	 * Takes the log-in activity's result: a token opens the session, anything else fails it.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST_CODE || state != SessionState.OPENING) {
			return false;
		}
		String token = (data == null) ? null : data.getStringExtra("access_token");
		if (resultCode == Activity.RESULT_OK && token != null) {
			accessToken = token;
			expirationDate = new Date(System.currentTimeMillis() + data.getLongExtra("expires_in", 0) * 1000);
			tokenCache.edit().putString("access_token", accessToken).putLong("expires", expirationDate.getTime()).commit();
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in was canceled."));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		tokenCache.edit().clear().commit();
		accessToken = null;
		setState(SessionState.CLOSED, null);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		if (callback != null) {
			callback.call(this, state, exception);
		}
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	public static class OpenRequest {
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
