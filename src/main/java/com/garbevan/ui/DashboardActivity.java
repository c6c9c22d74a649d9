/*
 * Hosts a DashboardView web dashboard with a header that shows the user name and has home, reload
 * and close buttons. onCreate sets the home URL and either loads the requested URI or first starts
 * UpdateDashboardActivity when web UI resources need updating. It also wires a native request
 * controller that launches activities for web requests and returns their results through
 * callbackRequest. Between onResume and onStop the activity holds a TCP status listener, a core
 * session listener and the controller's base-dashboard slot; a disconnect while a page that cannot
 * be read offline is showing sends the view home. Page events from the view set the header button
 * opacity and the keep-screen-on flag.
 */
package com.garbevan.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbevan.Global;
import com.garbevan.Global.Buttons;
import com.garbevan.InternalSettings;
import com.garbevan.NotificationCenter;
import com.garbevan.NotificationObserver;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanCoreListener;
import com.garbevan.GarbevanNotification;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.manager.ConnectionStatusManager;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.DashboardView;
import com.garbevan.ui.parts.DashboardViewListener;
import com.garbevan.util.MiscUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * WebViewベースのPankiaダッシュボードです。
 */
public class DashboardActivity extends BaseDashboardActivity implements NotificationObserver {

        /**
         * Boolean extra; when it is true, onCreate detaches the header layout from the root before
         * the view is used.
         */
        public static final String INTENT_EXTRA_HIDE_HEADER = "com.garbevan.Dashboard.hideHeader";

        /**
         * String extra holding the URI loaded on first creation, or handed to the update screen as
         * its stack URI when an update is needed.
         */
        public static final String INTENT_EXTRA_OPEN_URI = "com.garbevan.Garbevan.url";

        /**
         * Request code for activities started for a web request; their result goes only to
         * callbackRequest.
         */
        protected static final int REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER = 0;

        /**
         * Request code for UpdateDashboardActivity; when it returns, the cache is cleared and
         * either the stack URI or home is loaded.
         */
        protected static final int REQUEST_CODE_OPEN_UPDATE_ACTIVITY         = 1;

        /**
         * File names of pages that keep the screen on, compared with what
         * MiscUtil.getFileNameFromURL returns for a URL.
         */
        private static final ArrayList<String> KEEP_SCREEN_PAGES = new ArrayList<String>() {
                private static final long serialVersionUID = 1L;
                { add("inroom_joined.html"); add("inroom.html"); add("quickmatch.html"); }
        };

        public static final int LAUNCHDASHBOARD_REQUEST_CODE = 444;
        
        private DashboardView dashboard;
        private TextView nameLabel;
        /**
         * Read from and written to the saved state under "background"; onResume uses its own local
         * bitmap and never assigns this field.
         */
        private Bitmap background;
        
        /**
         * Values passed to ImageView.setAlpha, whose range is 0 to 255: 255 marks a usable header
         * button and 50 an unusable one.
         */
        private final int SET_ALPHA_OPACITY; // = 255;
        private final int SET_ALPHA_TRANSLUCENT; // = 50;

        /**
         * Request waiting for the result of the activity it launched. Only one is held, so a
         * second launch before the first returns replaces it.
         */
        NativeRequest callbackRequest;
                
        public DashboardActivity() {
                super();
                SET_ALPHA_OPACITY = 255;
                SET_ALPHA_TRANSLUCENT = 50;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.pn_dashboard);

                nameLabel = (TextView) findViewById(R.id.TextView01);
                nameLabel.setText("");

                LinearLayout header = (LinearLayout) findViewById(R.id.Dashboard_LinearLayout02);

                // With the header gone, the web view stays in root and the ids looked up below are
                // still found.
                if ( getIntent().getBooleanExtra(INTENT_EXTRA_HIDE_HEADER, false) ){
                        LinearLayout root = (LinearLayout)findViewById(R.id.LinearLayout01);
                        root.removeView(header);
                        setContentView(root);
                }
                
