/*
 * Started service that acts as a command endpoint: other components send intents carrying one of
 * the action strings below plus extras. onStartCommand routes each action to an install or
 * uninstall dialog, a toast, or a plugin download. Install and uninstall go through
 * showInstallDialog, which either matches AppConstant.allAppList entries by directory suffix or
 * builds one houdini AppInfo, then hands the set to a DownloadDialog. INSTALL2 and INSTALL3 run
 * only when AppConstant.OS_VERSION equals the N, P or S constant, and use the PluginDialog
 * singleton or a background DownloadTask. onBind returns null, so commands arrive only through
 * startService.
 */
package com.lorretra.installer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorretra.installer.bean.AppInfo;
import com.lorretra.installer.constant.AppConstant;
import com.lorretra.installer.dialog.DownloadDialog;
import com.lorretra.installer.dialog.PluginDialog;
import com.lorretra.installer.download.DownloadRunnable;
import com.lorretra.installer.download.DownloadTask;
import com.lorretra.installer.util.PackageUtil;

import java.util.HashSet;

public class CmdSerivce extends Service {

    public CmdSerivce() {
    }

    /**
     * Actions matched in onStartCommand. XY_ACTION_SHOW_TIPS holds the string ending in
     * XY_ACTION_TIPS, so senders must use that value.
     */
    private static final String XY_ACTION_INSTALL = "com.lorretra.installer.XY_ACTION_INSTALL";
    private static final String XY_ACTION_INSTALL2 = "com.lorretra.installer.XY_ACTION_INSTALL2";
    private static final String XY_ACTION_INSTALL3 = "com.lorretra.installer.XY_ACTION_INSTALL3";
    private static final String XY_ACTION_UNINSTALL = "com.lorretra.installer.XY_ACTION_UNINSTALL";
    private static final String XY_ACTION_SHOW_TIPS = "com.lorretra.installer.XY_ACTION_TIPS";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it restarts the service. An intent with no action
        // carries no command. Both cases fall through to the default return.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (XY_ACTION_INSTALL.equals(action)) {
            String appName = intent.getStringExtra("appname");
            if (!TextUtils.isEmpty(appName)) {
                // houdini needs a packageName extra and never reaches the directory-suffix lookup.
                // It returns early even when packageName is empty, in which case nothing happens.
                if ("houdini".equals(appName)) {
                    String packageName = intent.getStringExtra("packageName");
                    if (!TextUtils.isEmpty(packageName)) {
                        showInstallDialog(true, appName, packageName, null);
                    }
                    return super.onStartCommand(intent, flags, startId);
                }
                // Any other name is matched against allAppList entries whose dir ends with it.
                showInstallDialog(true, appName);
            }
        } else if (XY_ACTION_UNINSTALL.equals(action)) {
            // The appname extra is passed unchecked. A null name makes showInstallDialog skip the
            // dialog part entirely.
            showInstallDialog(false, intent.getStringExtra("appname"));
        } else if (XY_ACTION_SHOW_TIPS.equals(action)) {
            String message = intent.getStringExtra("message");
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (XY_ACTION_INSTALL2.equals(action)) {
            // Plugin installs are accepted only when the OS_VERSION string equals one of the three
            // constants. Any other version ignores the intent without feedback.
            if (AppConstant.OS_VERSION.equals(AppConstant.ANDROID_N) || AppConstant.OS_VERSION.equals(AppConstant.ANDROID_P) || AppConstant.OS_VERSION.equals(AppConstant.ANDROID_S)) {
                String packageName = intent.getStringExtra("packageName");
                String type = intent.getStringExtra("type");
                if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(type)) {
                    PluginDialog pluginDialog = PluginDialog.getInstance(getApplicationContext());
                    pluginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    // Android O and later require the overlay window type
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pluginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        pluginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    // Here type comes as a string extra and is parsed to an int. INSTALL3 reads it
                    // as an int extra instead.
                    pluginDialog.initDataAndDownload(packageName, Integer.parseInt(type));
                }
            }
        } else if (XY_ACTION_INSTALL3.equals(action)) {
            if (AppConstant.OS_VERSION.equals(AppConstant.ANDROID_N) || AppConstant.OS_VERSION.equals(AppConstant.ANDROID_P) || AppConstant.OS_VERSION.equals(AppConstant.ANDROID_S)) {
                String packageName = intent.getStringExtra("packageName");
                String md5 = intent.getStringExtra("md5");
                // A missing or empty md5 is normalised to "", so both branches below receive a
                // non-null value.
                if (TextUtils.isEmpty(md5)) {
                    md5 = "";
                }
                // Only type 1 shows the PluginDialog. Any other value, including the default 0
                // when the extra is absent, downloads in the background with no dialog.
                int type = intent.getIntExtra("type", 0);
                if (type == 1) {
                    PluginDialog pluginDialog = PluginDialog.getInstance(getApplicationContext());
                    pluginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    // Android O and later require the overlay window type
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pluginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        pluginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    pluginDialog.initDataAndDownloadByPch(packageName, -1, md5);
                } else {
                    DownloadTask downloadTask;
                    HashSet<AppInfo> appInfoHashSet = new HashSet<AppInfo>();
                    // A single entry for DownloadRunnable.PCH_FILE_NAME in /data/.houdini64/. Its
                    // last argument is -1, where showInstallDialog passes AppInfo.HOUDINI_32.
                    AppInfo appInfo = new AppInfo(DownloadRunnable.PCH_FILE_NAME, "null", "houdini", "/data/.houdini64/", packageName, -1);
                    appInfo.setMd5(md5);
                    appInfoHashSet.add(appInfo);

                    // Both listener callbacks are empty, so this background download reports
                    // neither progress nor result to the user.
                    downloadTask = new DownloadTask(this, true, appInfoHashSet, new DownloadTask.DownloadListener() {
                        @Override
                        public void onProgress(int stat, long speed, int percent) {

                        }

                        @Override
                        public void onComplete(boolean result, String message) {
                        }
                    });
                    downloadTask.start();
                }
            }
        }


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passing a null appName skips the dialog part of showInstallDialog, so only its message
     * branch runs. That branch starts this service again with a message extra.
     */
    private void showToastTips(String message) {
        showInstallDialog(false, null, null, message);
    }


    private void showInstallDialog(boolean install, String appName) {
        showInstallDialog(install, appName, null, null);
    }

    /**
     * Without a packageName, it selects entries whose install state differs from the requested
     * operation. For example, install=true skips an already installed match, while install=false
     * keeps only installed ones. Install starts downloading immediately, whereas uninstall calls
     * initDataAndShow. An empty selection opens no dialog.
     */
    private void showInstallDialog(boolean install, String appName, String packageName, String message) {
        Log.i("dqdqtest", "shot install tips:" + appName);
        if (appName != null) {
            HashSet<AppInfo> selectedList = new HashSet<>();
            if (packageName == null) {
                for (AppInfo item : AppConstant.allAppList) {
                    String dirFileName = item.getDir();
                    // This is a suffix match, so the name "GMS" would select an entry whose dir is
                    // "/data/app/GMS".
                    if (dirFileName.endsWith(appName)) {
                        if (PackageUtil.checkAppInstalled(item) != install) {
                            selectedList.add(item);
                        }
                    }
                }
            } else {
                selectedList.add(new AppInfo(appName, "null", "houdini", "/data/.houdini64/", packageName, AppInfo.HOUDINI_32));
            }

            if (selectedList.size() > 0) {
                DownloadDialog downloadDialog = new DownloadDialog(getApplicationContext());
                // The dialog is built from the application context and shown from a service, so it
                // needs a system window type rather than an activity window.
                downloadDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                if (install) {
                    downloadDialog.initDataAndDownload(install, selectedList);
                } else {
                    downloadDialog.initDataAndShow(install, selectedList);
                }
            }
        }

        if (message != null) {
            Intent serviceIntent = new Intent(getApplicationContext(), CmdSerivce.class);
            serviceIntent.putExtra("message", message);
            startService(serviceIntent);
        }

    }

    /**
     * Resolves the app's label resource id from its own PackageInfo. Any exception, such as a
     * label with no resource id, is caught and yields null. Being static synchronized, calls lock
     * on the class object.
     */
    public synchronized static String getAppName(Context context) {
        int labelRes = 0;
        try {
            labelRes = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
