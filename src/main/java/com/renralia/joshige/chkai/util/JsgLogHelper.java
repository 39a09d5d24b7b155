/*
 * Keeps, in one private preferences file, the SNS id and log flag, the item and charge info id of
 * the current charge, and a text log of charge events. Each event method appends a line naming the
 * saved item and id, so saveChargeRequestData must run first for a line to carry them.
 * ProblemReport posts the whole pending log in the background and removes only what was sent, so
 * lines added meanwhile survive.
 */
package com.renralia.joshige.chkai.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renralia.joshige.chkai.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * JOSHIGEへのログ処理.
 * Keeps the SNS id and log flag from the app start answer, the charge being requested and a log of
 * charge events. ProblemReport sends the pending log to the platform while the log flag is "1".
 */
public class JsgLogHelper {

    /* 送信先(jsgpf_url以降). */
    private static final String PROBLEM_REPORT_URL = "/api/problem_report";
    /* ログ送信あり. */
    private static final String LOG_FLAG_ON = "1";
    private static final String PREFERENCE_KEY_SNS_ID = "SnsId";
    private static final String PREFERENCE_KEY_LOG_FLAG = "LogFlag";
    private static final String PREFERENCE_KEY_ITEM_ID = "ItemId";
    private static final String PREFERENCE_KEY_CHARGE_INFO_ID = "ChargeInfoId";
    /* 未送信ログ(1行1件). */
    private static final String PREFERENCE_KEY_LOG = "Log";

    /* ログの追加と送信済み分の削除を直列にする. */
    private static final Object LOG_LOCK = new Object();

    private Context mContext;
    private String mJsgpfUrl;
    private String mAppId;

    public JsgLogHelper(Context context, String jsgpfUrl, String appId) {
        mContext = context;
        mJsgpfUrl = jsgpfUrl;
        mAppId = appId;
    }

    private SharedPreferences getPreferences() {
        // Every instance reads and writes this one file, so they all share the same state.
        return mContext.getSharedPreferences(mContext.getString(R.string.preference_name_joshigelog), Activity.MODE_PRIVATE);
    }

    /**
     * アプリ起動APIの結果を保存.
     * @param snsId SNSID
     * @param logFlag "1":ログ送信あり
     */
    public void saveJoshigeLog(String snsId, String logFlag) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFERENCE_KEY_SNS_ID, snsId);
        editor.putString(PREFERENCE_KEY_LOG_FLAG, logFlag);
        // commit writes synchronously, so another instance reading right after already sees the
        // values.
        editor.commit();
    }

    /**
     * 課金リクエストのアイテムIDと課金情報IDを保存. Later log lines name them.
     */
    public void saveChargeRequestData(String itemId, String uChargeInfoId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFERENCE_KEY_ITEM_ID, itemId);
        editor.putString(PREFERENCE_KEY_CHARGE_INFO_ID, uChargeInfoId);
        editor.commit();
    }

    /**
     * 購入開始の記録.
     */
    public void ChargeStartHistory() {
        addLog("charge_start");
    }

    /**
     * 課金セットアップのタイムアウトの記録.
     */
    public void StartHelperTimer() {
        addLog("helper_timeout");
    }

    /**
     * ログ1行の追加: 日時,イベント,アイテムID,課金情報ID.
     */
    private void addLog(String event) {
        SharedPreferences pref = getPreferences();
        // Example: with item coin100 and id 12 the line is "<time>,charge_start,coin100,12" plus a
        // newline; a value never saved leaves its field empty.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(new Date())
                + "," + event
                + "," + pref.getString(PREFERENCE_KEY_ITEM_ID, "")
                + "," + pref.getString(PREFERENCE_KEY_CHARGE_INFO_ID, "");
        // The read, append and write happen under LOG_LOCK, so they cannot interleave with the
        // trim in sendProblemReport and drop a line; the lock is static and covers every instance.
        synchronized (LOG_LOCK) {
            pref.edit().putString(PREFERENCE_KEY_LOG, pref.getString(PREFERENCE_KEY_LOG, "") + line + "\n").commit();
        }
    }

    /**
     * 未送信ログの送信. Runs in the background; the lines sent are removed once the platform
     * accepts them.
     */
    public void ProblemReport() {
        SharedPreferences pref = getPreferences();
        // No task is started unless the flag is exactly "1" and some log is pending.
        if (!LOG_FLAG_ON.equals(pref.getString(PREFERENCE_KEY_LOG_FLAG, "")) || pref.getString(PREFERENCE_KEY_LOG, "").length() == 0) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                sendProblemReport();
                return null;
            }
        }.execute();
    }

    private void sendProblemReport() {
        SharedPreferences pref = getPreferences();
        // This snapshot is what gets posted, and its length is what is cut once the post succeeds.
        String log = pref.getString(PREFERENCE_KEY_LOG, "");
        if (log.length() == 0) {
            // 先に送信済み
            return;
        }
        DefaultHttpClient client = new DefaultHttpClient();
        // 5 s to connect and 10 s per read, so a stalled server ends the background task rather
        // than holding it.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
        HttpPost httpPost = new HttpPost(mJsgpfUrl + PROBLEM_REPORT_URL);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app_id", mAppId));
        nameValuePairs.add(new BasicNameValuePair("sns_id", pref.getString(PREFERENCE_KEY_SNS_ID, "")));
        nameValuePairs.add(new BasicNameValuePair("log", log));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse res = client.execute(httpPost);
            // Any status below 400, redirects included, counts as accepted.
            if (res.getStatusLine().getStatusCode() < 400) {
                synchronized (LOG_LOCK) {
                    String current = pref.getString(PREFERENCE_KEY_LOG, "");
                    // Only the sent prefix is cut. Example: "a\n" was sent while the log grew to
                    // "a\nb\n", so "b\n" is kept for the next report.
                    pref.edit().putString(PREFERENCE_KEY_LOG, current.substring(log.length())).commit();
                }
            }
        } catch (Exception e) {
            // 送信できなかったログは次回送る
        } finally {
            // Runs on every path so each report's client releases its connections.
            client.getConnectionManager().shutdown();
        }
    }
}
