/*
 * Stores and reads app state in several named SharedPreferences files, and parses small key-value
 * strings. Login data (a callback URL and a cookie) is written only while its stored value is
 * empty, so the first value saved is kept. Recovery, download-version and app-start values are
 * first set in string fields through setters, then written together by a save method and read back
 * by the matching load method, which clears its group of fields first. Ad ID, popup banner data
 * and volume go straight to and from preferences. The other helpers build a user-agent suffix,
 * derive a device key, decide whether a popup banner should show using 4:00 and 16:00 reset times,
 * and match text against regex keyword lists.
 */
package com.renralia.joshige.chkai.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.renralia.joshige.chkai.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 共通処理クラス.
 */
public class JsgCommonHelper {

    /* 指定の正しいバージョン [DownloadVersion]. */
    String mDownloadVersion;
    /* 指定のバトルバージョン [BattleBgmVersion]. */
    String mBattleBgmVersion;
    /* 指定のショップバージョン [ShopBgmVersion]. */
    String mShopBgmVersion;
    /* 指定のストップバージョン [StopBgmVersion]. */
    String mStopBgmVersion;
    /* 指定の無視するバージョン [IgnoreBgmVersion]. */
    String mIgnoreBgmVersion;
    /* データ復旧ステータス [Status]. */
    String mDataRecoveryStatus;
    /* データ復旧確認 [ConfirmStatus]. */
    String mDataRecoveryConfirmStatus;
    /* データ復旧のSNSId [SnsId]. */
    String mDataRecoverySnsId;
    String mDataRecoveryConfirmResult;
    /** 設定.*/
    Context mContext;
    /* ログイン状態保存用 * 初回保存. */
    public static final String PREFERENCE_KEY_CALLBACKURL = "CallbackUrl";
    /* クッキー保存用 */
    public static final String PREFERENCE_KEY_COOKIE = "Cookie";
    /* ダウンロード時に使用するデータ */
    private static final String PREFERENCE_KEY_DOWNLOAD_VERSION = "DownloadVersion";
    /**
     * These version keys are all written to and read from the download preference file, one key
     * per field, by saveDownloadVersion and loadDownloadVersion.
     */
    private static final String PREFERENCE_KEY_BATTLE_VERSION = "BattleBgmVersion";
    private static final String PREFERENCE_KEY_SHOP_VERSION = "ShopBgmVersion";
    private static final String PREFERENCE_KEY_STOP_VERSION = "StopBgmVersion";
    private static final String PREFERENCE_KEY_IGNORE_VERSION = "IgnoreBgmVersion";
    /**
     * The recovery keys live in the recovery preference file and map to mDataRecoveryStatus,
     * mDataRecoveryConfirmStatus and mDataRecoverySnsId.
     */
    private static final String PREFERENCE_KEY_RECOVERY_STATUS = "Status";
    private static final String PREFERENCE_KEY_RECOVERY_CONFIRM = "ConfirmStatus";
    /**
     * PREFERENCE_KEY_APP_SNS_ID has the same text as this key, but the two never meet: this one is
     * used only with the recovery file and the other only with the app-start-data file.
     */
    private static final String PREFERENCE_KEY_RECOVERY_SNSID = "SnsId";
    /* 共通. */
    /* 広告ID [AdId]. */
    private static final String PREFERENCE_KEY_AD_ID = "AdId";
    /* SNSID保存. */
    private static final String PREFERENCE_KEY_APP_SNS_ID = "SnsId";
    /**
     * Set by setAppSnsId, written by saveAppStartData, and overwritten from storage by
     * loadAppStartData, which getUA calls before reading it.
     */
    String mSnsId;
    /* アプリ起動時間 [AppStartTime]. */
    private static final String PREFERENCE_KEY_APP_START_TIME = "AppStartTime";
    /**
     * Kept as a string, in whatever format the caller passes to setAppStartTime; this class never
     * parses it.
     */
    String mAppStartTime;
    /* bannnerカウント [PopupIds]. */
    private static final String PREFERENCE_KEY_POPUP_ID = "PopupIds";
    /* bannnerカウント [PopupReadDate]. */
    private static final String PREFERENCE_KEY_POPUP_READ_DATE = "PopupReadDate";
    /* ボリュームバー保存用 BGM. */
    private static final String PREFERENCE_KEY_VOLUME = "Volume";
    /* ポップアップバナー [4] 定数. */
    private static final int POP_UP_BANNER_FIRST_RESET = 4;
    /* ポップアップバナー [16] 定数. */
    private static final int POP_UP_BANNER_SECOND_RESET = 16;