                dashboard = (DashboardView) findViewById(R.id.WebView01);

                GarbevanController pnController = GarbevanController.getInstance();
                // Without a controller the view gets no home URL and no TCP listener, and on first
                // creation no URL is loaded.
                if (pnController != null) {
                    dashboard.setHomeDashboardUrl(InternalSettings.getHomeScreenURL(getApplicationContext()));
                    // Registered under the simple class name, the same key that onResume adds
                    // under and onStop deletes.
                    ConnectionStatusManager.getInstance().addTCPStatusListener(DashboardActivity.class.getSimpleName(), new ConnectionStatusManager.ConnectionStatusObserver(){
                        public void onConnectionStatusUpdate(boolean isConnected) {
                            // 切断された場合、キャッシュがあり、オフラインで読めるURLに遷移したときはWebPageCacheを使う
                            if (!isConnected && GarbevanController.getInstance() != null && !Global.canOfflineReadable(dashboard.getUrl())) {
                                Toast.makeText(DashboardActivity.this, getResources().getString(R.string.PN_UI_NETWORKERROR_disconnected_from_server), Toast.LENGTH_LONG).show();
                                dashboard.loadHome();
                            }
                        }
                    });
                }

                // First creation loads content; a recreation restores the view state, the name
                // label and the background from the bundle instead.
                if (savedInstanceState == null) {
                        if (pnController != null) {
                            // With no user the label shows "GARBEVAN"; otherwise the username passes
                            // through truncateString with limit 15.
                            nameLabel.setText((pnController.getCurrentUser() == null) ? "GARBEVAN" : StringUtil.truncateString(pnController.getCurrentUser().getUsername(), 15));
                            dashboard.setTitleText(pnController.getConfig().mGameTitle);
                            String openUri = getIntent().getStringExtra(INTENT_EXTRA_OPEN_URI);
                            // When an update is needed the URI is not loaded here but passed to
                            // UpdateDashboardActivity, and loading then happens on its return in
                            // onActivityResult.
                            boolean updateable = WebUiResourceUpdateManager.getInstance().hasNeededWebUIResourceUpdate();
                            if (updateable) {
                                    startUIUpdateAcitivty(openUri);
                            } else {
                                    dashboard.loadUrl(openUri);
                            }
                        }
                } else {
                        // The key must match the one written in onSaveInstanceState; both have to
                        // change together.
                        nameLabel.setText(savedInstanceState.getCharSequence("nameLavel"));
                        dashboard.restoreState(savedInstanceState);
                        background = savedInstanceState.getParcelable("background");
                        if (background != null) {
                                dashboard.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
                        }
                }

                callbackRequest = null;

                // dismissDashboard here goes to this class's override, which only finishes,
                // without the FINISH_DISMISS chaining of the base class.
                dashboard.setNativeRequestController(new NativeRequestController() {

                        @Override
                        public void startActivityForResult(Intent intent, NativeRequest request) {
                                callbackRequest = request;
                                DashboardActivity.this.startActivityForResult(intent, REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER);
                        }

                        public void dismissDashboard() {
                                DashboardActivity.this.dismissDashboard();
                        }

                });

                // Registered under the full class name; this listener drives the name label, the
                // button opacity and the keep-screen flag.
                dashboard.registerDashboardViewListener(DashboardActivity.class.getName(), new DashboardActivityDashboardViewListener());

                // Replaces the handler the base onCreate already created; both belong to the
                // thread running onCreate.
                mainHandler = new Handler();

