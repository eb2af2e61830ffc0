/*
 * Small helpers shared by the SDK: null-safe strings, application meta-data lookups from the
 * manifest that fall back to 0 or an empty string, and the lower-case hex MD5 of a string's UTF-8
 * bytes.
 */
package com.syroro.mangosdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.security.MessageDigest;

/**
 * 工具方法
 */
public class MangoUtil {

    /**
     * @return null时为空字符串，否则为原字符串
     */
    public static String toValidString(String s) {
        return s == null ? "" : s;
    }

    /**
     * 读取AndroidManifest.xml中application的整型meta-data，未配置时为0
     */
    public static int getIntMetaData(Context context, String name) {
        Bundle metaData = getMetaData(context);
        // Bundle.getInt returns the default when the key holds another type. A value the manifest
        // stores as a string therefore also reads as 0.
        return metaData == null ? 0 : metaData.getInt(name, 0);
    }

    /**
     * 读取AndroidManifest.xml中application的字符串meta-data，未配置时为空字符串
     */
    public static String getStringMetaData(Context context, String name) {
        Bundle metaData = getMetaData(context);
        // toValidString turns the null of an absent key into an empty string.
        return metaData == null ? "" : toValidString(metaData.getString(name));
    }

    /**
     * @return UTF-8字节的MD5，小写十六进制
     */
    public static String getMd5(String s) {
        StringBuilder sb = new StringBuilder();
        try {
            // A null input is hashed as the empty string. Each of the 16 digest bytes becomes two
            // lower-case hex digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(toValidString(s).getBytes("utf-8"));
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
        } catch (Exception e) {
            // On failure the digest loop never ran, so the returned builder is empty.
            e.printStackTrace();
        }
        return sb.toString();
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (Exception e) {
            // Failures are logged and reported as null, so both getters fall back to their
            // defaults.
            Log.e("MangoSdk", String.format("get meta-data exception:%s", toValidString(e.getMessage())));
            return null;
        }
    }
}
