/*
 * Sends the system's Bluetooth enable and discoverable requests through a helper activity, so that
 * each result can start the next nearby step. Each public ensure method wraps the system intent
 * and a request code as extras on an intent for IntentManagerActivity, then launches that intent
 * from the controller's current activity. The activity's onCreate unwraps the inner intent and
 * starts it for a result. onActivityResult maps the request code to a room search or room
 * creation, then finishes.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManager;
import com.garbevan.devel.PNLog;

public class IntentManager {

	/**
	 * Extra keys that carry the wrapped system intent and its request code to
	 * IntentManagerActivity.
	 */
	static final String EXTRA_INTENT = "com.garbevan.api.manager.IntentManager.intent";
	static final String EXTRA_REQUEST_CODE = "com.garbevan.api.manager.IntentManager.requestCode";

	/**
	 * Request codes that onActivityResult switches on, each choosing a different nearby follow-up.
	 */
	static final int REQUEST_ENSURE_BT_ENABLED = 1;
	static final int REQUEST_ENSURE_BT_DISCOVERABLE = 2;

	private static Intent createActivityIntent(Intent intent, int requestCode) {
		// The explicit component built from the app context targets the helper activity, and the
		// inner intent travels as a Parcelable extra.
		return new Intent(GarbevanController.getInstance().getAppContext(), IntentManagerActivity.class)
				.putExtra(EXTRA_INTENT, intent)
				.putExtra(EXTRA_REQUEST_CODE, requestCode);
	}

	/**
	 * Needs an activity to launch from; when the controller reports none, the request is dropped
	 * and no follow-up ever runs.
	 */
	private static void startActivity(Intent intent) {
		// Start IntentManagerActivity from the current activity.
		if (GarbevanController.getInstance().getCurrentActivity() != null) {
			GarbevanController.getInstance().getCurrentActivity().startActivity(intent);
		}
	}

	/**
	 * Starts the given intent for a result through IntentManagerActivity.
	 * @param intent
	 * @param requestCode
	 */
	private static void startActivityForResult(Intent intent, int requestCode) {
		startActivity(createActivityIntent(intent, requestCode));
	}

	/**
	 * BluetoothAdapter.ACTION_REQUEST_ENABLE
	 */
	public static void ensureBluetoothEnabled() {
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
				REQUEST_ENSURE_BT_ENABLED);
	}

	/**
	 * BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE
	 */
	public static void ensureBluetoothDiscoverable(int duration) {
		// The duration goes into the discoverable-duration extra unchanged.
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
				.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration),
				REQUEST_ENSURE_BT_DISCOVERABLE);
	}

	/**
	 * Lives for one request: it forwards the wrapped intent and finishes once the result arrives,
	 * or at once if there is nothing to forward.
	 */
	public static class IntentManagerActivity extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Intent intent = getIntent();
			Parcelable parcelable = intent.getParcelableExtra(EXTRA_INTENT);
			// A missing or non-Intent extra finishes the activity with nothing started; a missing
			// request code defaults to 0, which would reach the default branch.
			if (parcelable instanceof Intent) {
				startActivityForResult((Intent) parcelable, intent.getIntExtra(EXTRA_REQUEST_CODE, 0));
			} else {
				finish();
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The follow-up runs only when the user accepts the request; a declined one gives
			// RESULT_CANCELED.
			switch (requestCode) {
			case REQUEST_ENSURE_BT_ENABLED:
				if (resultCode != RESULT_CANCELED) {
					// The user accepted turning Bluetooth on, so searching for rooms can begin.
					NearbyMatchFindRoomManager.getInstance().startFindRoom();
				}
				break;
			case REQUEST_ENSURE_BT_DISCOVERABLE:
				if (resultCode != RESULT_CANCELED) {
					// The device accepted being discoverable, so it can host a room.
					NearbyManager.getInstance().createRoom();
				}
				break;
			default:
				PNLog.e("Caught unknown request code.\n" +
						"requestCode:" + requestCode +
						" resultCode:" + resultCode +
						"\ndata:" + data
				);
			}

			// Finishing in every branch, the logged default included, removes the helper from the
			// back stack.
			finish();
		}

	}

}
