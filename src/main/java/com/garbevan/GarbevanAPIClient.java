/*
 * Sends commands to the server by joining the endpoint base and a command path, issuing a GET or
 * POST through an AsyncHttpClient, and passing each reply through processResponse or
 * processErrorResponse to the caller's Listener. Two shared instances are created lazily: a
 * default one, and a sequential one whose client runs on a single-thread pool so its requests
 * execute one after another. Observers added through setServerObserver are told synchronously
 * about every outgoing request and about "invalid_session" replies. setUserAgent changes only the
 * instance it is called on.
 */
package com.garbevan;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends Garbevan commands to the configured endpoint and turns each JSON reply into success or
 * failure for a Listener.
 */
public class GarbevanAPIClient {

	/**
	 * Callback reached through processResponse or processErrorResponse; onSuccess also gets the
	 * parsed reply, while onFailure gets a GarbevanServerException, a GarbevanNewException or the
	 * transport's own Throwable.
	 */
	public interface Listener {
		void onSuccess(String responseBody, JSONObject obj);
		void onFailure(String responseBody, Throwable e);
	}

	/**
	 * Each instance owns its own HTTP client, so a thread pool or user agent set on one instance
	 * does not reach the other.
	 */
	private AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Both singletons are created on first use inside synchronized getters, so concurrent first
	 * calls still produce one instance each.
	 */
	private static GarbevanAPIClient defaultClient;
	private static GarbevanAPIClient sequentialClient;
	
	/**
	 * Observers are never removed, and they are notified in the order they were added.
	 */
	private List<GarbevanServerObserver> observers;
	
	public static synchronized GarbevanAPIClient getDefaultClient() {
		if (defaultClient == null) {
			defaultClient = new GarbevanAPIClient();
		}
		return defaultClient;
	}

	public static synchronized GarbevanAPIClient getSequentialClient() {
        if (sequentialClient == null) {
        	// With exactly one worker thread, requests sent through this client run strictly in
        	// submission order and never overlap.
        	ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        	sequentialClient = new GarbevanAPIClient(threadPool);
        }
        return sequentialClient;
	}

	private GarbevanAPIClient() {
		observers = new ArrayList<GarbevanServerObserver>();
	}

	private GarbevanAPIClient(ThreadPoolExecutor threadPool) {
		// Chaining to this() first ensures the observer list exists before the client is
		// configured.
		this();
		this.client.setThreadPool(threadPool);
	}
	
	/**
	 * Appends rather than replaces, so registering the same observer twice delivers every event to
	 * it twice.
	 */
	public void setServerObserver(GarbevanServerObserver observer) {
		observers.add(observer);
	}

	private String getCommandUrl(GarbevanCommand command) {
		return InternalSettings.mEndpointBase + "/" + command;
	}
	
	private String getCommandUrl(String customCommand) {
		return InternalSettings.mEndpointBase + "/" + customCommand;
	}
	
	/**
	 * Only a reply whose "status" is "ok" counts as success. A body that is not JSON, or that
	 * lacks "status", ends in onFailure with a GarbevanNewException.
	 */
	private void processResponse(String responseBody, Listener listener) {
		PNLog.d(LogFilter.HTTP_RESPONSE, "Response: " + responseBody);
		
		try {
			JSONObject obj = new JSONObject(responseBody);
			
			if (obj.getString("status").equals("ok")) {
				listener.onSuccess(responseBody, obj);
			}
			else {
				// Generate exception
				GarbevanServerException exception = new GarbevanServerException(obj);
				
				// The code is checked for null because a server error need not carry one;
				// observers hear INVALID_SESSION before the caller's onFailure runs.
				if (exception.getCode() != null && exception.getCode().equals("invalid_session")) {
					// Notify session expired event to all observers
					for (GarbevanServerObserver observer : observers) {
						observer.onEventOccurred(GarbevanServerObserver.Event.INVALID_SESSION);
					}
				}
				listener.onFailure(responseBody, exception);
			}
		}
		catch (JSONException e) {
			listener.onFailure(responseBody, new GarbevanNewException(e));
		}
	}
	
	/**
	 * Transport failures skip JSON parsing and observer notification, and the Throwable reaches
	 * the listener unchanged.
	 */
	private void processErrorResponse(Throwable e, String responseBody, Listener listener) {
		PNLog.d(LogFilter.HTTP_RESPONSE, "Response: " + e);
		listener.onFailure(responseBody, e);
	}
	
	/**
	 * The enum's toString yields the path, so both overloads build the same kind of URL.
	 */
	public void get(GarbevanCommand command, List<NameValuePair> params, final Listener listener) {
		get(command.toString(), params, listener);
	}
	
	/**
	 * Observers are notified on the calling thread before the request is queued; params must be
	 * non-null because it is iterated.
	 */
	public void get(String command, List<NameValuePair> params, final Listener listener) {
		// Notify HTTP request event to all observers
		for (GarbevanServerObserver observer : observers) {
			observer.onEventOccurred(GarbevanServerObserver.Event.HTTP_REQUEST);
		}
		
		RequestParams requestParams = new RequestParams();
		for (NameValuePair param : params) {
			requestParams.put(param.getName(), param.getValue());
		}
		
		// The URL with its query string is built only for the log; the request itself passes the
		// parameters separately.
		PNLog.d(LogFilter.HTTP_REQUEST, "GET: " + AsyncHttpClient.getUrlWithQueryString(true, getCommandUrl(command), requestParams));

		client.get(getCommandUrl(command), requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				processResponse(responseBody, listener);
			}

			@Override
			public void onFailure(Throwable e, String responseBody) {
				processErrorResponse(e, responseBody, listener);
			}
		});
	}

	/**
	 * Follows the same steps as get, but accepts only enum commands, so a custom string path can
	 * only be sent with GET.
	 */
	public void post(GarbevanCommand command, List<NameValuePair> params, final Listener listener) {
		// Notify HTTP request event to all observers
		for (GarbevanServerObserver observer : observers) {
			observer.onEventOccurred(GarbevanServerObserver.Event.HTTP_REQUEST);
		}
		
		RequestParams requestParams = new RequestParams();
		for (NameValuePair param : params) {
			requestParams.put(param.getName(), param.getValue());
		}
		
		PNLog.d(LogFilter.HTTP_REQUEST, "POST: " + AsyncHttpClient.getUrlWithQueryString(true, getCommandUrl(command), requestParams));

		client.post(getCommandUrl(command), requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				processResponse(responseBody, listener);
			}

			@Override
			public void onFailure(Throwable e, String responseBody) {
				processErrorResponse(e, responseBody, listener);
			}
		});
	}
	
	/**
	 * Joins six fields with single spaces in a fixed order: platform, release, package, game
	 * version, game key and OS version. The string applies only to this instance, so the default
	 * and sequential clients each need their own call.
	 */
	public void setUserAgent(Config config) {
		List<String> userAgent = new ArrayList<String>();
		userAgent.add(InternalSettings.PLATFORM_NAME);
		userAgent.add(InternalSettings.RELEASE_NUMBER);
		userAgent.add(InternalSettings.packageName);
		userAgent.add(config.mGameVersion);
		userAgent.add(config.getGameKey());
		userAgent.add(config.getOSVersion());
		
		client.setUserAgent(StringUtil.join(userAgent, " "));
	}
}
