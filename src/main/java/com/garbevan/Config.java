/*
 * Holds one game's settings: its key, secret, title and background, device details, feature and
 * notification flags, and matchmaking limits. The constructor you pick sets the match defaults.
 * The four-argument form turns internet and nearby matching off and uses fixed limits; the longer
 * forms turn internet matching on and take the limits from the caller. initialize() must run once
 * GarbevanController holds an app context. It fills in the game version and device model and
 * resets the feature flags, so setters for those flags only stick when called after it. Nearby
 * matching can only be true when isSupportBluetooth() passes.
 */
package com.garbevan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

/**
 * 
 * Config class stores data regarding the Game.
 *
 */
public class Config {

    // state
    private boolean shouldShowVersionUpNotification = true;
    private boolean shouldShowLoginNotification     = true;
    private boolean shouldShowAchievementNotification = true;
    private boolean shouldShowRegistrationAutomaticallly = true;
    /**
     * Left at the Java default of false until setQuickMatchOnly is called.
     */
    private boolean isQuickMatchOnly;
    private boolean isIMEILoginDisabled = false;
    
    /**
     * Key, secret and title come from the constructor arguments through setArguments; every
     * constructor also reads the OS version.
     */
    private String mGameKey;
    private String mGameSecret;
    private String mOSVersion;
    /**
     * Model and model-plus-ID stay null until initialize() runs.
     */
    private String mBuildModel;
    private String mBuildModelAndID;
    
    /**
     * Set by the constructors and changed only by setEnableViews or their own setters;
     * initialize() leaves them alone.
     */
    private boolean isInternetMatchEnabled;
    private boolean isNearbyMatchEnabled;
    /**
     * Public, so callers can change these match limits directly after construction, and nothing
     * here checks that min does not exceed max. The quick match time limit stays 0 unless the
     * eight-argument constructor is used.
     */
    public  int mRTTThreshold;
    public  int mMinNumberOfMatch;
    public  int mMaxNumberOfMatch;
    public  int mQuickMatchTimeLimit;
    
    private String customManifestURL = null;
    private int customUIResourceID = -1;

    private boolean isAchievementEnabled;
    private boolean isItemsEnabled;
    private boolean isLeaderboardsEnabled;
    private boolean isLobbyEnabled;
    private boolean isStoreEnabled;
    
    private Garbevan.MarketType marketType;
    public  Bitmap mGameBackground;
    public  String mGameTitle;
    public  String mGameVersion;
    /**
     * Static and shared by every Config; initialize() reads it at call time to check that the file
     * exists in the assets directory.
     */
    public static String mPlistPath = "PNOfflineSettings.plist";
    
    /**
     * Starts true; avoidDisplayingPrivacyPolicyViewAtLaunch() clears it and nothing here sets it
     * back.
     */
    private boolean mCanDisplayPrivacyPolicyAtLaunch = true;

    /**
     * Offline setup: both match modes off, RTT threshold 500, two to four members, and the quick
     * match limit left at 0.
     */
    public Config(String gameKey, String gameSecret, String gameTitle,
            Bitmap backgroundImage) {
        setArguments(gameKey, gameSecret, gameTitle, backgroundImage);
        mOSVersion = MiscUtil.getOSVersion();

        // Default settings for offline version
        isInternetMatchEnabled = false;
        isNearbyMatchEnabled = false;
        mRTTThreshold      = 500;
        mMinNumberOfMatch  = 2;
        mMaxNumberOfMatch  = 4;
    }
    
    /**
     * Online setup: internet matching on, nearby matching on only if the Bluetooth check passes,
     * and member limits and RTT threshold stored as given.
     */
    public Config(String gameKey, String gameSecret, String gameTitle,
            Bitmap backgroundImage, int matchMinMemberNum, int matchMaxMemberNum, int matchRTTThreshold) {
        setArguments(gameKey, gameSecret, gameTitle, backgroundImage);
        // The OS version is stored before isSupportBluetooth() runs, because that check compares
        // it.
        mOSVersion = MiscUtil.getOSVersion();

        // Default settings
        isInternetMatchEnabled = true;
        isNearbyMatchEnabled = isSupportBluetooth();
        
        mMinNumberOfMatch = matchMinMemberNum;
        mMaxNumberOfMatch = matchMaxMemberNum;
        mRTTThreshold     = matchRTTThreshold;
    }

