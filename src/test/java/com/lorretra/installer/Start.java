/*
 * Runs the GMS install from MainActivity once and prints each new button text until it settles on
 * installed, download failure or install failed.
 */
package com.lorretra.installer;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as on an Android 7.1.2 image: MainActivity against the
 * stand-ins, with GMS on offer. It prints what the button reads, clicks it and prints each change
 * until the install ends. Not part of the tests: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends StandIns {

    /**
     * Last printed text. It starts empty so the first reading is always printed.
     */
    private String shown = "";

    @Test
    public void start() throws Exception {
        offer("GMS.tgz");
        Button button = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btn_install);
        button.performClick();
        idleUntil(() -> {
            String now = button.getText().toString();
            if (!now.equals(shown)) {
                System.out.println("MainActivity shows: " + now);
                shown = now;
            }
            // These three texts end the run; any other text keeps it polling, for up to
            // idleUntil's ten seconds.
            return now.equals(string(R.string.xy_installed_and_restart))
                    || now.equals(string(R.string.xy_download_fail)) || now.equals("install failed");
        });
    }
}
