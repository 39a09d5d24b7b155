/*
 * Looks a resource up by name at run time through getIdentifier on the App instance's resources,
 * so a name built with a number picks one member of a numbered set. An unknown name gives
 * identifier 0, and the following get then throws Resources.NotFoundException.
 */
package com.renralia.joshige.chkai.util;

import android.content.res.Resources;

import com.renralia.joshige.chkai.App;

/**
 * リソース名からの値の取得.
 * Reads the numbered resources (product_id_N, product_price_N, adstore_actionN) by name.
 */
public class ResGetter {

    /**
     * integerリソースの取得.
     * @param name リソース名
     * @return 値
     */
    public static int getInteger(String name) {
        Resources res = App.getInstance().getResources();
        return res.getInteger(res.getIdentifier(name, "integer", App.getInstance().getPackageName()));
    }

    /**
     * stringリソースの取得.
     * @param name リソース名
     * @return 値
     */
    public static String getStr(String name) {
        Resources res = App.getInstance().getResources();
        return res.getString(res.getIdentifier(name, "string", App.getInstance().getPackageName()));
    }
}