    /**
     * Same as the seven-argument constructor, plus the quick match time limit.
     */
    public Config(String gameKey, String gameSecret, String gameTitle,
            Bitmap backgroundImage, int matchMinMemberNum, int matchMaxMemberNum, int matchRTTThreshold, int quickMatchTimeLimit) {
        setArguments(gameKey, gameSecret, gameTitle, backgroundImage);
        mOSVersion = MiscUtil.getOSVersion();
        
        // Default settings
        isInternetMatchEnabled = true;
        isNearbyMatchEnabled = isSupportBluetooth();

        mMinNumberOfMatch = matchMinMemberNum;
        mMaxNumberOfMatch = matchMaxMemberNum;
        mRTTThreshold     = matchRTTThreshold;
        mQuickMatchTimeLimit = quickMatchTimeLimit;
    }
    
    /**
     * Shared by all constructors, so the key, secret, title and background are stored the same
     * way.
     */
    private void setArguments(String gameKey, String gameSecret, String gameTitle,
            Bitmap backgroundImage) {
        mGameKey = gameKey;
        mGameSecret = gameSecret;
        mGameTitle = gameTitle;
        
        this.setBackground(backgroundImage);
    }
    
    /**
     * This overwrites the achievement, items, leaderboards and lobby flags with true, and the
     * store flag with the PlatformConfig result. Setters called before this are therefore lost, so
     * apply overrides afterwards. It needs GarbevanController to already hold an app context.
     */
    public void initialize() {
        // Check plist existence
        String plistPath = Config.mPlistPath;
        // A missing settings file is only logged, and initialization goes on.
        if (!MiscUtil.existsInAssetsDirectory(GarbevanController.getInstance().getAppContext(), plistPath)) {
            PNLog.e("" + plistPath + " does not exists in your project assets directory.");
        }
        
        // Get game version from manifest
        Context context = GarbevanController.getInstance().getAppContext();
        // If the package lookup fails, the stack trace is printed and mGameVersion keeps its
        // previous value, which is null on a first call.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            mGameVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // Model
        mBuildModel = Build.MODEL;
        
        // Model and ID
        mBuildModelAndID = Build.MODEL + ":" + Build.ID;
        
        // Store
        if (PlatformConfig.isUseFeatureStore(context)) {
            // The store flag follows PlatformConfig.isUseFeatureStore for the app context and
            // replaces any earlier value.
            this.isStoreEnabled = true;
        } else {
            this.isStoreEnabled = false;
        }
        
        // Set default flags
        isAchievementEnabled = true;
        isItemsEnabled = true;
        isLeaderboardsEnabled = true;
        isLobbyEnabled = true;
    }
    
    /**
     * Sets all seven flags in one call. Nearby matching is ANDed with the Bluetooth check, so
     * asking for true on an unsupported device stores false.
     */
    @Deprecated
    public void setEnableViews(
            boolean achievement,
            boolean items,
            boolean leaderboards,
            boolean lobby,
            boolean internetMatch,
            boolean nearbyMatch,
            boolean store) {
        
        this.isAchievementEnabled = achievement;
        this.isItemsEnabled = items;
        this.isLeaderboardsEnabled = leaderboards;
        this.isLobbyEnabled = lobby;
        this.isInternetMatchEnabled = internetMatch;
        this.isNearbyMatchEnabled = nearbyMatch & isSupportBluetooth();
        this.isStoreEnabled = store;
    }

    public boolean isIMEILoginDisabled() {
        return isIMEILoginDisabled;
    }

    public boolean shouldShowRegistrationAutomaticallly() {
        return shouldShowRegistrationAutomaticallly;
    }

    public String getCustomManifestURL() {
        return customManifestURL;
    }
    
    public int getCustomUIResourceID() {
        return customUIResourceID;
    }

    public boolean isAchievementEnabled() {
        return isAchievementEnabled;
    }
    
    public boolean isItemsEnabled() {
        return isItemsEnabled;
    }
    
    public boolean isLeaderboardsEnabled() {
        return isLeaderboardsEnabled;
    }
    
    public boolean isLobbyEnabled() {
        return isLobbyEnabled;
    }
    
    public boolean isInternetMatchEnabled() {
        return isInternetMatchEnabled;
    }
    
