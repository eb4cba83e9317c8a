/*
 * Application subclass that keeps itself as a process-wide static context and, at startup,
 * rebuilds the shared AppConstant.allAppList from the systemApps string-array resource paired row
 * by row with AppConstant.getLinks().
 */
package com.lorretra.installer;

import android.app.Application;
import android.content.Context;

import com.lorretra.installer.bean.AppInfo;
import com.lorretra.installer.constant.AppConstant;

public class XYApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before initAllAppList, because every AppInfo constructor calls
        // PackageUtil.getVersion, which reads this context.
        context = this;
        initAllAppList();
    }

    public static Context getContext() {
        return context;
    }

    private void initAllAppList(){
        boolean isGms;
        synchronized (this) {
            if (AppConstant.allAppList.size() > 0) {
                AppConstant.allAppList.clear();
            }
            String[] apkNames = this.getResources().getStringArray(R.array.systemApps);
            String[][] links = AppConstant.getLinks();
            for (int i = 0; i < links.length; i++) {
                // Only the first row of the link table is marked as the GMS entry; apkNames must
                // have at least links.length entries or the indexing throws.
                isGms = i == 0;
                AppInfo info = new AppInfo(apkNames[i], links[i][0], links[i][1], isGms, AppConstant.INSTALL_DIR + links[i][1]);
                AppConstant.allAppList.add(info);
            }
        }
    }

}
