/*
 * Drives CmdSerivce by starting it with intents whose action is com.lorretra.installer. plus a
 * command name. Each test then checks the dialogs and toasts the service shows, the activity it
 * starts, and what the installer and vendor servers from StandIns received. Downloads succeed only
 * for packages put on offer first. Installed apps come from the shadow package manager. Each test
 * begins with PluginDialog's single instance cleared.
 */
package com.lorretra.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorretra.installer.dialog.DownloadDialog;
import com.lorretra.installer.dialog.PluginDialog;
import com.lorretra.installer.util.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CmdSerivceTest extends StandIns {

    private static final String GAME = "com.example.game";

    @Before
    public void newProcess() throws Exception {
        // PluginDialog keeps one instance per process; each test is a new one.
        Field instance = PluginDialog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // This works by reflection on the private field named instance, so renaming that field
        // breaks every test here during setup.
        instance.set(null, null);
    }

    private void send(String action, Intent extras) {
        Intent intent = new Intent("com.lorretra.installer." + action).putExtras(extras);
        // Each call builds a new service, then runs its onCreate and onStartCommand on the test
        // thread, with flags 0 and start id 1.
        Robolectric.buildService(CmdSerivce.class, intent).create().startCommand(0, 1);
    }

    private static String text(Dialog dialog, int id) {
        // Assumes the view exists and is a TextView; otherwise this throws instead of returning
        // text.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void installDownloadsAndInstallsTheNamedApp() throws Exception {
        offer("GMS.tgz");
        send("XY_ACTION_INSTALL", new Intent().putExtra("appname", "GMS"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog);
        // The status text is changed by a background download, so the main looper is idled until
        // the installed message shows.
        idleUntil(() -> string(R.string.xy_installed_and_restart2).equals(text(dialog, R.id.xyu_update_status)));
        // poll gives null after five seconds, so a missing command fails the assertion instead of
        // hanging the test.
        assertEquals("installer:install", installer.commands.poll(5, TimeUnit.SECONDS));
        assertEquals(View.GONE, dialog.findViewById(R.id.xyu_update_btn).getVisibility());
        assertEquals(string(R.string.xy_user_know), text(dialog, R.id.xyu_download_cancel));
        // The cache file gms-9.0.0.txt must hold only the installCache path of GMS.tgz.
        assertCachedPath("gms-9.0.0.txt", "GMS.tgz");
    }

    @Test
    public void installOfHoudiniDownloadsThePluginForThePackage() throws Exception {
        offer("houdini.tgz");
        send("XY_ACTION_INSTALL", new Intent().putExtra("appname", "houdini").putExtra("packageName", GAME));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog);
        idleUntil(() -> string(R.string.xy_installed_and_restart2).equals(text(dialog, R.id.xyu_update_status)));
        assertEquals("installer:install", installer.commands.poll(5, TimeUnit.SECONDS));
        // The vendor request names houdini, the app that was asked for.
        assertTrue(vendor.requests.poll().contains("getsysapp.php?name=houdini&"));
    }

    @Test
    public void installOpensNothingForAnEmptyNameOrAnInstalledApp() throws Exception {
        send("XY_ACTION_INSTALL", new Intent().putExtra("appname", ""));
        // Both cases must open no dialog: getLatestDialog is still null after the second send,
        // when GMS is already installed.
        assertNull(ShadowDialog.getLatestDialog());
        installGms();
        send("XY_ACTION_INSTALL", new Intent().putExtra("appname", "GMS"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void uninstallOffersTheInstalledAppAndSendsItsUrl() throws Exception {
        installGms();
        send("XY_ACTION_UNINSTALL", new Intent().putExtra("appname", "GMS"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.xy_uninstall), text(dialog, R.id.xyu_update_btn));
        dialog.findViewById(R.id.xyu_update_btn).performClick();
        // The status text changes synchronously inside the click, before any background work has
        // run.
        assertEquals(string(R.string.xy_uninstalling_and_waiting), text(dialog, R.id.xyu_update_status));
        // Gives background work about 20 ms plus a looper pass before the command queue is
        // checked.
        idleFor(20);
        assertEquals("installer:uninstall-GMS;", installer.commands.poll(5, TimeUnit.SECONDS));
        // Uninstalling downloads nothing, so the vendor server has seen no request.
        assertTrue(vendor.requests.isEmpty());
        idleUntil(() -> string(R.string.xy_uninstalled_and_restart).equals(text(dialog, R.id.xyu_update_status)));
        assertEquals(string(R.string.xy_restart), text(dialog, R.id.xyu_update_btn));
    }

    @Test
    public void tipsToastsTheMessageOnly() {
        send("XY_ACTION_TIPS", new Intent());
        // Without a message extra, no toast appears.
        assertNull(ShadowToast.getLatestToast());
        send("XY_ACTION_TIPS", new Intent().putExtra("message", "any text"));
        assertEquals("any text", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void houdiniPluginIsDownloadedUnpackedInstalledThenTheTargetStarts() throws Exception {
        offer("houdini.tgz");
        ComponentName target = installLaunchable(GAME);
        send("XY_ACTION_INSTALL2", new Intent().putExtra("packageName", GAME).putExtra("type", ""));
        // An empty type opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        send("XY_ACTION_INSTALL2", new Intent().putExtra("packageName", GAME).putExtra("type", "1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PluginDialog);
        assertEquals("Label of " + GAME, ((PluginDialog) dialog).getAppName(app, GAME));
        // The plugin dialog closes itself when the install ends, and the game's launcher activity
        // is checked only after that.
        idleUntil(() -> !dialog.isShowing());
        assertEquals(target, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("installer:install", installer.commands.poll(5, TimeUnit.SECONDS));
        String request = vendor.requests.poll();
        // The request also ends with the type, as htype=1.
        assertTrue(request, request.contains("getsysapp.php?name=houdini&") && request.endsWith("&htype=1"));
    }

    @Test
    public void pchPluginWithTypeOneIsDownloadedByMd5InstalledThenTheTargetStarts() throws Exception {
        offer("pch.tgz");
        ComponentName target = installLaunchable(GAME);
        // Here type is an int extra, unlike the String type sent with XY_ACTION_INSTALL2.
        send("XY_ACTION_INSTALL3", new Intent().putExtra("packageName", GAME).putExtra("md5", "abc123").putExtra("type", 1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        idleUntil(() -> !dialog.isShowing());
        assertEquals(target, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("installer:install", installer.commands.poll(5, TimeUnit.SECONDS));
        // The exact path is checked: channel is empty, as lorretra.channel is never set here, and
        // the md5 extra is passed through unchanged.
        assertEquals("/windows/pd.php?channel=&type=pch&md5=abc123", vendor.requests.poll());
    }

    @Test
    public void pchPluginWithTypeZeroInstallsWithoutDialogAndWritesTheCacheFile() throws Exception {
        offer("pch.tgz");
        send("XY_ACTION_INSTALL3", new Intent().putExtra("packageName", GAME).putExtra("type", 0));
        // Type 0 shows no dialog, so the end of the install is detected by the cache file
        // appearing.
        assertNull(ShadowDialog.getLatestDialog());
        File written = new File(SystemUtils.getCacheDirectory(app, null), "gms-9.0.0.txt");
        idleUntil(written::exists);
        assertEquals("installer:install", installer.commands.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void pluginReportsFailureWhenInstallerServiceIsDown() throws Exception {
        offer("pch.tgz");
        // With the ControlServer closed before the send, the install step fails and the dialog
        // stays open to report it.
        installer.close();
        send("XY_ACTION_INSTALL3", new Intent().putExtra("packageName", GAME).putExtra("type", 1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        idleUntil(() -> "install failed".equals(text(dialog, R.id.xyu_update_status)));
        assertTrue(dialog.isShowing());
    }
}
