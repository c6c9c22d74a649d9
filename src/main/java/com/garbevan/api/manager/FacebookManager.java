/*
 * Handles Facebook sign-in through the Facebook SDK's active Session, and calls the Graph API over
 * HTTP to post to a wall or read data. openSession stores one static listener, then reuses or
 * builds the active session and opens it. The SDK reports back in two ways: the activity result,
 * which onActivityResult hands to the session, and state changes through statusCallback. When the
 * session opens, the callback copies the token and expiry into internal settings, then notifies
 * and clears the listener. link and unlink send the stored token state to SocialServiceManager and
 * save the updated current user. openSession and onActivityResult act only while a
 * DashboardActivity is current.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.SessionState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanNewException;
import com.garbevan.User;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.DashboardActivity;

import org.apache.http.Header;
import org.json.JSONObject;

public class FacebookManager {

	private final static String FB_GRAPH_URL = "https://graph.facebook.com/";

	/**
	 * The one pending login listener, shared by openSession, onSessionStateChanged and
	 * onActivityResult; a second openSession call replaces it, and it is cleared after success or
	 * cancel so it fires once.
	 */
	private static FacebookManagerListener facebookManagerListener = null;

	public static interface VerifyTokenListener {
		void onSuccess();
		void onFailure(Throwable e);
	}

	public static interface PostToWallListener {
		void onSuccess();
		void onFailure(Throwable e);
	}

	public static interface FacebookRequestListener {
		void onSuccess(JSONObject jsonObject);
		void onFailure(Throwable e);
	}

	public static interface FacebookLinkListener {
		void onSuccess();
		void onFailure(Throwable e);
	}

	private static class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState status, Exception exception) {
			FacebookManager.onSessionStateChanged();
		}
	}

	private static Session.StatusCallback statusCallback = new SessionStatusCallback();

	private static void onSessionStateChanged() {
		Session session = Session.getActiveSession();
		PNLog.d(LogFilter.SOCIAL, "Session state changed. " + session.getState().toString());
		// Only an opened session acts here; closed or failed states are just logged, and this
		// method calls no failure callback.
		if (session.isOpened()) {
			setFacebookParams(session);
			if (facebookManagerListener != null) {
				facebookManagerListener.onFacebookLoginSuccess();
				FacebookManager.facebookManagerListener = null;
			}
		}
	}

	private static void setupSession() {
		Session session = Session.getActiveSession();
		// Reuses the active session if there is one, otherwise builds a new one for the configured
		// app id.
		if (session == null) {
			session = new Session.Builder(GarbevanController.getInstance().getAppContext())
				.setApplicationId(InternalSettings.mFacebookAppID)
				.build();
		}
		PNLog.d(LogFilter.SOCIAL, "setup Facebook session. " + session.getState().toString());
		Session.setActiveSession(session);
		// A session holding a cached token is opened at once with the shared status callback.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(GarbevanController.getInstance().getCurrentActivity()).setCallback(statusCallback));
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = GarbevanController.getInstance().getCurrentActivity();
		// Results are ignored unless the current activity is a DashboardActivity, the same guard
		// openSession uses.
		if (!(activity instanceof DashboardActivity)) return;
		switch (resultCode) {
		case Activity.RESULT_CANCELED:
			PNLog.i(LogFilter.SOCIAL, "Authorization was canceled. " + facebookManagerListener);
			if (facebookManagerListener != null) {
				facebookManagerListener.onFacebookLoginCancel();
				FacebookManager.facebookManagerListener = null;
			}
			break;
		case Activity.RESULT_OK:
			PNLog.i(LogFilter.SOCIAL, "Authorization was finished.");
			break;
		default:
			break;
		}
		// Every result code, cancel included, is passed on so the session can complete or drop its
		// pending open.
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}

	private static void setFacebookParams(Session session) {
		// Reads the active session, not the parameter; the expiry is stored as milliseconds since
		// the epoch in decimal text.
		String accessToken = Session.getActiveSession().getAccessToken();
		long expires = Session.getActiveSession().getExpirationDate().getTime();
		GarbevanController.getInstance().getInternalSettings().setFacebookKeys(InternalSettings.mFacebookAppID, accessToken, String.valueOf(expires));
	}

	/**
	 * Sign-in/Sign-up using facebook
	 * @param l
	 */
	public final static void openSession(FacebookManagerListener l){
		Activity activity = GarbevanController.getInstance().getCurrentActivity();
		if (!(activity instanceof DashboardActivity)) return;

		setupSession();
		Session session = Session.getActiveSession();
		facebookManagerListener = l;
		PNLog.d(LogFilter.SOCIAL, "Open session. " + session.getState().toString());
		SessionState state = session.getState();
		// Fresh, cached-token or opening sessions are opened in place; opened or closed ones go
		// through openActiveSession with the login UI allowed.
		switch (state) {
		case CREATED:
		case CREATED_TOKEN_LOADED:
		case OPENING:
			session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
			break;
		case OPENED:
		case OPENED_TOKEN_UPDATED:
		case CLOSED_LOGIN_FAILED:
		case CLOSED:
			Session.openActiveSession(activity, true, statusCallback);
			break;
		}
	}

	public final static void closeSession() {
		PNLog.d(LogFilter.SOCIAL, "Start closeSession().");
		Session session = Session.getActiveSession();
		if (session == null) return;
		PNLog.i(LogFilter.SOCIAL, "Close session. " + session.getState().toString());
		// Stored keys are cleared even when the session is already closed.
		GarbevanController.getInstance().getInternalSettings().setFacebookKeys(null, null, null);
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	/*
		Links the logged-in user to the stored Facebook access token.
		Fails if no token is stored or no session is active.
	*/
	public static void link(final FacebookLinkListener l) {
		InternalSettings settings = GarbevanController.getInstance().getInternalSettings();
		final String access_key = settings.getFacebookToken();
		// A null, empty or whitespace-only token fails at once with no server call.
		if (access_key == null || access_key.trim().length() == 0) {
			l.onFailure(new GarbevanNewException("Valid Facebook access token is not found."));
			return;
		}
		if (GarbevanCore.getInstance().hasActiveSession()) {
			SocialServiceManager.link("facebook", access_key, null, true, new SocialServiceManager.UserListener() {
				@Override
				public void onSuccess(User user) {
					User currentUser = GarbevanController.getInstance().getCurrentUser();
					// The returned user's fields are merged into the current user, then its icon
					// is set and saved and the user is persisted, all before onSuccess.
					if (user.getOriginalJSONObject() != null) {
						currentUser.updateFields(user.getOriginalJSONObject());
					}
					currentUser.setFacebookIconUrl();
					GarbevanController.getInstance().saveCurrentUserIcon();
					Preferences.saveCurrentUserData(GarbevanController.getInstance().getAppContext(), currentUser);
					l.onSuccess();
				}
				@Override
				public void onFailure(Throwable e) {
					l.onFailure(e);
				}
			});
		} else {
			l.onFailure(GarbevanNewException.NOT_LOGGED_IN_ERROR);
		}
	}

	public static void unlink(final FacebookManagerListener l) {
		if (GarbevanCore.getInstance().hasActiveSession()) {
			SocialServiceManager.unlink("facebook", new SocialServiceManager.UserListener() {
				@Override
				public void onSuccess(User user) {
					User currentUser = GarbevanController.getInstance().getCurrentUser();
					currentUser.resetFacebookStatus();
					GarbevanController.getInstance().saveCurrentUserIcon();
					Preferences.saveCurrentUserData(GarbevanController.getInstance().getAppContext(), currentUser);
					l.onFacebookUnlinkSuccess(user);
				}
				@Override
				public void onFailure(Throwable e) {
					l.onFailure(new GarbevanError(e));
				}
			});
		} else if (l != null) {
			l.onFailure(GarbevanError.getNotLoggedInError());
			l.onComplete();
		}
	}

	public static void verifyToken(String access_token, VerifyTokenListener l){
		l.onSuccess();
	}

	public static void postToWall(String uid, String message, String access_token, final PostToWallListener l) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("access_token", access_token);
		params.put("message", message);
		// Sends the token and message as form fields to the uid's feed; the response body is
		// dropped and both failure overloads map to onFailure.
		client.post(FB_GRAPH_URL + uid + "/feed", params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				l.onSuccess();
			}
			public void onFailure(Throwable e, JSONObject json) {
				l.onFailure(e);
			}
			public void onFailure(Throwable e, String responseBody) {
				l.onFailure(e);
			}
		});
	}

	public static void requestWithOptions(String options, String accessToken, final FacebookRequestListener l) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		// options is appended as is to the Graph base, so it can carry a path; for example "me"
		// requests the base plus "me", with access_token added as a parameter.
		client.get(FB_GRAPH_URL + options, params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				l.onSuccess(json);
			}
			public void onFailure(Throwable e, JSONObject json) {
				l.onFailure(e);
			}
			public void onFailure(Throwable e, String responseBody) {
				l.onFailure(e);
			}
		});
	}
}
