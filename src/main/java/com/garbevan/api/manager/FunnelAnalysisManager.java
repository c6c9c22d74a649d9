/*
 * Saves funnel steps for each user locally and reports them to the server one at a time.
 * trackFunnel saves a new step as UNSENT and starts a sync. When the network is up, a sync posts a
 * runnable to a handler, usually on the main looper. The runnable sends the next unsent step and
 * marks it SENT, or INVALID when the server rejects the step parameter. It then reposts itself
 * after one second until no step is left. A fair one-permit semaphore keeps at most one such chain
 * running at a time.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerException;
import com.garbevan.User;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FunnelAnalysisManager {

	private static FunnelAnalysisManager instance = new FunnelAnalysisManager();

	private Handler mHandler;
	private SynchronizeFunnelStepsRunnable mSynchronizeFunnelSteps
		= new SynchronizeFunnelStepsRunnable();

	/**
	 * The permit belongs to the running chain; it is taken before the first post and released only
	 * on the paths where the chain stops.
	 */
	private final Semaphore mTrackFunnelSemaphore = new Semaphore(1, true);

	private static interface TrackFunnelListener {
		public void onSuccess();
		public void onFailure(Throwable e);
	}

	private FunnelAnalysisManager() {}

	public static synchronized FunnelAnalysisManager getInstance() {
		return FunnelAnalysisManager.instance;
	}

	public final boolean trackFunnel(String step) {
		GarbevanController pnController = GarbevanController.getInstance();
		Context context = pnController.getAppContext();
		User user = pnController.getCurrentUser();

		boolean sent;
		// A step that is already saved returns false and starts no sync.
		if (user.hasSavedFunnelStep(context, step)) {
			PNLog.d(LogFilter.FUNNEL, step + " was already saved. ");
			sent = false;
		} else {
			user.saveFunnelState(context, step, User.FunnelState.UNSENT);
			// Returns true once the step is saved, even offline; the step then stays UNSENT until
			// a later sync finds the network up.
			synchronizeFunnelSteps();
			sent = true;
		}
		return sent;
	}

	public final void synchronizeFunnelSteps() {
		GarbevanController pnController = GarbevanController.getInstance();
		if (pnController.isConnectedToNetwork()) {
			this.sendUnsentFunnelSteps();
		}
	}

	private final synchronized void sendUnsentFunnelSteps() {
		PNLog.d(LogFilter.FUNNEL, "Start");
		// The handler is created once, on the current activity's main looper if there is one,
		// otherwise on the calling thread's looper, which Handler() requires to exist.
		if (mHandler == null) {
			if (GarbevanController.getInstance().getCurrentActivity() != null) {
				Looper looper = GarbevanController.getInstance().getCurrentActivity().getMainLooper();
				mHandler = new Handler(looper);
			} else {
				mHandler = new Handler();
			}
		}

		// When a chain already holds the permit nothing is posted; the running chain rereads the
		// next unsent step on each pass.
		if (mTrackFunnelSemaphore.tryAcquire()) {
			mHandler.post(mSynchronizeFunnelSteps);
		}
	}

	private class SynchronizeFunnelStepsRunnable implements Runnable {
		@Override
		public void run() {
			GarbevanController pnController = GarbevanController.getInstance();
			User user = pnController.getCurrentUser();
			Context context = pnController.getAppContext();

			final String funnel = user.getUnsentFunnelStep(context);

			if (funnel != null) {
				sendFunnelStep(funnel, new TrackFunnelListener() {
					@Override
					public void onSuccess() {
						PNLog.d(LogFilter.FUNNEL, "Sent funnel successfully: " + funnel);
						User user = GarbevanController.getInstance().getCurrentUser();
						Context context = GarbevanController.getInstance().getAppContext();
						user.saveFunnelState(context, funnel, User.FunnelState.SENT);

						// The permit is kept, and the next send starts after a 1000 ms pause.
						mHandler.postDelayed(mSynchronizeFunnelSteps, 1000);
					}

					@Override
					public void onFailure(Throwable e) {
						PNLog.w("Failed to send funnel: " + e);
						if (e instanceof GarbevanServerException) {
							GarbevanServerException pnException = (GarbevanServerException) e;
							// For example, code "invalid_parameter" with a detail that mentions
							// "step" marks the step INVALID and goes on; any other error releases
							// the permit and leaves the step UNSENT for a later sync.
							if (pnException.getCode().equals("invalid_parameter")
									&& pnException.getDetail().contains("step")) {

								User user = GarbevanController.getInstance().getCurrentUser();
								Context context = GarbevanController.getInstance().getAppContext();
								user.saveFunnelState(context, funnel, User.FunnelState.INVALID);
								mHandler.postDelayed(mSynchronizeFunnelSteps, 1000);
							} else {
								mTrackFunnelSemaphore.release();
							}
						} else {
							mTrackFunnelSemaphore.release();
						}
					}
				});
			} else {
				mTrackFunnelSemaphore.release();
			}
		}
	}

	private final void sendFunnelStep(String funnelStep, final TrackFunnelListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Session id and step go as parameters of a GET to the track-funnel command.
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("step", funnelStep));

		GarbevanAPIClient client = GarbevanAPIClient.getDefaultClient();

		client.get(GarbevanCommand.REPORT_TRACK_FUNNEL, params, new GarbevanAPIClient.Listener() {
			@Override
			public void onSuccess(String responseBody, JSONObject jsonObject) {
				listener.onSuccess();
			}

			@Override
			public void onFailure(String response, Throwable error) {
				listener.onFailure(error);
			}
		});
	}
}
