/*
 * Reads Android system properties by calling the hidden android.os.SystemProperties.get(String,
 * String) through reflection. Any failure falls back to the given default. getChannel reads
 * lorretra.channel with an empty string as that default.
 */
package com.lorretra.installer.util;

import java.lang.reflect.Method;

/**
 * Android 系统属性
 */
public class Property {

    /**
     * 读取系统属性
     * @param key 属性名
     * @param def 属性未设置时的值
     * @return 属性值
     */
    public static String getprop(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when reflection fails, for example where the class does not exist, so callers
        // get def instead of an exception.
        return def;
    }

    /**
     * 渠道号,即系统属性 lorretra.channel
     */
    public static String getChannel() {
        return getprop("lorretra.channel", "");
    }
}