    public boolean isNearbyMatchEnabled() {
        return isNearbyMatchEnabled;
    }
    
    public boolean isStoreEnabled() {
        return isStoreEnabled;
    }

    public boolean isQuickMatchOnly() {
        return this.isQuickMatchOnly;
    }

    public boolean shouldShowVersionUpNotification() {
        return shouldShowVersionUpNotification;
    }

    public boolean shouldShowLoginNotification() {
        return shouldShowLoginNotification;
    }
    
    public boolean shouldShowAchievementNotification() {
        return shouldShowAchievementNotification;
    }

    public void avoidDisplayingPrivacyPolicyViewAtLaunch() {
        this.mCanDisplayPrivacyPolicyAtLaunch = false;
    }
    
    public boolean canDisplayPrivacyPolicyViewAtLaunch() {
        return this.mCanDisplayPrivacyPolicyAtLaunch;
    }

    public void setIMEILoginDisabled(boolean isDisabled) {
        isIMEILoginDisabled = isDisabled;
    }

    public void setShouldShowRegistrationAutomaticallly(boolean shouldShow) {
        shouldShowRegistrationAutomaticallly = shouldShow;
    }

    public void setCustomManifestURL(String url) {
        customManifestURL = url;
    }
    
    public void setCustomUIResourceID(int resourceID) {
        customUIResourceID = resourceID;
    }
    
    public void setAchievementEnabled(boolean enabled) {
        this.isAchievementEnabled = enabled;
    }
    
    public void setItemsEnabled(boolean enabled) {
        this.isItemsEnabled = enabled;
    }
    
    public void setLeaderboardsEnabled(boolean enabled) {
        this.isLeaderboardsEnabled = enabled;
    }
    
    public void setLobbyEnabled(boolean enabled) {
        this.isLobbyEnabled = enabled;
    }
    
    public void setInternetMatchEnabled(boolean enabled) {
        this.isInternetMatchEnabled = enabled;
    }
    
    /**
     * Same Bluetooth gate as setEnableViews: true is stored only when the check passes.
     */
    public void setNearbyMatchEnabled(boolean enabled) {
        this.isNearbyMatchEnabled = enabled && isSupportBluetooth();
    }
    
    public void setStoreEnabled(boolean enabled) {
        this.isStoreEnabled = enabled;
    }

    public void setQuickMatchOnly(boolean isQuickMatchOnly) {
        this.isQuickMatchOnly = isQuickMatchOnly;
    }

    public void setShouldShowVersionUpNotification(boolean shouldShow) {
        shouldShowVersionUpNotification = shouldShow;
    }

    public void setShouldShowLoginNotification(boolean shouldShow) {
        shouldShowLoginNotification = shouldShow;
    }
    
    public void setShouldShowAchievementNotification(boolean shouldShow) {
        shouldShowAchievementNotification = shouldShow;
    }
    
    public int getRTTThreshold() {
        return mRTTThreshold;
    }
    
    public String getGameKey() {
        return mGameKey;
    }

    public String getGameSecret() {
        return mGameSecret;
    }

    public String getOSVersion() {
        return mOSVersion;
    }
    
    public String getBuildModel() {
        return mBuildModel;
    }
    
    /**
     * Model and build ID joined by a colon, so model "M1" with ID "B2" gives "M1:B2". It is null
     * before initialize().
     */
    public String getBuildModelAndID() {
        return mBuildModelAndID;
    }

    public void setMarketType(Garbevan.MarketType type) {
        this.marketType = type;
    }
    public Garbevan.MarketType getMarketType() {
        return marketType;
    }
    
    /**
     * Stores the reference as given, including null.
     */
    private void setBackground(Bitmap bmp) {
        if (bmp == null) {
            mGameBackground = null;
        } else {
            mGameBackground = bmp;
        }
    }
    
    /**
     * True only when the OS version, converted by MiscUtil, is strictly greater than "1.9"
     * converted the same way, and BluetoothController returns an adapter. It reads mOSVersion, so
     * that field must be set first.
     */
    private boolean isSupportBluetooth() {
        boolean isOSVersionSupported = MiscUtil.convertStringVersionToInteger(mOSVersion) > MiscUtil.convertStringVersionToInteger("1.9");
        return isOSVersionSupported && BluetoothController.getBluetoothAdapter() != null;
    }

}
