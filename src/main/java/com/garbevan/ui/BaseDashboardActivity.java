/*
 * Base behaviour for dashboard screens: while resumed, a screen records itself as
 * GarbevanController's current activity and resumes network monitoring. On stop it clears that
 * record and schedules monitoring to pause 5000 ms later. Closing works through result codes: a
 * screen finishes with FINISH_DISMISS or FINISH_HOME, and its parent's onActivityResult answers by
 * finishing with the same code. The nested transition classes are chosen once by API level through
 * reflection, and only the screen that starts a dismissal plays the close animation.
 */
package com.garbevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.lang.reflect.InvocationTargetException;

/**
 * Dashboard screens register themselves as GarbevanController's current activity while visible. They
 * pass FINISH_HOME and FINISH_DISMISS results back down the activity stack, so one action closes
 * every stacked screen.
 */
public abstract class BaseDashboardActivity extends Activity {

	/**
	 * Delay in milliseconds between a screen stopping and the network monitoring pause it
	 * schedules.
	 */
	private static final int MAX_WAIT_TIME_MILLIS = 5000;

	/**
	 * 通常終了時に指定するResultCode
	 */
	protected static final int FINISH_NORMAL = 0;

	/**
	 * 画面を戻すときに指定するResultCode
	 */
	protected static final int FINISH_HOME = RESULT_FIRST_USER;

	/**
	 * 画面を閉じる時に指定するResultCode
	 */
	protected static final int FINISH_DISMISS = 2;

	/**
	 * Handler bound to the thread that runs onCreate; onStop uses it to post the delayed
	 * monitoring pause.
	 */
	protected Handler mainHandler;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Acts only when another activity or none is current, so resuming the same screen again
		// neither re-registers it nor resumes monitoring a second time.
		if (GarbevanController.getInstance() != null && GarbevanController.getInstance().getCurrentActivity() != this) {
			GarbevanController.getInstance().setCurrentActivity(this);
			GarbevanController.getInstance().resumeMonitoringNetwork();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// In the Android lifecycle the next screen resumes before this one stops, so this check
		// keeps a newer screen's registration from being cleared.
		if (GarbevanController.getInstance() != null && GarbevanController.getInstance().getCurrentActivity() == this) {
			GarbevanController.getInstance().setCurrentActivity(null);
			// The pause is posted rather than run at once, and the runnable reads the controller
			// again when it fires.
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					GarbevanController.getInstance().pauseMonitoringNetwork();
				}
			}, MAX_WAIT_TIME_MILLIS);
		}
	}

	public void dismissDashboard() {
		dismissDashboard(false);
	}

	/**
	 * fromChild is true when a child reported FINISH_DISMISS; only the screen that started the
	 * dismissal overrides the close transition, so parents finishing in turn do not each play it.
	 */
	private void dismissDashboard(boolean fromChild) {
		PNLog.d(LogFilter.DASHBOARD, "Start. " + fromChild);
		// The result must be set before finish so that this screen's own parent receives
		// FINISH_DISMISS and repeats the step.
		setResult(FINISH_DISMISS);
		finish();
		if (!fromChild) AbstractOverrideTransition.getInstance().overrideCloseTransition(this);
	}

	public void backToHomeDashboard() {
		PNLog.d(LogFilter.DASHBOARD, "Start");
		setResult(FINISH_HOME);
		finish();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PNLog.i(LogFilter.DASHBOARD, "onActivityResult:" + resultCode);
		// Example: with three stacked screens, the top one calls dismissDashboard and returns
		// FINISH_DISMISS, the middle one calls dismissDashboard(true) here with the same code, and
		// the bottom one does likewise; FINISH_NORMAL or any other code closes nothing.
		switch (resultCode) {
		case FINISH_HOME:
			backToHomeDashboard();
			break;
		case FINISH_DISMISS:
			dismissDashboard(true);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * 透過画面の終了アニメーション
	 */
	static abstract class AbstractOverrideTransition {

		private static AbstractOverrideTransition instance;

		static {
			String className;
			// ECLAIR is API level 5, where overridePendingTransition first exists; older devices
			// get the no-op class. Loading the class by name keeps the newer call in a class that
			// is only loaded where it is available.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				className =  "com.garbevan.ui.BaseDashboardActivity$OverrideTransition" ;
			} else {
				className =  "com.garbevan.ui.BaseDashboardActivity$NullOverrideTransition" ;
			}
			// Any reflection failure is only printed, and instance then stays null.
			try {
	            instance = (AbstractOverrideTransition) Class.forName(className).getConstructor().newInstance();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		public static AbstractOverrideTransition getInstance() {
			return instance;
		}

		/**
    	 * 透過画面を閉じるアニメーション
    	 * @param activity
    	 */
		public abstract void overrideCloseTransition(Activity activity);

	}

    /**
     * 透過画面を閉じるアニメーション(API Level 5以上用)
     */
    static class OverrideTransition extends AbstractOverrideTransition {

		public OverrideTransition() {
		}

		@Override
		public void overrideCloseTransition(Activity activity) {
			// The first resource is the enter animation for the screen underneath and the second
			// the exit animation for this one.
			activity.overridePendingTransition(R.anim.pn_nomove, R.anim.pn_close_dashboard);
		}
	}

    /**
     * 透過画面を閉じるアニメーション(API Level 5未満用)
     */
    static class NullOverrideTransition extends AbstractOverrideTransition {

		public NullOverrideTransition() {
		}

		@Override
		public void overrideCloseTransition(Activity activity) {
			// overridePendingTransitionはAPI Level 5より前のバージョンで未対応なのでなにもしない
		}
	}
}
