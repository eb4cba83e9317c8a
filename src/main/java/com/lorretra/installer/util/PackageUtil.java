/*
 * Static helpers that query the package manager through XYApplication's stored context and drive
 * the pm command-line tool. The install checks for a GMS entry also require the Google services
 * packages to be present. installApk and uninstallApk start pm as a child process, read its output
 * to the end and then destroy it. The query methods depend on XYApplication.onCreate having run
 * first.
 */
package com.lorretra.installer.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lorretra.installer.XYApplication;
import com.lorretra.installer.bean.AppInfo;
import com.lorretra.installer.constant.AppConstant;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 包管理相关的工具方法
 */

public class PackageUtil {

    /**
     * 判断应用是否安装
     * @param appInfo 应用信息
     * @return true，表示安装了，false表示没有安装
     */
    public static boolean checkAppInstalled(AppInfo appInfo){
        // A GMS entry counts as installed only when its own package, com.google.android.gms and
        // com.google.android.gsf are all present.
        if (appInfo.isGms())
            return isApkInstalled(appInfo.getPackageName()) && isApkInstalled("com.google.android.gms") && isApkInstalled("com.google.android.gsf");
        else {
            return isApkInstalled(appInfo.getPackageName());
        }
    }

    private static boolean isPhoneskyExist(){
        String phoneskyPath = "/data/gms/Phonesky/Phonesky.apk";
        File apkFile = new File(phoneskyPath);
        return apkFile.exists();
    }

  public static  boolean isGoogleIntegrity(){
        // True only when the store and Google services packages are installed and no Phonesky apk
        // exists at the fixed data path; that file alone can turn the result false.
        return isApkInstalled("com.android.vending") && isApkInstalled("com.google.android.gms") && !isPhoneskyExist();
  }

    public static boolean hasUpdatePackage(String packageName){
        boolean has = false;
        String pkg;
        // This is a substring match, not equality: a name like "a.b.c.extra" matches a list entry
        // "a.b.c". An empty list always gives false.
        for (int i = 0; i < AppConstant.gmsPackageList.length; i++) {
            pkg = AppConstant.gmsPackageList[i];
            if(packageName.contains(pkg)){
                has = true;
                break;
            }
        }
        return has;
    }

    public static String getVersion(){
        // Version name of this installer itself, taken from the package of the stored context.
        return getAppVersion(XYApplication.getContext().getPackageName());
    }

    /**
     * 获取应用版本信息
     * @param packageName 包名
     * @return 版本信息
     */
    public static String getAppVersion(String packageName){
        PackageManager pm = XYApplication.getContext().getPackageManager();// 获得PackageManager对象
        try {
            // Flags 0 requests no extra package details. A missing package lands in the catch and
            // yields an empty string, while an installed package without a versionName yields
            // null.
            PackageInfo install = pm.getPackageInfo(packageName, 0);
            if(install!=null){
               return install.versionName;
            }
        }catch(PackageManager.NameNotFoundException e) {
        }
        return "";
    }


    /**
     * 判断指定的应用是否安装
     * @param packageName 包名
     * @return true为已经安装，false为没有安装
     */
    private static boolean isApkInstalled(String packageName) {
        PackageManager pm = XYApplication.getContext().getPackageManager();// 获得PackageManager对象
        try {
            // NameNotFoundException is the only signal of absence here; any other exception from
            // the package manager propagates to the caller.
            PackageInfo install = pm.getPackageInfo(packageName, 0);
            if(install!=null){
               return true;
            }
        }catch(PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * 安装应用
     * @param apkPath
     */
    public static int installApk(String apkPath) {

        // Return codes: 1 when the path is null, empty or not an existing non-empty regular file;
        // 0 when pm printed Success; 2 otherwise, including when the process could not be started.
        File file = apkPath == null ? null : new File(apkPath);
        if(apkPath == null || apkPath.length() == 0 ||
                file.length() <= 0 || !file.exists() || !file.isFile()){
            return 1;
        }

        // -r tells pm to replace an existing installation, so installing over the same package is
        // allowed.
        String[] args = { "pm", "install", "-r", apkPath};
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        int retValue = 0;
        try {
            process = processBuilder.start();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            // Standard output is read to its end before standard error is read.
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);
            }
            successResult.close();
            errorResult.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
        // Only standard output decides the result, matching "Success" or "success" anywhere in it;
        // errorMsg is only logged. For example, output "Success" gives 0, and output "Failure [X]"
        // gives 2.
        if (successMsg.toString().contains("Success") || successMsg.toString().contains("success")) {
            retValue = 0;
        } else {
            retValue = 2;
        }
        Log.d("installSlient", "successMsg:" + successMsg + ", ErrorMsg:" + errorMsg);
        return retValue;
    }

    /**
     * 卸载应用（可能会失败）
     * @param packName 包名
     */
    public static void uninstallApk(String packName) {
        // Returns nothing and reports no outcome; failures only print a stack trace, which matches
        // the "may fail" note above.
        Process process = null;
        String[] args = { "pm", "uninstall", packName};
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        InputStream stdout = null;
        InputStream stderr = null;
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            process = processBuilder.start();
            // Despite its name, stdout holds the process's error stream: error output goes into
            // result first, then a newline, then standard output. Reading both streams to their
            // end makes this call block until pm closes them.
            stdout = process.getErrorStream();
            int i = -1;
            while ((i = stdout.read()) != -1) {
                result.write(i);
            }
            result.write('\n');
            stderr = process.getInputStream();
            while ((i = stderr.read()) != -1) {
                result.write(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stdout != null) {
                    stdout.close();
                }
                if (stderr != null) {
                    stderr.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }
}
