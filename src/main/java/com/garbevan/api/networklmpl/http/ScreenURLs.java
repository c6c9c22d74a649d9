/*
 * Builds the URL of each web screen by reading the home screen URL from InternalSettings and
 * swapping its "index.html" file name for the screen's own file name. For example, a home URL
 * ending in "/index.html" becomes one ending in "/store.html" for the store screen. The privacy
 * policy and registration getters pick a "_userkey" page instead when the config's
 * isIMEILoginDisabled flag is true.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;

public class ScreenURLs {

    /**
     * This is the token each getter searches for in the home URL. String.replace swaps every
     * occurrence, so a home URL that holds "index.html" twice is rewritten in both places. A home
     * URL without it comes back unchanged from every getter.
     */
    private static final String HOME_SCREEN_URL = "index.html";
    private static final String REGISTRATION_SCREEN_URL = "startup.html";
    private static final String REGISTRATION_SCREEN_WITH_USERKEY_URL = "startup_userkey.html";
    private static final String LEADERBOARDS_SCREEN_URL = "leaderboards.html";
    private static final String ACHIEVEMENTS_SCREEN_URL = "achievements.html";
    private static final String STORE_SCREEN_URL = "store.html";
    private static final String MERCHANDISE_DETAIL_SCREEN_URL = "merchandisedetail.html";
    private static final String SETTINGS_SCREEN_URL = "settings.html";
    private static final String PRIVACY_POLICY_SCREEN_URL = "privacy_policy.html";
    private static final String PRIVACY_POLICY_SCREEN_WITH_USERKEY_URL = "privacy_policy_userkey.html";
    private static final String NETWORKMATCH_SCREEN_URL = "networkmatch.html";
    private static final String INLOBBY_SCREEN_URL = "inlobby.html";
    
    /**
     * ホーム画面のURLを取得
     * @return
     */
    private static String getHomeScreenURL() {
        // Every public getter calls this, so the home URL is read again from InternalSettings on
        // each call rather than cached in this class.
        return InternalSettings.getHomeScreenURL(GarbevanController.getInstance().getAppContext());
    }
    
    /**
     * プライバシーポリシー画面のURLを取得します。
     * 
     * @return プライバシーポリシー画面のURL
     */
    public static String getPrivacyPolicyScreenURL() {
        // The flag is checked on every call, so a change in config shows in the next returned URL:
        // true gives privacy_policy_userkey.html, false gives privacy_policy.html.
        if (GarbevanController.getInstance().getConfig().isIMEILoginDisabled()) {
            // IMEIログインがdisableの場合
            return getHomeScreenURL().replace(HOME_SCREEN_URL, PRIVACY_POLICY_SCREEN_WITH_USERKEY_URL);
        }

        return getHomeScreenURL().replace(HOME_SCREEN_URL, PRIVACY_POLICY_SCREEN_URL);
    }
    
    /**
     * 初回登録画面のURLを取得します。
     * 
     * @return 初回登録画面のURL
     */
    public static String getRegistrationScreenURL() {
        // Same choice as the privacy policy getter: true gives startup_userkey.html, false gives
        // startup.html.
        if (GarbevanController.getInstance().getConfig().isIMEILoginDisabled()) {
            // IMEIログインがdisableの場合
            return getHomeScreenURL().replace(HOME_SCREEN_URL, REGISTRATION_SCREEN_WITH_USERKEY_URL);
        }
        
        return getHomeScreenURL().replace(HOME_SCREEN_URL, REGISTRATION_SCREEN_URL);
    }
    
    /**
     * リーダボード画面のURLを取得します。
     * 
     * @return リーダボード画面のURL
     */
    public static String getLeaderboardsScreenURL() {
        // The remaining getters do the same plain swap, with no config check.
        return getHomeScreenURL().replace(HOME_SCREEN_URL, LEADERBOARDS_SCREEN_URL);
    }
    
    /**
     * アチーブメント画面のURLを取得します。
     * 
     * @return アチーブメント画面のURL
     */
    public static String getAchievementsScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, ACHIEVEMENTS_SCREEN_URL);
    }
    
    /**
     * ストア画面のURLを取得します。
     * 
     * @return ストア画面のURL
     */
    public static String getStoreScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, STORE_SCREEN_URL);
    }
    
    /**
     * マーチャンダイズ詳細画面のURLを取得します。
     * 
     * @return マーチャンダイズ詳細画面のURL
     */
    public static String getMerchandiseDetailScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, MERCHANDISE_DETAIL_SCREEN_URL);
    }
    
    /**
     * 設定画面のURLを取得します。
     * 
     * @return 設定画面のURL
     */
    public static String getSettingsScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, SETTINGS_SCREEN_URL);
    }
    
    /**
     * マッチング画面のURLを取得します。
     * 
     * @return マッチング画面のURL
     */
    public static String getNetworkMatchScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, NETWORKMATCH_SCREEN_URL);
    }
    
    /**
     * ロビー画面のURLを取得します。
     * 
     * @return ロビー画面のURL
     */
    public static String getInLobbyScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, INLOBBY_SCREEN_URL);
    }
    
}
