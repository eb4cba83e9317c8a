/*
 * Holds process-wide constants: the OS release and CPU ABI read once when the class loads, fixed
 * version strings, the install directory, a package-name list, a small name table and one shared
 * mutable app list.
 */
package com.lorretra.installer.constant;

import android.os.Build;

import com.lorretra.installer.bean.AppInfo;
import com.lorretra.installer.util.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * 常量表
 */
public class AppConstant {
	public static final String OS_VERSION = Build.VERSION.RELEASE;

	public static final String ANDROID_N = "7.1.2";

	public static final String ANDROID_P = "9";

	public static final String ANDROID_S = "12";
	/**
	 * Read from the system property ro.product.cpu.abi at class load, passing "x86" as the default
	 * value to Property.getprop.
	 */
	public static final String OS_ARCH =  Property.getprop("ro.product.cpu.abi", "x86");
	public static final String INSTALL_DIR = "/data/app/";

	/**
	 * Not final and shared by the whole process, so any caller can add to or replace it.
	 */
	public static List<AppInfo> allAppList = new ArrayList<AppInfo>();

	public static final String[] gmsPackageList = {"com.google.android.syncadapters.calendar","com.google.android.syncadapters.contacts","com.google.android.configupdater","com.google.android.backuptransport","com.google.android.feedback",
			"com.google.android.gsf.login","com.google.android.onetimeinitializer","com.google.android.partnersetup","com.google.android.gsf",
			"com.android.vending","com.google.android.gms","com.google.android.setupwizard"};

	/**
	 * Rows of package name and short name; getLinks returns this same array, so callers can change
	 * its rows.
	 */
	private static final String[][] links = {
		{"com.android.vending","GMS"},
		{"com.android.inputmethod.latin","LatinIME"}
	};
	public static String[][] getLinks() {
		return links;
	}

}
