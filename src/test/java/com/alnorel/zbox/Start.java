package com.alnorel.zbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs MainActivity in Robolectric against the database named by firebase.database.url and prints its main screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Blocks until the latest-version text is non-empty. Fails with "timed out" after settle's
        // 500 rounds.
        MainActivity activity = MainActivityTest.launch().get();

        System.out.println("Status: " + MainActivityTest.text(activity, R.id.statusText));
        System.out.println("Installed version: " + MainActivityTest.text(activity, R.id.installVersion));
        System.out.println("Latest version: " + MainActivityTest.text(activity, R.id.updateVersion));
    }
}
