/*
 * Keeps one process-wide controller that the app builds with start(context, config) and then reads
 * through getInstance(), which returns null until start has run. The controller holds the current
 * user, game, lobby, activity and listeners as plain fields. Lobby, room, session and
 * room-listener queries go to the internet match manager or the nearby manager, chosen by
 * MatchController's state. Item, leaderboard, achievement, store and user-update calls are passed
 * on to the api managers, and their Throwables are wrapped in GarbevanError. Network monitoring
 * pauses when no activity is current and resumes when the core session is inactive, and user icons
 * are downloaded into a cache file whose source URL is stored in Preferences.
 */
package com.garbevan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.garbevan.api.db.LocalDB;
import com.garbevan.api.db.LocalLeaderboardDB;
import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.manager.ItemManager;
import com.garbevan.api.manager.LeaderboardManager;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.manager.StoreManager;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.match.internet.HeartbeatManager;
import com.garbevan.api.match.internet.InternetMatchManager;
import com.garbevan.api.networklmpl.NetworkDeviceMonitor;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.networklmpl.udp.NATChecker;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.purchase.SuspendedPurchaseListener;
import com.garbevan.ui.RoomUpdateListener;
import com.garbevan.ui.controller.MatchController;
import com.garbevan.util.MiscUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class GarbevanController {

    // Static
    private static volatile GarbevanController instance = null;

    // Game session & event listeners
    private GameSessionListener    mGameSessionListener;
    /**
     * Used only while the match state is Internet; in the Local state the listener is stored on
     * NearbyManager instead of in this field.
     */
    private RoomUpdateListener     mRoomUpdateListener;
    private HttpEventObserver      mHttpEventObserver;

    // Current objects
    private User                   mCurrentUser;
    private Game                   mCurrentGame;
    private Lobby                  mCurrentLobby;
    private Context                mAppContext;
    private Activity               mCurrentActivity;
    private Activity			   mDashboard;
    private NATChecker             mNATChecker;
    private Config                 mConfig;
    private InternalSettings       mInternalSettings;

    // Network monitoring
    private NetworkDeviceMonitor   mNetworkDeviceMonitor;
    /**
     * Created in the constructor but not registered there. enableConnectivityReceiver and
     * disableConnectivityReceiver add and remove it as the app moves between foreground and
     * background.
     */
    private BroadcastReceiver      mConnectivityReceiver;

    private boolean hasShownLoginNotif = false;
    /**
     * Only a flag for callers to set and read; nothing in this class shows a dialog.
     */
    private boolean mIsShowingUpdateDialog;

    /**
     * Private, so start is the only way to build one. Global.init and the core session are set up
     * before anything else. The local database name appends the game secret, so each secret gets
     * its own database.
     */
    private GarbevanController(Context context, Config config) {

        // Initialize
        Global.init();

        // Set config
        mConfig = config;
        mAppContext = context;

        GarbevanCore pnCore = GarbevanCore.getInstance();
        pnCore.initializeSession();

        // Network monitoring
        mNetworkDeviceMonitor = new NetworkDeviceMonitor();
        // On every connectivity broadcast the receiver calls isConnectedToNetwork and ignores the
        // result; the call is only made to refresh the monitor's stored status.
        mConnectivityReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                isConnectedToNetwork();
            }

        };

        // Initialize local db
        LocalDB.initialize(context, 1, "Garbevan" + config.getGameSecret());

        // Initialize master manager
        MasterManager.getInstance().setContext(mAppContext);

        // Set current user and internal settings
        mCurrentUser = Preferences.getCachedUser(mAppContext);
        // The cached user read just above may be absent. getCurrentUser falls back to the cache
        // again later, but fields that read mCurrentUser directly do not.
        mInternalSettings = new InternalSettings();

        // Store setup runs only when the config enables it. When a suspended purchase finishes,
        // the listener posts SUSPENDED_PURCHASE_FINISHED with a one-entry map keyed "product_id".
        if (mConfig.isStoreEnabled()) {
            StoreManager.getInstance().setup(context, mConfig.getMarketType(), new SuspendedPurchaseListener() {
                @Override
                public void onSuspendedPurchaseFinished(String productId) {

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("product_id", productId);
                    NotificationCenter.getInstance().postNotification(GarbevanNotification.SUSPENDED_PURCHASE_FINISHED, params);

                }
            });
        }

        // Saves the runtime class name of the context given to the constructor, which is not
        // necessarily an activity.
        Preferences.saveActivityClassName(mAppContext, mAppContext.getClass().getName());

    }

    /* Getters */
    public Context getAppContext() {
        return mAppContext;
    }

    public String getBackgroundImgDirectory() {
        // Only builds a path string under getFilesDir(); nothing here creates the directory.
        return getAppContext().getFilesDir()+"/.garbevan/ui/back_image";
    }

	public Activity getBaseDashboard() {
		return mDashboard;
	}

    /**
     * 内部設定用情報を返却する
     *
     * @return 内部設定用情報
     */
    public InternalSettings getInternalSettings() {
        return mInternalSettings;
    }

    /**
     * 設定情報を返却する
     *
     * @return 設定情報
     */
    public Config getConfig() {
        return mConfig;
    }

    public Game getCurrentGame() {
        return mCurrentGame;
    }

    /**
     * 現在ログインしているユーザを返却する
     *
     * @return ログイン中のユーザ
     */
    public User getCurrentUser() {
        // When the field is null, each call reads the Preferences cache again and does not store
        // the result in the field. isGuest, which reads the field directly, can therefore still
        // report a guest.
        return mCurrentUser == null ? Preferences.getCachedUser(getAppContext()) : mCurrentUser;
    }

    /**
     * 試合のlistenerを返却する
     *
     * @return 試合のlistener
     */
    public GameSessionListener getGameSessionListener() {
        return mGameSessionListener;
    }

    public HttpEventObserver getHttpEventObserver() {
        return mHttpEventObserver;
    }

    /* Static */
    public static GarbevanController getInstance() {
        // Returns null until start has been called once.
        return instance;
    }

    /* Public methods */
    /**
     * 現在開いているActivityを返す。
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public NATChecker getInstanceOfNatChecker() {
        return mNATChecker;
    }

    public boolean hasShownLoginNotif() {
        return hasShownLoginNotif;
    }

    /**
     * @return アップデートダイアログを表示しようとしているか否か
     */
    public boolean isShowingUpdateDialog() {
        return mIsShowingUpdateDialog;
    }

    public static String getSessionID() {
        // Returns null instead of failing when the core has not been created yet.
        return GarbevanCore.getInstance() != null ? GarbevanCore.getInstance().getSessionID() : null;
    }

    /**
     * ユーザがゲストか否かを返す
     */
    public boolean isGuest() {
        // A missing current user counts as a guest.
        return mCurrentUser != null ? mCurrentUser.isGuest() : true;
    }

    public boolean hasCreatedGuestUser() {
        // Goes through getCurrentUser, so the cached user is checked when no user is set in
        // memory.
        return getCurrentUser().getUserId() != InternalSettings.UNREGISTERED_USER_ID;
    }

    public Lobby getCurrentLobby() {
        // Internet state returns the stored lobby, Local state returns the nearby manager's lobby,
        // and any other state returns null. getCurrentRoom, getGameSession and
        // getRoomUpdateListener route the same way.
        if (MatchController.getState() == MatchController.MatchState.Internet)
            return mCurrentLobby;
        else if (MatchController.getState() == MatchController.MatchState.Local)
            return NearbyManager.getInstance().getNearbyLobby();
        else
            return null;
    }

    /**
     * マッチ中のRoomを取得する
     *
     * @return マッチ中のRoom
     */
    public Room getCurrentRoom() {
        if (MatchController.getState() == MatchController.MatchState.Internet) {
            return InternetMatchManager.getInstance().getInternetMatchRoom();
        }else if (MatchController.getState() == MatchController.MatchState.Local) {
            return NearbyManager.getInstance().getNearbyRoom();
        }else {
            return null;
        }
    }

    /**
     * The manager singleton itself serves as the GameSession for its match mode.
     */
    public GameSession getGameSession() {
        if (MatchController.getState() == MatchController.MatchState.Internet)
            return InternetMatchManager.getInstance();
        if (MatchController.getState() == MatchController.MatchState.Local)
            return NearbyManager.getInstance();
        return null;
    }

    public RoomUpdateListener getRoomUpdateListener() {
        RoomUpdateListener l = null;
        // Mirrors setRoomUpdateListener: the internet listener lives in this class and the local
        // one in NearbyManager. The null check covers the case where the nearby manager does not
        // exist yet.
        if (MatchController.getState() == MatchController.MatchState.Internet) {
            l = mRoomUpdateListener;
        }else if (MatchController.getState() == MatchController.MatchState.Local) {
            if (NearbyManager.getInstance() != null)
                l = NearbyManager.getInstance().getRoomUpdateListener();
        }
        return l;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.mCurrentActivity = currentActivity;
    }

	public void setBaseDashboard(Activity _dashboard) {
		this.mDashboard = _dashboard;
    }

    public void setCurrentUser(User _user) {
        this.mCurrentUser = _user;
    }

    public void setCurrentGame(Game _game) {
        this.mCurrentGame = _game;
    }

    public void setCurrentLobby(Lobby lobby) {
        this.mCurrentLobby = lobby;
    }

    /**
     * The lobby found through GameManager is stored whatever the match state, but getCurrentLobby
     * returns it only in the Internet state.
     */
    public void setCurrentLobbyFromId(int lobbyID) {

        setCurrentLobby(
                GameManager.getLobbyFromId(lobbyID) );

    }

    public void setHasShownLoginNotif(boolean _bool) {
        hasShownLoginNotif = _bool;
    }

    public void setHttpEventObserver(HttpEventObserver _http) {
        mHttpEventObserver = _http;
    }

    public void setGameSessionListener(GameSessionListener _listener) {
        mGameSessionListener = _listener;
    }

    public void setInstanceOfNATChecker(NATChecker _nat) {
        mNATChecker = _nat;
    }

    public void setShowUpdatingDialog(boolean status){
        mIsShowingUpdateDialog = status;
    }

    /**
     * 試合のlistenerを設定する
     */
    public void setRoomUpdateListener(RoomUpdateListener aListener){
        // In any state other than Internet or Local the listener is silently dropped, so callers
        // must set the match state before registering.
        if (MatchController.getState() == MatchController.MatchState.Internet) {
            mRoomUpdateListener = aListener;
        }else if (MatchController.getState() == MatchController.MatchState.Local) {
            NearbyManager.getInstance().setRoomUpdateListener(aListener);
        }
    }


    /**
     * Synchronized, so only the first call constructs the controller, initializes the config and
     * sets the user agent on both API clients. Later calls ignore their config and skip that
     * setup, but they still run PlatformConfig.init and the cached icon lookup on every call.
     */
    public static synchronized GarbevanController start(Context context, Config config) {
        if (instance == null) {
            instance = new GarbevanController(context, config);
            instance.mConfig.initialize();
            GarbevanAPIClient.getDefaultClient().setUserAgent(instance.mConfig);
            GarbevanAPIClient.getSequentialClient().setUserAgent(instance.mConfig);
            // Package Name
            InternalSettings.packageName = context.getPackageName();

            PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "New GarbevanController created");
        }
        // Platform
        PlatformConfig.getInstance().init(context);

        // 現在のユーザのpreferencesキャッシュ（もしあれば）からアイコンURLをセット。
        String iconUrl = WebUiResourceUpdateManager.getInstance().getCachedIconUrl(String.valueOf(instance.mCurrentUser.getUserId()));
        // The icon URL cached under the current user's id, converted to a string, replaces the
        // user's icon URL only when a cached value exists.
        if (iconUrl != null) {
            instance.mCurrentUser.setIconUrl(iconUrl);
        }

        return instance;
    }

    /**
     * Does nothing unless the core has an active session and the store is enabled.
     */
    public void restore() {
        if(GarbevanCore.getInstance().hasActiveSession()
                && GarbevanController.getInstance().getConfig().isStoreEnabled()){
            StoreManager.getInstance().restore();
        }
    }

    /**
     * Under the same session and store checks as restore, a call that fails a check returns
     * without invoking the listener. The purchase runs against the current activity.
     */
    public void purchase(String productId, Garbevan.PurchaseListener listener) {
        if(GarbevanCore.getInstance().hasActiveSession()
                && GarbevanController.getInstance().getConfig().isStoreEnabled()){
            StoreManager.getInstance().purchase(getCurrentActivity(), productId, listener);
        }
    }

    public  void acquireItemDirectly(int item_id,
                                          long quantity,
                                          final Garbevan.AcquireItemListener callback)
    {
        // The single item and quantity are wrapped in one-element lists for the batch API. The
        // Throwable from the API is wrapped in a GarbevanError.
        List<Integer> itemIds = new ArrayList<Integer>(1);
        itemIds.add(item_id);
        List<Long> quantities = new ArrayList<Long>(1);
        quantities.add(quantity);
        // Both callback branches call the callback, so it must not be null.
        ItemManager.acquireItems(itemIds, quantities, new ItemManager.ItemOwnershipsListener() {
            @Override
            public void onSuccess(List<ItemOwnership> ownerships) {
                callback.onSuccess(ownerships);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(new GarbevanError(error));
            }
        });
    }

    /**
     * Same wrapping as acquireItemDirectly, but sent to the consume endpoint.
     */
    public  void consumeItemDirectly(int item_id,
                                          long quantity,
                                          final Garbevan.ConsumeItemListener callback)
    {
        List<Integer> itemIds = new ArrayList<Integer>(1);
        itemIds.add(item_id);
        List<Long> quantities = new ArrayList<Long>(1);
        quantities.add(quantity);
        ItemManager.consumeItems(itemIds, quantities, new ItemManager.ItemOwnershipsListener() {
            @Override
            public void onSuccess(List<ItemOwnership> ownerships) {
                callback.onSuccess(ownerships);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(new GarbevanError(error));
            }
        });
    }

    public long quantityOfItem(int itemId) {
        // Reads the locally held quantity synchronously; the int id is turned into the string key
        // that ItemManager uses.
        return ItemManager.quantityForItemId(String.valueOf(itemId));
    }

    public void getQuantityOfItemDirectly(final int itemId,
                                          final Garbevan.GetQuantityOfItemListener callback)
    {
        // Fetches every ownership and scans the whole list comparing string ids. If two entries
        // match, the later one wins. When none match, onFailure receives a GarbevanError with code
        // -1 and "Not Found" messages.
        ItemManager.fetchItemOwnerships(new ItemManager.ItemOwnershipsListener() {
            @Override
            public void onSuccess(List<ItemOwnership> ownerships) {
                ItemOwnership foundOwnership = null;
                for (ItemOwnership ownership : ownerships) {
                    if (ownership.getItemId().equals(String.valueOf(itemId))) {
                        foundOwnership = ownership;
                    }
                }
                if (foundOwnership != null) {
                    callback.onSuccess(foundOwnership);
                } else {
                    // Not found
                    callback.onFailure(new GarbevanError(null, -1, "Not Found", "Not Found", "Not Found"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(new GarbevanError(error));
            }
        });
    }

    public void deleteInternetMatchAllPairing() {
        // Passes the current session id, which is null when no core exists.
        UDPController.getInstance().deletePairing(getSessionID());
    }

    public void stopInternetMatchPing(Peer peer) {
        // Peers that are not InternetMatchPeer are ignored; only internet peers have a heartbeat
        // to stop.
        if (peer instanceof InternetMatchPeer) {
            InternetMatchPeer internetMatchPeer = (InternetMatchPeer) peer;
            HeartbeatManager.getInstance().stopHeartBeatWithHost(internetMatchPeer.getAddress(), internetMatchPeer.getUdpPort());
        }
    }

    public void unlockAchievements(List<Integer> requestIDs) {

        // The notification is shown first, and its return value gives the points to add. For
        // example, 100 points plus an unlock worth 30 saves 130.
        int unlockPoint = AchievementManager.showUnlockNotification(this, requestIDs);

        // 実行前にローカルの内部状態とキャッシュへアチーブメントポイントを反映する。
        mCurrentUser.setAchievementPoint(mCurrentUser.getAchievementPoint()+unlockPoint);
        // The new total is saved to Preferences before the server request. Both callbacks are
        // empty, so the local total stays as written whatever the server answers.
        Preferences.saveCurrentUserData(getAppContext(), mCurrentUser);

        AchievementManager.unlock(this.getCurrentUser(),
                requestIDs,
                new AchievementManager.UnlockAchievementListener() {

                    @Override
                    public void onSuccess(List<Achievement> achievements) {
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }

                });

    }

    public void postScoreDirectly(long score, int leaderboardID, boolean incremental, final Garbevan.PostScoreListener listener) {

        // The guest check comes first in the else branch, so a guest gets guestUserError even when
        // offline. The listener may be null.
        if(!(getCurrentUser().isGuest()) && isConnectedToNetwork()) {

            LeaderboardManager.post(score, leaderboardID, incremental, new LeaderboardManager.PostLeaderboardListener() {

                @Override
                public void onSuccess(Rank rank) {
                    PNLog.d(LogFilter.DASHBOARD, rank.toString());
                    if (listener!=null) {
                        listener.onSuccess(rank.getScore());
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    if (listener!=null) {
                        listener.onFailure(new GarbevanError(error));
                    }
                }
            });

        } else{
            if(getCurrentUser().isGuest()) {
                if (listener!=null) {
                    listener.onFailure(GarbevanError.guestUserError);
                }
            }else{
                if (listener!=null) {
                    listener.onFailure(GarbevanError.offlineError);
                }
            }
        }

    }

    // ユーザーをupdateもしくはSignInした後にスコアを送信するため
    public void onUserUpdateSuccess(User user) {
        // Fields are updated only when the returned user carries its JSON. The guest flag is
        // cleared before postUnsentScores, because postScoreDirectly rejects guests.
        if (user.getOriginalJSONObject() != null)
            mCurrentUser.updateFields(user.getOriginalJSONObject());
        mCurrentUser.setIsGuest(false);// updateをパスしてきたユーザーなので、今が既存になったはずだからguestではないはず。

        NotificationCenter.getInstance().postNotification(GarbevanNotification.USER_UPDATED);
        postUnsentScores();

        // UserUpdateパス時にアイコンURLをキャッシュする
        this.saveCurrentUserIcon();
    }

    public void onUserUpdateFailed(Throwable error) {
        PNLog.e(error);
    }

    public void updateUser(List<NameValuePair> params, final UserManager.UpdateUserListener listener) {
        // The controller's own success or failure handling runs before the caller's listener,
        // which must not be null.
        UserManager.update(params, new UserManager.UpdateUserListener() {
            @Override
            public void onSuccess(User user) {
                onUserUpdateSuccess(user);
                listener.onSuccess(user);
            }

            @Override
            public void onFailure(Throwable error) {
                onUserUpdateFailed(error);
                listener.onFailure(error);
            }
        });
    }

    /**
     * For each leaderboard from MasterManager, reads the current user's locally stored score and
     * posts it when it differs from the default value for that leaderboard's sort order.
     */
    private void postUnsentScores() {

        User currentUser = getCurrentUser();

        List<Leaderboard> listOfLeaderboards =
                MasterManager.getInstance().getLeaderboards();

        for (final Leaderboard leaderboard : listOfLeaderboards) {
            // The default is -1 for "max", the large constant for "min", and 0 for any other sort.
            // For example, a "max" board holding 500 differs from -1, so 500 is posted.
            long min_score = 0;
            if (leaderboard.getSortBy().equals("max"))
                min_score = -1;
            else if (leaderboard.getSortBy().equals("min"))
                min_score = 2147483646;

            long highest_score_on_lb =
                    LocalLeaderboardDB.getInstance()
                            .getCurrentScoreOnLeaderboard(leaderboard, currentUser.getUserId())
                            .score;

            // Posts with incremental false, so the stored value is sent as an absolute score.
            // Results are only logged.
            if (highest_score_on_lb != min_score) {
                //score は「未送信」である。
                postScoreDirectly(highest_score_on_lb, leaderboard.getLeaderboardId(), false, new Garbevan.PostScoreListener() {
                    @Override
                    public void onSuccess(long newScore) {
                        //successful rank submission
                        PNLog.i(LogFilter.LEADERBOARDS, "Synchronized. Score is "+newScore);
                    }

                    @Override
                    public void onFailure(GarbevanError error) {
                        //unsuccessful
                        PNLog.w("Synchronization failed. "+(error==null ? "" :error.message));
                    }
                });

            }
            //score は「送信済」である
        }
    }

    public boolean isConnectedToNetwork() {
        // Every call re-reads the device status through the monitor instead of returning a cached
        // flag.
        return mNetworkDeviceMonitor.updateStatus();
    }

    /**
     * Acts only when no current activity is set, so callers must clear it with
     * setCurrentActivity(null) first. Marking the core session inactive is the condition that
     * resumeMonitoringNetwork later checks.
     */
    public void pauseMonitoringNetwork() {

        if (this.mCurrentActivity == null) {
            PNLog.d(LogFilter.GARBEVAN_CONTROLLER, "Application was moved to background. Pause network monitoring.");
            GarbevanCore core = GarbevanCore.getInstance();
            core.setHasActiveSession(false);
            core.disableSessionManagement();
            disableConnectivityReceiver();
            // Stop back channel (TCP listener)
            if (GarbevanController.getInstance() != null && GarbevanController.getInstance().getConfig().isInternetMatchEnabled()) {
                TCPBackChannel.getInstance().stop();
                // Pingを停止する
                MiscUtil.fetchInetAddress(InternalSettings.mPrimaryHost, new MiscUtil.FetchInetAddressListener() {
                    @Override
                    public void onFinish(InetAddress inetAddress) {
                        if (inetAddress != null) {
                            HeartbeatManager.getInstance().stopHeartBeatWithHost(inetAddress, InternalSettings.UDP_PRIMARY_PORT);
                        }
                    }
                });
            }

            // The HTTP observer is optional and is stopped only if one has been set.
            if (mHttpEventObserver != null) {
                mHttpEventObserver.stopTouch();
            }

        }
    }

    public void resumeMonitoringNetwork() {
        // Re-registers the receiver and re-enables and verifies the session only after
        // pauseMonitoringNetwork marked the session inactive, which keeps the receiver from being
        // registered twice.
        if (GarbevanCore.getInstance().hasActiveSession() == false) {
            PNLog.d(LogFilter.GARBEVAN_CONTROLLER, "Application was moved to foreground. Resume network monitoring.");
            enableConnectivityReceiver();
            GarbevanCore pnCore = GarbevanCore.getInstance();
            pnCore.enableSessionManagement();
            pnCore.sessionVerify();
        }
        // Unlike the block above, the back channel resumes whenever a session id exists and
        // internet match is enabled, even if the session was already active.
        if(GarbevanController.getInstance() != null
                && GarbevanController.getSessionID()!=null
                    && GarbevanController.getInstance().getConfig().isInternetMatchEnabled())
        {
            TCPBackChannel.getInstance().resume();
        }
    }

    private void enableConnectivityReceiver() {
        // Listens for the connectivity change broadcast action by its literal string.
        this.getAppContext().registerReceiver(
                this.mConnectivityReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE") );
    }

    private void disableConnectivityReceiver() {
        // Android's unregisterReceiver throws when the receiver is not registered, for example
        // when the app is paused before any resume. The exception is caught and only logged.
        try {
            this.getAppContext().unregisterReceiver(this.mConnectivityReceiver);
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                PNLog.e(e.getMessage());
            }
        }
    }

    public void saveCurrentUserIcon() {
        // When UserManager returns no user, the cached icon for the current user's id is cleared
        // instead of kept.
        UserManager.getImageURLForUser(this.mCurrentUser, new UserManager.getImageURLUserListener() {
            @Override
            public void onComplete(User user) {
                if (user != null) {
                    saveUserIconUrl(String.valueOf(user.getUserId()), user.getIconUrl());
                } else {
                    // ユーザーアイコンの取得に失敗した場合は、前回セッション時にキャッシュしたアイコンを破棄する。
                    clearUserIconUrl(String.valueOf(mCurrentUser.getUserId()));
                }
            }
        });
    }

    /**
     * A null URL clears the cache. A URL equal to the one stored last time reuses the cached local
     * file without downloading. Any other URL is downloaded into a temporary file named after the
     * user id.
     */
    public void saveUserIconUrl(final String userId, final String iconUrl) {
        if (iconUrl == null) {
            clearUserIconUrl(userId);
        } else {
            String prevIconUrl = Preferences.getIconUrl(mAppContext, userId);
            final String tmpFile = InternalSettings.getCachedIconPath(getAppContext()) + File.separator + userId;
            // 前回セッション時のURLと、とセッション時のユーザーのURLと変わらなかったら再取得しない
            if (iconUrl.equals(prevIconUrl)) {
                mCurrentUser.setIconUrl(WebUiResourceUpdateManager.getInstance().getCachedIconUrl(userId));
            } else {
                AsyncHttpClient http = new AsyncHttpClient();
                http.get(iconUrl, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, byte[] binaryData) {
                        File pathFile = new File(tmpFile);
                        // Parent directories are created before the file is written, because the
                        // cache folder may not exist yet.
                        pathFile.getParentFile().mkdirs();
                        try {
                            pathFile.createNewFile();
                            FileOutputStream stream = new FileOutputStream(pathFile);
                            stream.write(binaryData);
                            stream.close();
                            // リネーム前に事前にファイルを削除しておく。
                            File newFile = new File(InternalSettings.getCachedIconPath(getAppContext()) + File.separator + userId + "." + SystemClock.elapsedRealtime());

                            // The file currently reported by WebUiResourceUpdateManager is deleted
                            // before the temporary file is renamed to a name that appends
                            // elapsedRealtime, such as the user id, a dot and the clock value.
                            String oldFileName = WebUiResourceUpdateManager.getInstance().getCachedIconPath(userId);
                            if (oldFileName != null) {
                                new File(oldFileName).delete();
                            }
                            new File(tmpFile).renameTo(newFile);
                            getCurrentUser().setIconUrl(WebUiResourceUpdateManager.getInstance().getCachedIconUrl(userId));
                            // The URL is stored last, only after the file has been written and
                            // renamed. A failed download keeps the previous stored URL, so a later
                            // call tries again.
                            Preferences.saveUserIconUrl(mAppContext, userId, iconUrl);
                        } catch (IOException e) {
                            PNLog.e(e);
                        }
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        PNLog.e(error);
                    }
                });
            }
        }
    }

    public void clearUserIconUrl(String userId) {
        // Deletes the cached file when one is reported, then always clears the stored URL for that
        // user.
        String filename = WebUiResourceUpdateManager.getInstance().getCachedIconPath(userId);
        if (filename != null) {
            new File(filename).delete();
        }
        Preferences.clearIconUrl(getAppContext(), userId);
    }

}