    /**
     * Construction.
     * @param context 設定.
     */
    public JsgCommonHelper(Context context) {
        // Every string field starts as "", so getters return "" rather than null until a setter or
        // a load method runs.
        mDataRecoveryStatus = "";
        mDataRecoveryConfirmStatus = "";
        mDataRecoverySnsId = "";
        mDataRecoveryConfirmResult = "";
        mDownloadVersion = "";
        mBattleBgmVersion = "";
        mShopBgmVersion = "";
        mStopBgmVersion = "";
        mIgnoreBgmVersion = "";
        mSnsId = "";
        mAppStartTime = "";
        // This context serves every preference lookup, string resource, package lookup and system
        // service call in the class.
        mContext = context;
    }

    /**
     * 初回ログインかチェック用.
     * @return true :初回 false :初回じゃない.
     */
    public boolean checkFirstLogin() {

        // The default is "first login"; only a non-empty stored callback URL turns it to false, so
        // clearing the login file makes this return true again.
        boolean returnValue = true;

        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Activity.MODE_PRIVATE);
        String callbackUrl = pref.getString(PREFERENCE_KEY_CALLBACKURL, "");
        if (callbackUrl.length() != 0) {
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * スタートURLの取得.
     * @return スタートURL.
     */
    public String getStartUrl() {

        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Activity.MODE_PRIVATE);
        String callbackUrl = pref.getString(PREFERENCE_KEY_CALLBACKURL, "");
        // Returns "" when saveCallbackUrl has never stored a URL.
        return callbackUrl;
    }

