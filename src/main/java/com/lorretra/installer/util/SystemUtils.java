/*
 * Resolves the app's cache directory, or a named subdirectory of it, and creates the directory
 * when it is missing.
 */
package com.lorretra.installer.util;

import android.content.Context;

import java.io.File;

public class SystemUtils {

    /**
     * 应用的缓存目录
     * @param type 子目录名,为 null 时返回缓存目录本身
     * @return 目录,无法创建时为 null
     */
    public static File getCacheDirectory(Context context, String type) {
        File dir = context.getCacheDir();
        if (type != null) {
            dir = new File(dir, type);
        }
        // An existing directory is returned as is; otherwise mkdirs must succeed, so a plain file
        // already at that path gives null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }
}
