/*
 * Shared base for the Robolectric tests. Before each test it opens a ControlServer on fixed port
 * 21509 and a VendorServer on a free port serving a temporary folder, then points the app at the
 * vendor through lorretra.server. Helpers put package files on offer, register installed apps with
 * the shadow package manager, and idle the main looper until background work shows a result. Both
 * servers are closed after every test, so a test may close the installer early.
 */
package com.lorretra.installer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.lorretra.installer.util.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.ControlServer;
import stubs.VendorServer;

/** Starts the installer service and vendor server stand-ins around each test. */
public abstract class StandIns {

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();
    protected ControlServer installer;
    protected VendorServer vendor;
    /**
     * Read when the test object is built, after the Robolectric runner has created the
     * application.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() throws IOException {
        // The installer port is fixed, and a process already holding 21509 makes setup throw. Only
        // the vendor's address is passed to the app, through the property set below.
        installer = new ControlServer(21509);
        vendor = new VendorServer(0, packages.getRoot());
        // Port 0 above picks a free port, which is read back here.
        ShadowSystemProperties.override("lorretra.server", "http://127.0.0.1:" + vendor.getPort());
    }

    @After
    public void stopStandIns() throws IOException {
        installer.close();
        vendor.close();
    }

    protected String string(int id) {
        return app.getString(id);
    }

    /** A package file that the vendor server offers. */
    protected File offer(String name) throws IOException {
        File file = new File(packages.getRoot(), name);
        // 3000 bytes, each holding its index modulo 256: byte 300, for example, holds 44. Tests
        // compare only the length.
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        Files.write(file.toPath(), content);
        return file;
    }

    protected void install(String... packageNames) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            // Each package is labelled "Label of " plus its name, which CmdSerivceTest expects
            // back from PluginDialog.getAppName.
            info.applicationInfo.nonLocalizedLabel = "Label of " + packageName;
            packageManager.installPackage(info);
        }
    }

    protected void installGms() {
        // All three packages are needed before MainActivity offers uninstall.
        install("com.android.vending", "com.google.android.gms", "com.google.android.gsf");
    }

    /** An installed app with a launcher activity. */
    protected ComponentName installLaunchable(String packageName) throws PackageManager.NameNotFoundException {
        install(packageName);
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The activity is named after the package plus .Main. Its MAIN and LAUNCHER filter lets a
        // launch intent for the package resolve to it, and callers compare the returned name with
        // the activity actually started.
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        packageManager.addIntentFilterForActivity(activity, filter);
        return activity;
    }

    /** Waits for the app's cache file of downloaded paths and checks that it holds the one package's path. */
    protected void assertCachedPath(String cacheFile, String packageName) throws Exception {
        File file = new File(SystemUtils.getCacheDirectory(app, null), cacheFile);
        // Waits until something has been written, then reads the whole file.
        idleUntil(() -> file.length() > 0);
        String content = new String(Files.readAllBytes(file.toPath()));
        String folder = Environment.getExternalStorageDirectory() + "/installCache";
        // The content must be exactly one line: it starts with installCache under external storage
        // and ends with the package name and its only newline, as in
        // <storage>/installCache/GMS.tgz followed by a newline.
        assertTrue(content, content.startsWith(folder) && content.endsWith(packageName + "\n") && content.indexOf('\n') == content.length() - 1);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested first, so one that already holds returns without idling. Each
        // pass sleeps 20 ms for background threads, then runs the work posted to the main thread.
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each wait, so the total time is about ten seconds
            // plus one pass.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets background work finish, for checking that nothing happened. */
    protected static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while gives at least one sleep and looper pass, even when millis is 0.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }
}
