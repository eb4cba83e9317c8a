/*
 * Launches MainActivity against the servers from StandIns and checks its single install button.
 * The tests cover which label it shows for the installed packages, and how its text moves through
 * download, install, failure, uninstall and restart. ControlServer records each command sent.
 */
package com.lorretra.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandIns {

    private MainActivity activity;

    private Button launch() {
        // setupActivity takes the activity through create, start and resume, so each call reads
        // the package state at that moment.
        activity = Robolectric.setupActivity(MainActivity.class);
        return activity.findViewById(R.id.btn_install);
    }

    @Test
    public void buttonOffersInstallOrUninstallByWhetherGmsIsPresent() {
        Button button = launch();
        assertEquals(string(R.string.xy_install), button.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_speed).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_progress).getVisibility());

        install("com.android.vending", "com.google.android.gms");
        // Two of the three GMS packages are not enough, so the button still offers install.
        assertEquals(string(R.string.xy_install), launch().getText().toString());

        installGms();
        // Adding com.google.android.gsf through installGms switches the button to uninstall and
        // hides the speed and progress texts.
        button = launch();
        assertEquals(string(R.string.xy_uninstall), button.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_speed).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_progress).getVisibility());
    }

    @Test
    public void installDownloadsGmsSendsInstallThenRestart() throws Exception {
        File offered = offer("GMS.tgz");
        Button button = launch();
        button.performClick();
        idleUntil(() -> string(R.string.xy_installed_and_restart).equals(button.getText().toString()));
        assertEquals("installer:install", installer.commands.poll(5, TimeUnit.SECONDS));
        File downloaded = new File(Environment.getExternalStorageDirectory(), "installCache/GMS.tgz");
        // The downloaded copy must have the 3000 bytes of the offered file.
        assertEquals(offered.length(), downloaded.length());
        // 7.1.2 is the release that TestApp sets.
        assertTrue(vendor.requests.poll().contains("getsysapp.php?name=GMS&version=7.1.2&"));
        assertCachedPath("gms-7.1.txt", "GMS.tgz");

        button.performClick();
        // A second click on the same button sends restart, and ControlServer sends no reply to
        // that command.
        assertEquals("installer:restart", installer.commands.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void installReportsDownloadFailureWhenVendorHasNoGms() throws Exception {
        Button button = launch();
        button.performClick();
        idleUntil(() -> string(R.string.xy_download_fail).equals(button.getText().toString()));
        // Nothing was offered, so the vendor answers getsysapp.php with an empty body and the
        // download fails. No command reaches the installer within 200 ms.
        assertNull(installer.commands.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void installReportsFailureWhenInstallerServiceIsDown() throws Exception {
        offer("GMS.tgz");
        installer.close();
        Button button = launch();
        button.performClick();
        idleUntil(() -> "install failed".equals(button.getText().toString()));
    }

    @Test
    public void uninstallSendsGmsUninstall() throws Exception {
        installGms();
        Button button = launch();
        button.performClick();
        assertEquals(string(R.string.xy_uninstalling_and_waiting), button.getText().toString());
        // idleFor(0) still sleeps 20 ms and idles the looper once before the command is checked.
        idleFor(0);
        assertEquals("installer:uninstall-GMS;", installer.commands.poll(5, TimeUnit.SECONDS));
        idleUntil(() -> string(R.string.xy_uninstalled_and_restart).equals(button.getText().toString()));
    }
}
