/*
 * Sends diagnostic text reports to the server's introspection command. The one-argument form packs
 * the message, plus the user id when a user is signed in, into a URL-encoded string. It sends that
 * string at info level with a listener that only logs. The three-argument form adds the session id
 * and level, issues a GET on the default client and forwards the outcome to the caller's listener.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class IntrospectionManager {

	/**
	 * Sends a report with the specified text ('info' level)
	 * @param text
	 */
	public static void sendReport(String text) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message", text));

		User user = GarbevanController.getInstance().getCurrentUser();
		// Without a current user the user_id pair is simply left out.
		if (user != null) {
			params.add(new BasicNameValuePair("user_id", Integer.toString(user.getUserId())));
		}

		// The encoded pairs become the text value of the outer request, so the message is
		// form-encoded here and again as a parameter; "a b" first becomes "message=a+b".
		String encodedParams = URLEncodedUtils.format(params, "UTF-8");

		sendReport(encodedParams, "info", new ReportListener() {

			@Override
			public void onSuccess() {
				PNLog.d(LogFilter.MISC, "Sent report successfully.");
			}

			@Override
			public void onFailure(Throwable e) {
				PNLog.e(e);
			}
		});
	}

	/**
	 * Sends a report with the specified text and level
	 * @param text
	 * @param level
	 * @param l listener
	 */
	public static void sendReport(String text, String level, final ReportListener l) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("text", text));
		params.add(new BasicNameValuePair("level", level));
		GarbevanAPIClient client = GarbevanAPIClient.getDefaultClient();
		client.get(GarbevanCommand.INTROSPECTION_REPORT, params, new GarbevanAPIClient.Listener() {

			@Override
			public void onSuccess(String responseBody, JSONObject json) {
				// l is called without a null check, so callers must pass a listener.
				l.onSuccess();
			}

			@Override
			public void onFailure(String responseBody, Throwable e) {
				// The response body is dropped; only the throwable reaches the caller.
				l.onFailure(e);
			}
		});
	}

	public interface ReportListener {
		void onSuccess();
		void onFailure(Throwable e);
	}

}