                // Registered here and removed only in onDestroy, so USER_UPDATED still reaches the
                // activity while it is stopped.
                NotificationCenter.getInstance().registerObserver(this);
                // Posted once per creation, whereas DASHBOARD_DISAPPEARED is posted at every stop.
                NotificationCenter.getInstance().postNotification(GarbevanNotification.DASHBOARD_APPEARED);
        }

        private class DashboardActivityDashboardViewListener implements DashboardViewListener {

            /**
             * Each page start compares the label with the current user's display name, truncated
             * with limit 15, and writes it only when the two differ. The username shown at
             * creation can be replaced by the display name here, and with no user the label is
             * left unchanged.
             */
            public void onPageStarted(WebView wv, String url, Bitmap icon){
                if (nameLabel != null) {
                    String displayName = nameLabel.getText().toString();
                    if (GarbevanController.getInstance() != null && GarbevanController.getInstance().getCurrentUser() != null) {
                            String currentName = StringUtil.truncateString(GarbevanController.getInstance().getCurrentUser().getDisplayname(), 15);
                            if (!displayName.equals(currentName)) {
                                    nameLabel.setText(currentName);
                            }
                    }
                }
            }

            /**
             * Opacity is recomputed after every finished page, because which buttons are usable
             * depends on the URL.
             */
            public void onPageFinished(WebView wv, String url){
                setHeaderButtonsAlpha();
            }
            
            @Override
            public void shouldOverrideUrlLoading(WebView wv, String url) {
                updateKeepScreenFlag(url);
            }
        }
        
        private void updateKeepScreenFlag(String url) {
            if (!url.contains("garbevan://")) {
            	try {
                    if (KEEP_SCREEN_PAGES.contains(MiscUtil.getFileNameFromURL(new URL(url)))) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
            	}  catch (MalformedURLException e) {
            		e.printStackTrace();
            		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (IllegalArgumentException e) {
            		e.printStackTrace();
            		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
        
        /**
         * 現在WebView上で表示しているPageに応じてHeaderのボタンを活性化・非活性化します。
         */
        private void setHeaderButtonsAlpha() {
        	// Until Global.getPageCache has an entry for the current URL, the check is retried
        	// every 500 ms, each run posting the next. The retries stop only when an entry appears
        	// or the controller becomes null.
        	String viewing = dashboard.getUrl();
        	if (GarbevanController.getInstance() != null) {
	        	if (Global.getPageCache(viewing) != null) {
	        		// Example: on a page where HOME is usable and CLOSE is not, the home image
	        		// gets alpha 255 and the dismiss image 50.
	        		if (Global.checkCanUseButtons(Buttons.HOME, viewing)) {
	        			setHomeButtonAlpha(SET_ALPHA_OPACITY);
	        		} else {
	        			setHomeButtonAlpha(SET_ALPHA_TRANSLUCENT);
	        		}
	
	        		if (Global.checkCanUseButtons(Buttons.CLOSE, viewing)) {
	        			setDismissButtonAlpha(SET_ALPHA_OPACITY);
	        		} else {
	        			setDismissButtonAlpha(SET_ALPHA_TRANSLUCENT);
	        		}
	        	} else {
	        		// コンテンツのキャッシュが読み込み中の場合は、後で任意のページのボタンを活性化する。
	                Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {
	                        public void run() {
	                        	setHeaderButtonsAlpha();
	                        }
	                }, 500);
	        	}
        	} else {
        		PNLog.w("setHeaderButtonsAlpha. GarbevanController is null");
        	}
        }

        /**
         * Homeボタンの不透明度をセットします
         * @param alpha
         */
        private void setHomeButtonAlpha(int alpha) {
			// A layout without this image is skipped instead of failing.
			ImageView image = (ImageView) findViewById(R.id.HomeButton);
			if (image != null) {
				image.setAlpha(alpha);
			}
        }

        /**
         * Dismissボタンの不透明度をセットします
         * @param alpha
         */
        private void setDismissButtonAlpha(int alpha) {
			ImageView image = (ImageView) findViewById(R.id.DismissButton);
			if (image != null) {
				image.setAlpha(alpha);
			}
        }

	@Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                dashboard.saveState(outState);
                outState.putCharSequence("nameLavel", nameLabel.getText());
                // Only a background restored from an earlier bundle is saved; the bitmap that
                // onResume applies is never stored.
                if (background != null) {
                        outState.putParcelable("background", background);
                }
        }

        @Override
        protected void onResume() {
                super.onResume();

                GarbevanController pnController = GarbevanController.getInstance();
                if (pnController != null) {
                    Bitmap background = WebUiResourceUpdateManager.getInstance().getBackgroundBitmap();

                    // Added again on every resume under the onCreate key after onStop deleted it,
                    // so the disconnect handling is active whenever the screen is visible.
                    ConnectionStatusManager.getInstance().addTCPStatusListener(DashboardActivity.class.getSimpleName(), new ConnectionStatusManager.ConnectionStatusObserver(){
                    public void onConnectionStatusUpdate(boolean isConnected) {
                        // 切断された場合、キャッシュがあり、オフラインで読めるURLに遷移したときはWebPageCacheを使う
                        if (!isConnected && GarbevanController.getInstance() != null && !Global.canOfflineReadable(dashboard.getUrl())) {
                            Toast.makeText(DashboardActivity.this, getResources().getString(R.string.PN_UI_NETWORKERROR_disconnected_from_server), Toast.LENGTH_LONG).show();
                             dashboard.loadHome();
                        }
                    }
                });
                    
                // Keyed by the simple class name; onStop removes it from the listener collection
                // by that key.
                GarbevanCore.getInstance().registerGarbevanCoreListener(getClass().getSimpleName(), new LocalGarbevanCoreListener());
                    
                    // A null bitmap only logs an error, and the view keeps whatever background it
                    // already had.
                    if (background == null) {
                            PNLog.e("Bitmap is null");
                    } else {
                            dashboard.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
                    }
                    // Takes the base-dashboard slot only when it is empty, while onStop empties
                    // the slot whenever it is set, whichever dashboard holds it.
                    if (pnController.getBaseDashboard() == null) {
                            pnController.setBaseDashboard(this);
                    }
                }
				
        }

        @Override
        protected void onStop() {
                super.onStop();
                GarbevanController pnController = GarbevanController.getInstance();
            	if (pnController != null) {
                    ConnectionStatusManager.getInstance().deleteTCPStatusListener(DashboardActivity.class.getSimpleName());
                    GarbevanCore.getInstance().getGarbevanCoreListener().remove(getClass().getSimpleName());
            	}
                if (pnController != null && pnController.getBaseDashboard() != null) {
                        pnController.setBaseDashboard(null);
                }
                NotificationCenter.getInstance().postNotification(GarbevanNotification.DASHBOARD_DISAPPEARED);
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
                NotificationCenter.getInstance().removeObserver(this);
        }

        @Override
        protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
                // Dispatch here is by request code; the FINISH_* handling in the base class then
                // looks at the result code.
                switch (requestCode) {
                case REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER:
                        // callbackRequest was set by the native request controller just before the
                        // launch; it is null again when the activity was recreated meanwhile. The
                        // early return skips FacebookManager and the base class, so FINISH_* results
                        // from this child are not chained.
                        if (callbackRequest != null) {
                                callbackRequest.onActivityResult(data);
                        }
                        callbackRequest = null;
                        return;
                case REQUEST_CODE_OPEN_UPDATE_ACTIVITY:
                        // The cache is cleared whatever the update returned; a missing intent and
                        // a missing stack URI both fall back to home.
                        dashboard.clearCache(true);
                        if (data == null) {
                                dashboard.loadHome();
                                break;
                        }
                        String stackUri = data.getStringExtra("com.garbevan.ui.UpdateDashboardActivity.stack_uri");
                        if (stackUri != null) {
                                PNLog.i(LogFilter.DASHBOARD, "DashboardActivity starts to load stack URI. " + stackUri);
                                dashboard.loadUrl(stackUri);
                        } else {
                                dashboard.loadHome();
                        }
                        break;
                // For request code 300, NearbyManager creates a room regardless of the result
                // code.
                case 300:
                        NearbyManager.getInstance().createRoom();
                        break;
                }
                // For the update code, 300 and any other code, the result also goes to
                // FacebookManager and then to the base class, which may finish this screen.
                FacebookManager.onActivityResult(requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
                // Back first moves back in the web history; only when goBack returns false does
                // the key go to the default handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && dashboard.goBack()) {
                        return true;
                }
                return super.onKeyDown(keyCode, event);
        }

        public void onReloadClick(View view) {
                dashboard.reload();
        }

        /**
         * Overrides the base version: the activity finishes with the default result and no close
         * transition, so the screens below stay open.
         */
        public void dismissDashboard() {
                finish();
        }

        public void onHomeClick(View view) {
        	PNLog.i(LogFilter.DASHBOARD, "onHomeClicked");
        	// A translucent button is greyed out only visually, so the same Global check is
        	// repeated here before acting.
        	if (Global.checkCanUseButtons(Buttons.HOME, dashboard.getUrl())) {
        		dashboard.loadHome();
        	}
        }

        public void onDismissClick(View view) {
        	PNLog.i(LogFilter.DASHBOARD, "onDismissClicked");
        	if (Global.checkCanUseButtons(Buttons.CLOSE, dashboard.getUrl())) {
        		dismissDashboard();
        	}
        }

        /**
         * The URI may be null when the intent had no INTENT_EXTRA_OPEN_URI extra; it is forwarded
         * as it is.
         */
        private void startUIUpdateAcitivty(String stackUri) {
                Intent intent = new Intent(dashboard.getContext(), UpdateDashboardActivity.class);
                intent.putExtra("com.garbevan.ui.parts.DashboardView.stack_uri", stackUri);
                intent.putExtra("com.garbevan.ui.parts.DashboardView.extract_only", isExtractionOnly());
                PNLog.i(LogFilter.DASHBOARD, "Dashboard must start UI update activity. " + intent.toString() + ". stack_uri is " + stackUri + ". extract_only  is " + isExtractionOnly());
                startActivityForResult(intent, REQUEST_CODE_OPEN_UPDATE_ACTIVITY);
        }

        /**
         * Example: connected with no active session gives true, connected with a session gives
         * false, and offline always gives true.
         */
        private boolean isExtractionOnly() {
                boolean isConnected = GarbevanController.getInstance().isConnectedToNetwork();
                boolean hasActiveSession = GarbevanCore.getInstance().hasActiveSession();
                return !isConnected || !hasActiveSession;
        }

        public void onNotificationReceived(GarbevanNotification notification, Map<String, Object> options) {
                // All other notifications are ignored.
                if ( notification == GarbevanNotification.USER_UPDATED){
                        // The label is updated through mainHandler on the thread that created the
                        // activity. With no user it is set empty, not to "GARBEVAN".
                        mainHandler.post(new Runnable() {
                                public void run() {
                                        if (nameLabel != null) {
                                                User currentUser = GarbevanController.getInstance().getCurrentUser(); 
                                                nameLabel.setText((currentUser == null) ? "" : StringUtil.truncateString(currentUser.getDisplayname(), 15));
                                        }
                                }
                        });
                }
        }

        /**
         * Session events are only logged, except inactivation and destruction, which send the view
         * home unless it already shows home.
         */
        private class LocalGarbevanCoreListener implements GarbevanCoreListener {
            @Override
            public void onSessionCreated() {
                PNLog.i(LogFilter.DASHBOARD, "onSessionCreated has been called.");
            }

            @Override
            public void onSessionInactivated() {
                PNLog.i(LogFilter.DASHBOARD, "onSessionInactive has been called.");
                if(!dashboard.hasShownHomeView()){
                    dashboard.loadHome();
                }
            }

            @Override
            public void onSessionActivated() {
                PNLog.i(LogFilter.DASHBOARD, "onSessionActive has been called.");
            }

            @Override
            public void onSessionDestroyed() {
                PNLog.i(LogFilter.DASHBOARD, "onSessionLost has been called.");
                if(!dashboard.hasShownHomeView()){
                    dashboard.loadHome();
                }
            }
        }
}
