package com.garbevan.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.controller.MatchController;
import com.garbevan.ui.controller.NativeController;
import com.garbevan.ui.controller.RoomController;
import com.garbevan.ui.parts.DashboardView;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One garbevan://&lt;controller&gt;/&lt;action&gt;?params request from the dashboard page. run()
 * calls the action on a new controller; the answer, response, goes back to the page as
 * JavaScript: the function named by the "callback" parameter is called with it. An action that
 * calls waitForServerResponse answers later with performCallback and stays pending, cancelled
 * when the page changes, until then.
 */
public class NativeRequest implements Runnable {

	private static final Map<String, Class<? extends NativeController>> CONTROLLERS = new HashMap<String, Class<? extends NativeController>>();
	static {
		CONTROLLERS.put("room", RoomController.class);
		CONTROLLERS.put("match", MatchController.class);
	}

	public DashboardView dashboard;
	public NativeRequestController requestController;
	public String response;

	private String controllerName;
	private String action;
	private Map<String, String> params = new HashMap<String, String>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private NativeRequestListener listener;
	private boolean waiting = false;
	private boolean kept = false;
	private boolean performed = false;
	private boolean cancelled = false;

	public NativeRequest(String url, NativeRequestController controller, DashboardView view) {
		this.requestController = controller;
		this.dashboard = view;
		Uri uri = Uri.parse(url);
		controllerName = uri.getHost();
		action = uri.getLastPathSegment();
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
	}

	public void run() {
		PNLog.i(LogFilter.NATIVE_REQUEST, "Request " + controllerName + "/" + action + " " + params);
		Class<? extends NativeController> controllerClass = CONTROLLERS.get(controllerName);
		if (controllerClass == null || action == null) {
			setAsError("Unknown request: " + controllerName + "/" + action);
			performCallback();
			return;
		}
		try {
			NativeController controller = controllerClass.newInstance();
			controller.request = this;
			controllerClass.getDeclaredMethod(action).invoke(controller);
		} catch (InvocationTargetException e) {
			PNLog.e(e.getCause());
			setAsError(e.getCause());
			performCallback();
			return;
		} catch (Exception e) {
			PNLog.e(e);
			setAsError("Unknown action: " + controllerName + "/" + action);
			performCallback();
			return;
		}
		// An action that does not wait for a server answers at once.
		if (!waiting) {
			performCallback();
		}
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setListener(NativeRequestListener listener) {
		this.listener = listener;
	}

	/**
	 * The answer comes later: the request stays pending until it is performed or cancelled.
	 */
	public void waitForServerResponse() {
		if (!waiting) {
			waiting = true;
			NativeConnection.pushRequest(this);
		}
	}

	/**
	 * Keeps the request pending after its callback, for the events that follow it.
	 */
	public void keepRequest() {
		kept = true;
	}

	public void setPerformed(boolean performed) {
		this.performed = performed;
	}

	/**
	 * Called by NativeConnection, which then clears its list itself.
	 */
	public void cancel() {
		PNLog.d(LogFilter.NATIVE_REQUEST, "Cancel " + controllerName + "/" + action);
		cancelled = true;
		if (listener != null) {
			listener.onCancel();
		}
	}

	public void setAsOk() {
		setStatus("ok", null, null);
	}

	public void setAsOkWithObject(Object value, String key) {
		setStatus("ok", key, value);
	}

	public void setAsError() {
		setStatus("error", null, null);
	}

	public void setAsError(String message) {
		setStatus("error", "message", message);
	}

	public void setAsError(Throwable error) {
		setAsError(error.getMessage());
	}

	private void setStatus(String status, String key, Object value) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", status);
			if (key != null) {
				result.put(key, value);
			}
			response = result.toString();
		} catch (JSONException e) {
			PNLog.e(e);
		}
	}

	/**
	 * Answers the page once (again only after setPerformed(false)).
	 */
	public void performCallback() {
		if (cancelled || performed) {
			return;
		}
		performed = true;
		if (!kept) {
			NativeConnection.pullRequest(this);
		}
		String callback = params.get("callback");
		if (callback == null) {
			PNLog.d(LogFilter.NATIVE_REQUEST, controllerName + "/" + action + " has no callback.");
			return;
		}
		performCallbackWithMethod(callback);
	}

	public void performCallbackWithMethod(String method) {
		performCallbackWithJSString(method + "(" + response + ")");
	}

	public void performCallbackWithJSString(String script) {
		if (cancelled) {
			return;
		}
		PNLog.d(LogFilter.NATIVE_REQUEST, "javascript:" + script);
		dashboard.loadUrlAtHandlerPost("javascript:" + script, handler);
	}

	/**
	 * The result of an activity started through requestController answers the request.
	 */
	public void onActivityResult(Intent data) {
		if (data == null) {
			setAsError();
		} else {
			setAsOk();
		}
		performCallback();
	}
}
