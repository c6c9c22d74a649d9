/*
 * Collects static platform settings: the platform name, server endpoint and hosts, UDP and TCP
 * ports, API and release numbers, placeholder values for unregistered users, and the dashboard
 * activity class. Static helpers build filesystem paths under the app's files directory for web
 * UI, cache and icon storage. Instances hold keys and tokens, set through setFacebookKeys and
 * setTwitterTokens and read back through getters.
 */
package com.garbevan;

import android.content.Context;

import com.garbevan.api.util.StringUtil;
import com.garbevan.ui.DashboardActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InternalSettings {

    public static final String PLATFORM_NAME = "garbevan-android";
    
    /**
     * A mutable static, unlike the final constants, so it can be reassigned at run time; the hosts
     * and version strings below are the same.
     */
    public static String mEndpointBase = "http://endpoint.example/api";
    
    public static final String UNREGISTERED_USERNAME  = "Unknown User";
    public static final int    UNREGISTERED_USER_ID   = -1;
    public static final String UNREGISTERED_COUNTRYCODE = "__"; // two underscores

    public static final int MAX_DISPLAY_NAME_LENGTH = 15;
    
    // UI HTML settings
    public static final boolean  UI_LOAD_FROM_SERVER          = false;
    public static final String   UI_LOAD_FROM_SERVER_BASE_URL = "http://192.168.0.69:3000/garbevan/";

    public static       boolean   mIsJSDebug               = false;
    public static       String    mAgreementVersion   = "1.0.1";

    private String mFacebookAppId;
    private String mFacebookToken;
    private String mFacebookExpireIn;
    /**
     * Stores all three values together; each getter returns null until this runs.
     */
    public void setFacebookKeys(String appid, String token, String expireIn) {
        mFacebookAppId = appid;
        mFacebookToken = token;
        mFacebookExpireIn = expireIn;
    }
    public String getFacebookAppId() {
        return mFacebookAppId;
    }
    public String getFacebookToken() {
        return mFacebookToken;
    }
    public String getFacebookExpireIn() {
        return mFacebookExpireIn;
    }
    
    private String twitterAccessToken;
    private String twitterTokenSecret;
    public void setTwitterTokens(String accessToken, String tokenSecret) {
        twitterAccessToken = accessToken;
        twitterTokenSecret = tokenSecret;
    }
    public String getTwitterAccessToken() {
        return twitterAccessToken;
    }
    public String getTwitterTokenSecret() {
        return twitterTokenSecret;
    }

    /**
     * A mutable static holding a Class, so a different activity class can be assigned; it starts
     * as DashboardActivity.
     */
    public static Class<?> dashboardActivity = DashboardActivity.class;

    /**
     * Root directory, files dir plus ".garbevan". The UI, cache and icon paths below are built under
     * it.
     */
    public static String getGarbevanResourcePath(Context context) {
        // Joined with File.separator, so files dir /data/x/files gives /data/x/files/.garbevan.
        List<String> path = new ArrayList<String>();
        path.add(context.getFilesDir().getPath());
        path.add(".garbevan");
        
        return StringUtil.join(path, File.separator);
    }

    /**
     * For example, files dir "/data/x/files" with language "en" gives
     * "/data/x/files/.garbevan/ui/default/items/en". The default locale is read on every call, so a
     * locale change points to a different directory.
     */
    public static String getWebUIResourcePath(Context context) {
        List<String> path = new ArrayList<String>();
        path.add(context.getFilesDir().getPath());
        path.add(".garbevan");
        path.add("ui");
        path.add("default");
        path.add("items");
        path.add(Locale.getDefault().getLanguage());
        
        return StringUtil.join(path, File.separator);
    }

    /**
     * Same layout as the items path but with cache in place of items, so "en" ends in
     * .garbevan/ui/default/cache/en. It also follows the current locale.
     */
    public static String getWebUIResourceCachePath(Context context) {
        List<String> path = new ArrayList<String>();
        path.add(context.getFilesDir().getPath());
        path.add(".garbevan");
        path.add("ui");
        path.add("default");
        path.add("cache");
        path.add(Locale.getDefault().getLanguage());
        
        return StringUtil.join(path, File.separator);
    }

    /**
     * Not split by locale: all icons share one directory, the files dir plus .garbevan/icons.
     */
    public static String getCachedIconPath(Context context) {
        List<String> path = new ArrayList<String>();
        path.add(context.getFilesDir().getPath());
        path.add(".garbevan");
        path.add("icons");

        return StringUtil.join(path, File.separator);
    }

    public static String getHomeScreenURL(Context context) {
        String baseURL = "file://" + getWebUIResourcePath(context);
        return baseURL + File.separator + "index.html";
    }

    public static final String DEFAULT_BACK_IMG = "/theme/PNBackground.png";
    public static final String GAME_BACK_IMG    = "/Background.png";
    
    /**
     * The TCP backchannel uses the same port number as the primary UDP port, 6603, on a different
     * protocol.
     */
    public static final int UDP_PRIMARY_PORT = 6603;
    public static final int UDP_SECONDARY_PORT = 6604;
    public static final int TCP_BACKCHANNEL_PORT = 6603;
    
    public static final int PNAPI_VERISON = 4;
    public static final String RELEASE_NUMBER =  "13";
    
    public static       String mPrimaryHost         = "ip1.service.example";
    public static       String mSecondaryHost       = "ip2.service.example";

    public static final int NAT_TIMER_REFRESH_TIME_MILLIS = 30000; // 30 sec
    
    public static final boolean IS_DEBUG_MODE = false;
    
    public static       String    mUiResourceVersion      = "7";
    public static       String    mFacebookAppID    = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Starts as an empty string and is public and mutable; nothing in this class sets it.
	 */
	public static       String    packageName       = "";
}
