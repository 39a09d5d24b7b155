/*
 * Application class Robolectric runs in place of App: onCreate reads the permissions its own
 * package requests, grants them through the shadow application, then hands over to App.onCreate.
 */
package com.renralia.joshige.chkai;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

/**
 * The app as Android installs it: Robolectric takes this in place of App, so the manifest's
 * permissions are granted before the app starts.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            shadowOf(this).grantPermissions(getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package must always be found, so a lookup failure fails the test at
            // once instead of starting the app without permissions.
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
