/*
 * Shows a single stored splash chosen by the int extra splash_id. onCreate looks the id up in the
 * splashes held in Preferences, and onStart either shows it through SplashManager or finishes when
 * nothing was found. The listener finishes the activity when the splash is touched or dismissed,
 * and every lifecycle callback is forwarded to GarbevanGameActivityObserver after the super call.
 */
package com.garbevan;

import android.app.Activity;
import android.os.Bundle;

import com.garbevan.api.manager.SplashManager;
import com.garbevan.api.manager.SplashManagerListener;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.PNLog;

import java.util.List;

public class SplashActivity extends Activity {

	private Splash mSplash;

	private SplashManagerListener mListener = new SplashManagerListener() {

		// Left empty: showing the dialog changes nothing in this activity.
		@Override
		public void onShowDialog() {
		}

		@Override
		public void onTouchSplash() {
			finish();
		}

		@Override
		public void onTouchDismissSplash() {
			finish();
		}

	};

    @Override
    public void onCreate(Bundle savedInstanceSate) {

    	super.onCreate(savedInstanceSate);
    	GarbevanGameActivityObserver.onCreate(this, savedInstanceSate);

    	// Splash Idがintent extrasから取得できなかったときはonStartでfinishして閉じます
    	int splash_id = getIntent().getIntExtra("splash_id", -1);
    	// -1 is the missing-extra default, so a stored splash whose id is -1 can never be opened
    	// here.
    	if (splash_id != -1) {
    	    mSplash = getSplashAtID(splash_id);
    	}

		GarbevanGameActivityObserver.setNotificationBarEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        GarbevanGameActivityObserver.onStart(this);

        // Intentから渡されたIDのSplashが見つかったら表示して、見つからなかったら閉じる
        if (mSplash != null) {
            // onStart also runs after onRestart, so the splash is shown again each time the
            // activity returns to the foreground.
            SplashManager.showSplash(SplashActivity.this, this, mSplash, mListener);
        } else {
        	PNLog.w("Splash doesn't exist in Preferece.");
        	finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GarbevanGameActivityObserver.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GarbevanGameActivityObserver.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GarbevanGameActivityObserver.onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GarbevanGameActivityObserver.onDestroy(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        GarbevanGameActivityObserver.onRestart(this);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // private method
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 管理しているSplashたちから、一致するIDを持ったSplashを返します
     * @param splash_id
     * @return ID一致のSplash, 見つからなかったときはnull
     */
    private Splash getSplashAtID(int splash_id) {
        Splash ret = null;
        List<Splash> splashes = Preferences.getAllSplashes(this);
        // Linear scan; the first splash with a matching id wins and later duplicates are ignored.
        for (Splash sp : splashes) {
            if (sp.getSplashId() == splash_id) {
                ret = sp;
                break;
            }
        }
        return ret;
    }
}
