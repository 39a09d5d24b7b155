/*
 * Recognises mailto: links by their prefix and hands them to a mail app through ACTION_SENDTO.
 */
package com.renralia.joshige.chkai.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * メールリンク処理. A mailto: link from the page opens the mail app instead of loading.
 */
public class MailHelper {

    private static final String MAIL_SCHEME = "mailto:";

    private Context mContext;

    public MailHelper(Context context) {
        mContext = context;
    }

    /**
     * メールリンクかチェック.
     * @param url URL
     * @return true:メールリンク
     */
    public boolean checkMailUrl(String url) {
        // The prefix match is case-sensitive, so "MAILTO:" is not treated as mail.
        return url.startsWith(MAIL_SCHEME);
    }

    /**
     * メールアプリの起動. The address, subject and body stay in the mailto: URI.
     * @param url mailto: URL
     */
    public void startMail(String url) {
        try {
            // SENDTO with a mailto: URI lets only apps that handle that scheme answer.
            mContext.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // メールアプリがない場合は何もしない
        }
    }
}
