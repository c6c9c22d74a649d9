// Stand-in for the Facebook SDK 3 log-in activity, which the app's manifest declares: the sign-in
// service's log-in page. logIn(email, password), what a user types there, is posted to the Facebook
// stand-in for the app ("client_id"); its access token and lifetime ("access_token", "expires_in" in
// seconds) are the activity's result, and a refused log-in cancels.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	public void logIn(String email, String password) {
		RequestParams params = new RequestParams();
		params.put("client_id", getIntent().getStringExtra("client_id"));
		params.put("email", email);
		params.put("password", password);
		new AsyncHttpClient().post("https://graph.facebook.com/oauth/access_token", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				setResult(RESULT_OK, new Intent().putExtra("access_token", json.optString("access_token"))
						.putExtra("expires_in", json.optLong("expires_in")));
				finish();
			}

			@Override
			public void onFailure(Throwable e, JSONObject json) {
				onFailure(e, String.valueOf(json));
			}

			@Override
			public void onFailure(Throwable e, String content) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
