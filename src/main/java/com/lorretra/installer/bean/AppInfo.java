/*
 * Mutable record for one installable app: display name, package, download URL, target directory,
 * origin package, checksum, a houdini type code and a success flag. Every constructor delegates to
 * the eight-argument one, which also captures the installer's own version name through
 * PackageUtil. Because that lookup reads XYApplication's static context, objects can only be built
 * after the application has been created.
 */
package com.lorretra.installer.bean;

import com.lorretra.installer.util.PackageUtil;

/**
 * 应用信息
 */

public class AppInfo {
    /**
     * Allowed values for houdiniType; the five-argument constructor defaults to HOUDINI_32.
     */
    public static final int HOUDINI_32 = 0;
    public static final int HOUDINI_32_64 = 1;
    public static final int HOUDINI_64 = 2;
    private String url;
    private String name;
    private String packageName;
    private boolean success;
    private boolean isGms = false;
    private String dir;
    private String originPackage;
    private String md5;
    private int houdiniType;
    private String appVersion;


    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * The argument order differs from the main constructor: name comes first and url third.
     * originPackage starts as null and success as false.
     */
    public AppInfo(String name,String packageName,String url,boolean isGms,String dir){
        this(url,name,packageName,null,false,isGms,dir,HOUDINI_32);
    }

    public AppInfo(String url, String name, String packageName, String originPackage, boolean success, boolean isGms, String dir, int houdiniType) {
        this.url = url;
        this.name = name;
        this.packageName = packageName;
        this.originPackage = originPackage;
        this.success = success;
        this.isGms = isGms;
        this.dir = dir;
        this.houdiniType = houdiniType;
        // Stores the installer's own version name, not the described app's. It is empty if the
        // package lookup fails, and it has no setter, so it stays fixed for the object's lifetime.
        appVersion = PackageUtil.getVersion();
    }

    /**
     * Used for non-GMS entries: isGms is forced to false and success starts as false.
     */
    public AppInfo(String name,String packageName,String url,String dir,String originPackage,int houdiniType){
        this(url,name,packageName,originPackage,false,false,dir,houdiniType);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isGms() {
        return isGms;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getOriginPackage() {
        return originPackage;
    }

    public void setOriginPackage(String originPackage) {
        this.originPackage = originPackage;
    }

    public void setGms(boolean gms) {
        isGms = gms;
    }

    public int getHoudiniType() {
        return houdiniType;
    }

    public void setHoudiniType(int houdiniType) {
        this.houdiniType = houdiniType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String toString() {
        // md5 and appVersion are left out of the string form.
        return "AppInfo{" +
                "url='" + url + '\'' +
                ", name='" + name + '\'' +
                ", packageName='" + packageName + '\'' +
                ", originPackage='" + originPackage + '\'' +
                ", success=" + success +
                ", isGms=" + isGms +
                ", dir='" + dir + '\'' +
                ", houdiniType=" + houdiniType +
                '}';
    }
}