    /**
     * コンテンツURL(URL[key = 0:status=done])の保存.
     * @param url URL.
     */
    public void saveCallbackUrl(String url) {
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Activity.MODE_PRIVATE);
        String callbackUrl = pref.getString(PREFERENCE_KEY_CALLBACKURL, "");
        // The URL is written only while nothing is stored, so later calls leave the first saved
        // URL in place until the login file is cleared.
        if (callbackUrl.length() == 0) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREFERENCE_KEY_CALLBACKURL, url);
            editor.commit();
        }
    }

    /**
     * クッキーの値を保存.
     *
     * @param cookie クッキー
     */
    public void saveCookie(String cookie) {
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Activity.MODE_PRIVATE);
        String loadCookie = pref.getString(PREFERENCE_KEY_COOKIE, "");
        // Same write-once rule as the callback URL: a cookie already stored is never replaced
        // here.
        if (loadCookie.length() == 0) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREFERENCE_KEY_COOKIE, cookie);
            editor.commit();
        }
    }

    /**
     * webviewのクッキーの保存.
     * @param url URL.
     */
    public void saveWebviewCookie(String url) {
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Activity.MODE_PRIVATE);
        String loadCookie = pref.getString(PREFERENCE_KEY_COOKIE, "");
        if (loadCookie.length() == 0) {
            // The WebView cookie for the URL is read only when no cookie is stored yet, so a
            // cookie stored by saveCookie takes priority over the WebView's.
            String saveCookie = CookieManager.getInstance().getCookie(url);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREFERENCE_KEY_COOKIE, saveCookie);
            editor.commit();
        }
    }

    /**
     * データの初期化.
     */
    private void init() {
        // Clears only the recovery fields before loadRecoveryData fills them from storage.
        mDataRecoveryStatus = "";
        mDataRecoveryConfirmStatus = "";
        mDataRecoverySnsId = "";
    }

    /**
     * データの初期化.
     */
    private void downloadInit() {
        // Clears only the five version fields before loadDownloadVersion fills them from storage.
        mDownloadVersion = "";
        mBattleBgmVersion = "";
        mShopBgmVersion = "";
        mStopBgmVersion = "";
        mIgnoreBgmVersion = "";
    }

    /**
     * データの初期化.
     */
    private void appStartDataInit() {
        // Clears only the app-start fields before loadAppStartData fills them from storage.
        mSnsId = "";
        mAppStartTime = "";
    }

    /**
     * ステータスを取得.
     * @return ステータス
     */
    public String getStatus() {
        return mDataRecoveryStatus;
    }

    /**
     * コンファームを取得.
     * @return コンファーム
     */
    public String getConfirmStatus() {
        return mDataRecoveryConfirmStatus;
    }

    /**
     * SNSIDを取得.
     * @return SNSID
     */
    public String getRecoverySnsId() {
        return mDataRecoverySnsId;
    }

    /**
     * ダウロードバージョンを取得.
     * @return ダウロードバージョン
     */
    public String getDownloadVersion() {
        return mDownloadVersion;
    }

    /**
     * バトルバージョンを取得.
     * @return バトルバージョン
     */
    public String getBattleBgmVersion() {
        return mBattleBgmVersion;
    }

    /**
     * ショップバージョンを取得.
     * @return ショップバージョン
     */
    public String getShopBgmVersion() {
        return mShopBgmVersion;
    }

    /**
     * ストップバージョンを取得.
     * @return ストップバージョン
     */
    public String getStopBgmVersion() {
        return mStopBgmVersion;
    }

    /**
     * 無視バージョンを取得.
     * @return 無視バージョン
     */
    public String getIgnoreBgmVersion() {
        return mIgnoreBgmVersion;
    }

    /**
     * SNSIDを取得.
     * @return SNSID
     */
    public String getAppSnsId() {
        return mSnsId;
    }

    /**
     * アプリ起動時間を取得.
     * @return アプリ起動時間
     */
    public String getAppStartTime() {
        return mAppStartTime;
    }

    /**
     * SNSIDの設定.
     * @param snsId SNSID
     */
    public void setAppSnsId(String snsId) {
        mSnsId = snsId;
    }

    /**
     * アプリ起動時間設定.
     * @param appStartTime アプリ起動時間
     */
    public void setAppStartTime(String appStartTime) {
        mAppStartTime = appStartTime;
    }

    /**
     * ステータスの設定.
     * @param status ステータス
     */
    public void setStatus(String status) {
        mDataRecoveryStatus = status;
    }

    /**
     * コンファームの設定.
     * @param confirmStatus コンファーム
     */
    public void setConfirmStatus(String confirmStatus) {
        mDataRecoveryConfirmStatus = confirmStatus;
    }

    /**
     * SNSIDの設定.
     * @param recoverySnsId SNSID
     */
    public void setRecoverySnsId(String recoverySnsId) {
        mDataRecoverySnsId = recoverySnsId;
    }

    /**
     * ダウロードバージョンの設定.
     * @param downloadVersion ダウロードバージョン
     */
    public void setDownloadVersion(String downloadVersion) {
        mDownloadVersion = downloadVersion;
    }

    /**
     * バトルバージョンの設定.
     * @param battleBgmVersion バトルバージョン
     */
    public void setBattleBgmVersion(String battleBgmVersion) {
        mBattleBgmVersion = battleBgmVersion;
    }

    /**
     * ショップバージョンの設定.
     * @param shopBgmVersion ショップバージョン
     */
    public void setShopBgmVersion(String shopBgmVersion) {
        mShopBgmVersion = shopBgmVersion;
    }

    /**
     * ストップバージョンの設定.
     * @param stopBgmVersion ストップバージョン
     */
    public void setStopBgmVersion(String stopBgmVersion) {
        mStopBgmVersion = stopBgmVersion;
    }

    /**
     * 無視バージョンの設定.
     * @param ignoreBgmVersion 無視バージョン
     */
    public void setIgnoreBgmVersion(String ignoreBgmVersion) {
        mIgnoreBgmVersion = ignoreBgmVersion;
    }

    /**
     * SharedPreferencesへデータ復旧時に使用するデータを保存します.
     */
    public void saveRecoveryData() {
        // Writes the current values of the three recovery fields as one batch; set them with the
        // setters first, since unset fields are saved as "".
        SharedPreferences pref = mContext.getSharedPreferences(
                mContext.getString(R.string.preference_name_recovery), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_RECOVERY_STATUS, this.getStatus());
        editor.putString(PREFERENCE_KEY_RECOVERY_CONFIRM, this.getConfirmStatus());
        editor.putString(PREFERENCE_KEY_RECOVERY_SNSID, this.getRecoverySnsId());
        // commit writes synchronously, so the values are on disk when this method returns.
        editor.commit();
    }

    /**
     * SharedPreferencesへダウンロード時に使用するデータを保存します.
     */
    public void saveDownloadVersion() {
        // Writes all five version fields as one batch, so each field should be set before calling
        // this.
        SharedPreferences pref = mContext.getSharedPreferences(
                mContext.getString(R.string.preference_name_download), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_DOWNLOAD_VERSION, this.getDownloadVersion());
        editor.putString(PREFERENCE_KEY_BATTLE_VERSION, this.getBattleBgmVersion());
        editor.putString(PREFERENCE_KEY_SHOP_VERSION, this.getShopBgmVersion());
        editor.putString(PREFERENCE_KEY_STOP_VERSION, this.getStopBgmVersion());
        editor.putString(PREFERENCE_KEY_IGNORE_VERSION, this.getIgnoreBgmVersion());
        editor.commit();
    }

    /**
     * SharedPreferencesからデータ復旧時に使用するデータを読み込みます.
     */
    public void loadRecoveryData() {
        // いったんプロパティをクリア.
        this.init();

        // SharedPreferencesから必要な値を読み込む.
        SharedPreferences pref = mContext.getSharedPreferences(
                mContext.getString(R.string.preference_name_recovery), Activity.MODE_PRIVATE);
        // A key that was never saved reads back as "", matching the constructor's starting value.
        mDataRecoveryStatus = pref.getString(PREFERENCE_KEY_RECOVERY_STATUS, "");
        mDataRecoveryConfirmStatus = pref.getString(PREFERENCE_KEY_RECOVERY_CONFIRM, "");
        mDataRecoverySnsId = pref.getString(PREFERENCE_KEY_RECOVERY_SNSID, "");
    }

    /**
     * SharedPreferencesからダウンロード時に使用するデータを読み込みます.
     */
    public void loadDownloadVersion() {
        // いったんプロパティをクリア.
        this.downloadInit();

        // SharedPreferencesから必要な値を読み込む.
        SharedPreferences pref = mContext.getSharedPreferences(
                mContext.getString(R.string.preference_name_download), Activity.MODE_PRIVATE);
        // Missing keys give "", so a first run leaves every version field empty.
        mDownloadVersion = pref.getString(PREFERENCE_KEY_DOWNLOAD_VERSION, "");
        mBattleBgmVersion = pref.getString(PREFERENCE_KEY_BATTLE_VERSION, "");
        mShopBgmVersion = pref.getString(PREFERENCE_KEY_SHOP_VERSION, "");
        mStopBgmVersion = pref.getString(PREFERENCE_KEY_STOP_VERSION, "");
        mIgnoreBgmVersion = pref.getString(PREFERENCE_KEY_IGNORE_VERSION, "");
    }

    /**
     * SharedPreferencesへ広告IDを保存します.
     * @param adId 広告ID
     */
    public void saveAdId(String adId) {
        // The ad ID is kept in its own kpi preference file, apart from the login and recovery
        // data.
        SharedPreferences pref = mContext.getSharedPreferences(
                mContext.getString(R.string.preference_name_kpi), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_AD_ID, adId);
        editor.commit();
    }

    /**
     * SharedPreferencesから広告IDを取得します.
     * @return 広告ID
     */
    public String getAdId() {
        // Returns "" if saveAdId has never run.
        SharedPreferences pref = mContext.getSharedPreferences(
                mContext.getString(R.string.preference_name_kpi), Activity.MODE_PRIVATE);
        String adId = pref.getString(PREFERENCE_KEY_AD_ID, "");
        return adId;
    }

    /**
     * アプリ起動時のSNSIDとアプリ起動時間を保存.
      */
    public void saveAppStartData() {
        // Persists mSnsId and mAppStartTime together; values given to the setters are lost unless
        // this runs before the next loadAppStartData or getUA.
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_app_start_data), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_APP_SNS_ID, this.getAppSnsId());
        editor.putString(PREFERENCE_KEY_APP_START_TIME, this.getAppStartTime());
        editor.commit();
    }

    /**
     * アプリ起動時のSNSIDとアプリ起動時間を読み取り.
     */
    public void loadAppStartData() {
        // いったんプロパティをクリア.
        this.appStartDataInit();

        // SharedPreferencesから必要な値を読み込む.
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_app_start_data), Activity.MODE_PRIVATE);
        // Replaces any unsaved values from setAppSnsId or setAppStartTime with what is stored.
        mSnsId = pref.getString(PREFERENCE_KEY_APP_SNS_ID, "");
        mAppStartTime = pref.getString(PREFERENCE_KEY_APP_START_TIME, "");
    }

    /**
     * Popup idを保存する.
     * @param popupIds popup Id.
     */
    public void savePopupIds(String popupIds) {
        // The popup ID string is stored as given; its format is set by the caller.
        SharedPreferences pref = this.mContext.getSharedPreferences(this.mContext.getString(R.string.preference_name_popup_bannaer), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_POPUP_ID, popupIds);
        editor.commit();
    }

    /**
     * Popup Idを返す.
     * @return popupId.
     */
    public String getPopupIds() {
        // Returns "" when no popup IDs have been saved.
        SharedPreferences pref = this.mContext.getSharedPreferences(this.mContext.getString(R.string.preference_name_popup_bannaer), Activity.MODE_PRIVATE);
        return pref.getString(PREFERENCE_KEY_POPUP_ID, "");
    }

    /**
     * read dateを保存する.
     * @param popupReadDate read date.
     */
    public void savePopupReadDate(String popupReadDate) {
        // checkPopupBannerRead reads this value with Long.parseLong as epoch milliseconds, so it
        // must be a decimal number or "".
        SharedPreferences pref = this.mContext.getSharedPreferences(this.mContext.getString(R.string.preference_name_popup_bannaer), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_POPUP_READ_DATE, popupReadDate);
        editor.commit();
    }

    /**
     * read dateを返す.
     * @return read date.
     */
    public String getPopupReadDate() {
        // "" means the banner was never marked as read, which checkPopupBannerRead treats as
        // "show".
        SharedPreferences pref = this.mContext.getSharedPreferences(this.mContext.getString(R.string.preference_name_popup_bannaer), Activity.MODE_PRIVATE);
        return pref.getString(PREFERENCE_KEY_POPUP_READ_DATE, "");
    }

    /**
     * ボリュームバーの設定.
     * @param progress ボリューム
     */
    public void saveProgress(int progress) {
        // The volume is stored as an int progress value in the bgm preference file.
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_bgm), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREFERENCE_KEY_VOLUME, progress);
        editor.commit();
    }

    /**
     * ボリューム取得.
     * @return ボリューム
     */
    public int getProgress() {
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_bgm), Activity.MODE_PRIVATE);
        // With nothing saved the default is 100, which getVolume maps to full volume 1.0f.
        int progress = pref.getInt(PREFERENCE_KEY_VOLUME, 100);
        return progress;
    }

    /**
     * ボリューム.
     * @param progress ボリューム
     * @return 0f - 1f.
     */
    public float getVolume(int progress) {
        // Scales progress by one hundredth, e.g. 50 gives 0.5f and 100 gives 1.0f; values outside
        // 0 to 100 are not clamped.
        float volume = progress * 0.01f;
        return volume;
    }

    /******************************************************************************
     *  URLのパラメータの取得
     *  value
     *      status=retry&confirm=false
     *  ----
     *  return
     *      get_parameter（ value, "status" ）　-> 　retry　です
     ******************************************************************************/
    public String get_parameter(String value, String key_name)
    {
        // value is expected to start with one prefix character such as "?", which is dropped; an
        // empty value makes substring(1) throw StringIndexOutOfBoundsException.
        String returnValue = "";
        final String item = "&";

        // count is the number of "&" separators seen by split, e.g. "?status=retry&confirm=false"
        // gives 1; split drops trailing empty pieces, so "?a=1&" gives 0.
        int count = value.split(item).length - 1;

        // 一文字目は「?」を除外.
        String s1 = value.substring(1);

        // パラメータが複数の場合
        if ( count != 0 )
        {
            // Example: s1 "status=retry&confirm=false" splits into "status=retry" and
            // "confirm=false"; key "confirm" returns "false".
            String[] param_split = s1.split(item);
            for ( int i = 0; i < param_split.length; i++ )
            {
                // The match is a prefix test on the key name alone, and the first matching piece
                // is returned at once.
                if( param_split[i].startsWith(key_name) )
                {
                    // Removes every "key=" occurrence in the piece, leaving the value.
                    returnValue = param_split[i].replace( key_name + "=", "" );
                    return returnValue;
                }
            }
            // With several parameters and no match, the result is "".
            return returnValue;
        }
        else if(-1 != s1.indexOf(key_name) )
        {
            // パラメータが１つのみの場合
            returnValue = s1.replace( key_name + "=", "" );
        }
        // Single-parameter case: "?status=done" with key "status" gives "done"; with no "&" and
        // the key absent, the result is "".
        return returnValue;
    }

    /******************************************************************************
     * json取得
     *
     ******************************************************************************/
    public String get_json_parameter(String value, String Key_name)
    {
        // Parses only flat JSON: braces and double quotes are removed, then the text is split on
        // commas.
        String returnValue = "";

        try
        {
            // "{" "}" と引用符を取る
            value = value.replace("{", "");
            // Every brace and quote is removed, including any inside values, and a comma inside a
            // value also splits the pair.
            value = value.replace("}", "");
            value = value.replaceAll("\"","");

        } catch (IllegalArgumentException ex) {
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // A comma means several pairs. Example: {"a":"1","b":"2"} becomes a:1,b:2 and key "b"
        // gives "2".
        if(-1 != value.indexOf(',') )
        {
            String[] param_split = value.split(",");
            for ( int i = 0; i < param_split.length; i++ )
            {
                // The loop does not stop at a match, so when several pairs start with the key the
                // last one wins.
                if( param_split[i].startsWith(Key_name) )
                {
                    // Skips the key plus one separator character, the ":" left after stripping
                    // quotes.
                    returnValue = param_split[i].substring(Key_name.length() + 1 );
                }
            }
        }
        else if (value.startsWith(Key_name) )
        {
            // パラメータが１つのみの場合
            returnValue = value.substring(Key_name.length() + 1);
        }
        // Returns "" when no pair starts with the key.
        return returnValue;
    }

    /**
     * User agent を生成
     * @return User agent に追加する文字列
     */
    public String getUA()
    {
        // Reloads app-start data first so the OpensocialOwnerId part shows the stored SNS ID, not
        // an unsaved one.
        loadAppStartData();

        String os_ver = Build.VERSION.RELEASE;
        String device_type = "Mobile";
        // Device type comes from checkIsTablet; anything that is not a tablet is reported as
        // "Mobile".
        if(this.checkIsTablet() == true)
        {
            device_type = "Tablet";
        }
        String app_id = "";
        // The debug_flag string resource chooses the app ID: exactly "1" selects test_app_id, any
        // other value selects app_id.
        if(mContext.getString(R.string.debug_flag).equals("1"))
        {
            app_id = mContext.getString( R.string.test_app_id );
        }
        else
        {
            app_id = mContext.getString( R.string.app_id );
        }
        StringBuilder sb = new StringBuilder();
        // The string starts with "; " and ends with ";" because it is appended to an existing user
        // agent, as the Javadoc states.
        sb
                .append("; Android ").append(os_ver)
                .append("; VoltageWebviewAndroid/").append(getVersionCode())
                .append("; DeviceName/").append(Build.MODEL)
                .append("; DeviceType/").append(device_type)
                .append("; TelService/").append(this.getTelephonyService())
                .append("; OpensocialOwnerId/").append(this.getAppSnsId())
                .append("; AppId/").append(app_id)
                .append(";");
        return sb.toString();
    }

    /**
     * バージョンコードの取得.
     * @return バージョンコード
     */
    public String getVersionCode() {
        // Stays 0 if the package lookup fails, so the caller receives "0" instead of an exception.
        int versionCode = 0;
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.valueOf(versionCode);
    }

    /**
     * ターミナルの取得.
     * @return ターミナル
     */
    public String getTelephonyService() {
        String res;
        TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Compares the SIM operator code with three fixed codes and returns the matching carrier
        // label; any other value gives "unknown".
        if (tel.getSimOperator().equals("44010")) {
            res = "docomo";
        } else if (tel.getSimOperator().equals("44020")) {
            res = "softbank";
        } else if (tel.getSimOperator().equals("44070")) {
            res = "au";
        } else {
            res = "unknown";
        }
        return res;
    }

    /**
     * Android端末キーを生成します.
     * @return String
     */
    public String getTerminalKey() {

        TelephonyManager tManager =
                (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // GSM,WCDMAのSIM ID(IMSIでsubscriber_id)
        String subscriber_id = tManager.getSubscriberId();
        // Device ID
        String device_id = tManager.getDeviceId();
        // シリアルナンバー
        String serial_id = Build.SERIAL;
        // AndroidID
        String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Null parts become "" so that joining them never produces the text "null".
        if( subscriber_id == null ) subscriber_id = "";
        if( device_id == null ) device_id = "";
        if( serial_id == null ) serial_id = "";
        if( android_id == null ) android_id = "";

        // Joins the non-empty parts with "_" in the order subscriber, device, serial, Android ID;
        // e.g. null subscriber and device IDs with serial "S1" and Android ID "A1" give "S1_A1".
        String unique_id = subscriber_id;
        unique_id = ( unique_id == "" ) ? device_id : unique_id + "_" + device_id;

        unique_id = ( unique_id == "" ) ? serial_id : unique_id + "_" + serial_id;

        unique_id = ( unique_id == "" ) ? android_id : unique_id + "_" + android_id;

        return unique_id;
    }

    /**
     * link用のタグの取得.
     * （@status＝retry@confirm=false）
     * @param value カスタムスキーマ
     * @param key_name キーを取得
     * @return タグ
     */
    public String get_link_value(String value, String key_name) {
        String returnValue = "";
        final String item = "@";
        // Removes "@" from the key, so "@status" and "status" look up the same parameter.
        key_name = key_name.replace("@", "");

        // Counts "@" separators the same way get_parameter counts "&"; the first character of
        // value is dropped as a prefix.
        int count = value.split(item).length - 1;

        // 一文字目を除外
        String s1 = value.substring(1);

    // パラメータが複数の場合
        if (count != 0) {
            // Example: "@status=retry@confirm=false" with key "confirm" gives s1
            // "status=retry@confirm=false", which splits into two pieces and returns "false".
            String[] param_split = s1.split(item);
            for (int i = 0; i < param_split.length; i++) {
                // Unlike get_parameter, the key must be followed by "=", so key "stat" does not
                // match "status=retry".
                if (param_split[i].startsWith(key_name + "=")) {
                    returnValue = param_split[i].replace(key_name + "=", "");
                    return returnValue;
                }
            }
            // With several parameters and no match, the result is "".
            return returnValue;
        } else if (-1 != s1.indexOf(key_name + "=")) {
            // パラメータが１つのみの場合
            returnValue = s1.replace(key_name + "=", "");
        }
        // Single-parameter case: "@status=done" with key "status" gives "done"; if "status=" is
        // absent, "".
        return returnValue;
    }

    /**
     * 既読チェック.
     * @return true:表示、false表示無し.
     */
    public boolean checkPopupBannerRead() {

        // True means the banner should be shown; it stays true when no read time was ever saved.
        boolean returnValue = true;

        // 一度も表示されていない場合.
        String popupReadDate = this.getPopupReadDate();
        if(!popupReadDate.equals("")) {
            // A read date that is not a number makes Long.parseLong throw NumberFormatException.
            long popupReadDateLong = Long.parseLong(popupReadDate);

            // 最後に読まれた時間
            Date readDate = new Date();
            readDate.setTime(popupReadDateLong);

            Calendar popupReadCalendar = Calendar.getInstance();
            popupReadCalendar.setTime(readDate);

            // 現在時間
            Date date = new Date();

            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(date);

            Calendar resetCalendar_1 = Calendar.getInstance();
            Calendar resetCalendar_2 = Calendar.getInstance();
            // リセット時間の取得.
            resetCalendar_1.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.DATE), JsgCommonHelper.POP_UP_BANNER_FIRST_RESET, 0, 0);
            resetCalendar_2.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.DATE), JsgCommonHelper.POP_UP_BANNER_SECOND_RESET, 0, 0);

            // 比較するリセット時間.
            Calendar checkCalendar = Calendar.getInstance();
            // 4時から16時
            if( nowCalendar.after(resetCalendar_1) && nowCalendar.before(resetCalendar_2) ) {
                checkCalendar = resetCalendar_1;
            } else {
                // Before 4:00 the latest reset is yesterday's 16:00; e.g. at 02:00 a read at 20:00
                // the day before still counts as seen.
                if( nowCalendar.before(resetCalendar_1) ) {
                    // 前日の16時.
                    resetCalendar_2.add(Calendar.DATE, -1);
                }
                // From 16:00 on, and before 4:00 after the adjustment above, the read time is
                // compared with a 16:00 reset.
                checkCalendar = resetCalendar_2;
            }
            // 既読.
            if( popupReadCalendar.after(checkCalendar) ) {
                // The banner was read after the latest reset, so it is not shown again until the
                // next reset passes.
                returnValue = false;
            }
        }

        return returnValue;
    }

    /**
     * タブレット判定.
     */
    public boolean checkIsTablet() {
        // 返却用
        boolean returnValue = false;

        // Get context to get display metrics
        Resources res = mContext.getResources();
        Configuration configuration = res.getConfiguration();

        // Use smallest screen width where possible
        if ( Build.VERSION.SDK_INT < 13 ) {
            int SCREENLAYOUT_SIZE_XLARGE = 4;
            int LAYOUT_MASK = android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
            if ( SCREENLAYOUT_SIZE_XLARGE <= (configuration.screenLayout & LAYOUT_MASK) ) {
                returnValue = true;
            }
        } else {
            // From API 13 on, a smallest screen width of at least 600dp counts as a tablet.
            if ( 600 <= configuration.smallestScreenWidthDp) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Preferences情報をクリア.
     */
    public void clearPreferences(String preferencesName) {
        // Takes a raw preference file name, not a resource ID; any exception is caught and
        // ignored, so the caller gets no sign of failure.
        try {
            SharedPreferences pref = mContext.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * キーワード一覧チェック.
     * @param keyWordList キーワード一覧
     * @param searchString 検索対象
     * @return 一致していたらtrue それ以外false
     */
    public boolean checkKeyWordList(ArrayList<String> keyWordList, String searchString) {
        // A null list gives false.
        boolean isMatch = false;
        if (keyWordList != null) {
            for (String keyWord : keyWordList) {
                // An entry equal to "NULL", in any letter case, ends the scan, so keywords after
                // it are never tried.
                if (keyWord.equalsIgnoreCase("NULL")) {
                    break;
                }
                // Stops at the first keyword that matches.
                if (this.checkKeyword(keyWord, searchString)) {
                    isMatch = true;
                    break;
                }
            }
        }
        return isMatch;
    }

    /**
     * 一致チェック.
     * @param keyWord キーワード(正規表現)
     * @param searchString 検索対象
     * @return 一致していたらtrue それ以外false
     */
    public boolean checkKeyword(String keyWord, String searchString) {
        // The keyword is compiled as a regular expression on every call; an invalid pattern throws
        // PatternSyntaxException.
        Pattern pattern = Pattern.compile(keyWord);
        Matcher matcher = pattern.matcher(searchString);
        // find() succeeds on a match anywhere in the text, e.g. keyword "abc" matches "xxabcxx";
        // use ^ and $ for a whole-string match.
        return matcher.find();
    }
}
