/*
 * Plain Button subclass with only the two-argument constructor the layout inflater calls, so it is
 * built from XML.
 */
package com.renralia.joshige.chkai.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * ゲーム画面の戻るボタン. activity_webview declares it by this class name.
 */
public class BackButton extends Button {

    public BackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
