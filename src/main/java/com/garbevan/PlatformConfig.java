/*
 * Keeps the platform feature switches read from integer and color resources in a single eagerly
 * created instance. init must run once with a Context before the getters reflect the resources;
 * before that they return false, 0 and black. Each integer switch counts as on only when the
 * resource value is exactly 1. The static isUseFeatureStore(Context) reads its resource on every
 * call and does not depend on init.
 */
package com.garbevan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * プラットフォームオーナーの情報をIntegerValueから読み込んで保存しておくクラス。
 *
 */
public class PlatformConfig {

    /** シングルトンインスタンス */
    private static PlatformConfig mInstance = new PlatformConfig();

    /** FullNameを利用するか */
    private boolean mIsUseFullName = false;

    /** FeatureStoreを利用するか */
    private boolean mIsUseFeatureStore = false;

    /** PrivacyPolicyを利用するか */
    private boolean mIsUsePrivacyPolicy = false;

    /** 強制アップデート */
    private int mForceUpdateType = 0;

    /** オリジナルのボタン色を使うのか */
    private boolean hasEnabledOriginalAleartButtonColor = false;

    /** オリジナルのボタン色 */
    private int originalAlertButtonColor = Color.BLACK;

    /** 通知にPankiaアイコンを使うか */
    private boolean mIsUseGarbevanIconOnNotification = false;

    /**
     * シングルトンインスタンスを返す
     * @return
     */
    public static PlatformConfig getInstance() {
        // Returns the same object whether or not init has run, so early callers see the default
        // values.
        return mInstance;
    }

    /**
     * コンストラクタ
     */
    private PlatformConfig() {
    }

    /**
     * 初期化
     * @param context モジュールにアクセスするのに必要
     */
    public void init(Context context) {
        Resources r = context.getResources();
        // Only the value 1 turns a switch on; 0, 2 or -1 all leave it false.
        mIsUseFullName = (r.getInteger(R.integer.IS_USE_FULLNAME) == 1);
        mIsUseFeatureStore = (r.getInteger(R.integer.IS_USE_FEATURE_STORE) == 1);
        mIsUsePrivacyPolicy = (r.getInteger(R.integer.IS_USE_PRIVACY_POLICY) == 1);
        // Kept as the raw integer; this class does not check its range or interpret it.
        mForceUpdateType = r.getInteger(R.integer.FORCE_UPDATE_TYPE);
        hasEnabledOriginalAleartButtonColor = (r.getInteger(R.integer.HAS_ENABLED_ORIGINAL_ALERT_BUTTON_COLOR) == 1);
        // Resources.getColor gives a packed ARGB int, replacing the black default.
        originalAlertButtonColor = r.getColor(R.color.ORIGINAL_ALERT_BUTTON_COLOR);
        mIsUseGarbevanIconOnNotification = (r.getInteger(R.integer.IS_USE_GARBEVAN_ICON_ON_NOTIFICATION) == 1);

        // Logs the full toString dump at debug level once the fields are loaded, so the log shows
        // the values actually read.
        PNLog.d(LogFilter.GARBEVAN_CONTROLLER, toString());
    }

    /**
     * FullNameを利用するか
     * @return
     */
    public boolean isUseFullName() {
        return mIsUseFullName;
    }

    /**
     * FeatureStoreを利用するか
     * @return
     */
    public boolean isUseFeatureStore() {
        return mIsUseFeatureStore;
    }

    /**
     * FeatureStoreを利用するか
     * @return
     */
    public static boolean isUseFeatureStore(Context context) {
        // Reads the resource directly and leaves the singleton untouched, so it works before init
        // and is unaffected by the stored field.
        Resources r = context.getResources();
        return (r.getInteger(R.integer.IS_USE_FEATURE_STORE) == 1);
    }

    /**
     * PrivacyPolicyを利用するか
     * @return
     */
    public boolean isUsePrivacyPolicy() {
        return mIsUsePrivacyPolicy;
    }

    /**
     * Force Updateするか
     * @return
     */
    public int getForceUpdateType() {
        return mForceUpdateType;
    }

    /**
     * OriginalAlertButtonColor使うか
     * @return
     */
    public boolean hasEnabledOriginalAleartButtonColor() {
        return hasEnabledOriginalAleartButtonColor;
    }

    /**
     * OriginalAlertButtonColor色取得
     * @return
     */
    public int getOriginalAlertButtonColor() {
        return originalAlertButtonColor;
    }

    /**
     * PankiaアイコンUseGarbevanIconOnNotificationするか
     * @return
     */
    public boolean isUseGarbevanIconOnNotification() {
        return mIsUseGarbevanIconOnNotification;
    }

    /**
     * 文字列
     */
    @Override
    public String toString() {
        // Starts with a newline so each setting prints on its own line in the log; the two Button
        // Color lines are the enable flag followed by the color int.
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("\n");
        strbuf.append("FullName       :" + mIsUseFullName + "\n");
        strbuf.append("Feature Strore :" + mIsUseFeatureStore + "\n");
        strbuf.append("Privacy Policy :" + mIsUsePrivacyPolicy + "\n");
        strbuf.append("Update Type    :" + mForceUpdateType + "\n");
        strbuf.append("Button Color   :" + hasEnabledOriginalAleartButtonColor + "\n");
        strbuf.append("Button Color   :" + originalAlertButtonColor + "\n");
        strbuf.append("Garbevan Icon    :" + mIsUseGarbevanIconOnNotification + "\n");
        return strbuf.toString();
    }
}
