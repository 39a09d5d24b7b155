/*
 * Runs a Host with System.out as its printer, launches the app from its icon and performs each
 * action of the launch.do system property in turn.
 */
package com.renralia.joshige.chkai;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its user does, with Robolectric as the Android host, and prints each screen it
 * reaches until the app waits for the user. Then it performs the actions of -Dlaunch.do, separated
 * by ";" ("click:TEXT", "tap:X,Y", "movie", "launch"), settling after each. Not one of the tests:
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Host host = new Host(System.out);
        host.launch((android.content.Intent) null);
        for (String action : System.getProperty("launch.do", "").split(";")) {
            // An unset property splits into one empty string, and ";;" gives empty pieces; both
            // are skipped.
            if (!action.isEmpty()) {
                host.perform(action);
            }
        }
    }
}
