package com.alnorel.zbox;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs MainActivity in Robolectric against the database named by firebase.database.url and prints its main screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();

        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.statusText)).getText());
        System.out.println("Installed version: " + ((TextView) activity.findViewById(R.id.installVersion)).getText());
        System.out.println("Latest version: " + ((TextView) activity.findViewById(R.id.updateVersion)).getText());
    }
}
