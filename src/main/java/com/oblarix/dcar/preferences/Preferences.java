/*
 * Static get and save wrappers over three private SharedPreferences files: DCAR_INFO holds
 * addresses, sids, the filter, the guest values, the order number and the system message;
 * DCAR_CONFIG holds the config, merchant type and good type JSON; DCAR_M_GOOS holds the merchant
 * goods and the exit flag. Each call opens its file by name through a context captured once when
 * the class loads. Writes use commit, which writes to disk before returning, and its result is
 * ignored. String getters return null for a missing key.
 */
package com.oblarix.dcar.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.util.Constants;

public class Preferences {
    private static final String TAG = "Preferences";
    /**
     * When true, some getters and setters log their keys or values.
     */
    private static final boolean DEBUG = Constants.DEBUG;

    /**
     * Read once at class load, so DCarApplication.mContext must already be set before this class
     * is first used, or every call throws NullPointerException.
     */
    private static Context context = DCarApplication.mContext;

    private static final int MODE = Context.MODE_PRIVATE;

    /** 偏好设置文件名称 **/
    private static final String DCAR_INFO = "dcar_info";
    private static final String DCAR_CONFIG = "dcar_config";
    private static final String DCAR_M_GOOS = "dcar_m_goos";

    public static void saveAddress(String key, String value) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        SharedPreferences.Editor ed = p.edit();
        if (DEBUG)
            Log.d(TAG, "save activityList:" + value);
        ed.putString(key, value);
        ed.commit();
    }

    public static String getAddress(String key) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        if (DEBUG)
            Log.d(TAG, "get" + key + "List :" + p.getString(key, null));
        // Reads the key a second time for the return; null when absent.
        return p.getString(key, null);
    }

    /**
     * Same file and write as saveAddress; only the log text differs.
     */
    public static void saveSid(String key, String value) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        SharedPreferences.Editor ed = p.edit();
        if (DEBUG) {
            Log.d(TAG, "save activityList");
        }
        ed.putString(key, value);
        ed.commit();
    }

    public static String getSid(String key) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        if (DEBUG) {
            Log.d(TAG, "get" + key + "List");
        }
        return p.getString(key, null);
    }

    /**
     * Same write as saveAddress, without logging. Because the key is chosen by the caller, it can
     * overwrite fixed keys in this file, such as "user_filter".
     */
    public static void saveInfo(String key, String value) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        SharedPreferences.Editor ed = p.edit();
        ed.putString(key, value);
        ed.commit();
    }

    public static String getInfo(String key) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        return p.getString(key, null);
    }

    // 用户筛选条件保存
    public static void savaFilter(String value) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        SharedPreferences.Editor ed = p.edit();
        ed.putString("user_filter", value);
        ed.commit();
    }

    public static String getFilter() {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        return p.getString("user_filter", null);
    }

    // 保存游客sid
    public static void savaGuestSID(String value) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        SharedPreferences.Editor ed = p.edit();
        // Stored under the fixed key "GuestIMEI", which getGuestSID reads back.
        ed.putString("GuestIMEI", value);
        ed.commit();
    }

    public static String getGuestSID() {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        return p.getString("GuestIMEI", null);
    }

    /**
     * A random value made once for this install and kept under key, so that the guest account is
     * neither named nor opened by the device ID alone.
     */
    public static String getGuestKey(String key) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        String value = p.getString(key, null);
        // Generated only when absent, so later calls return the same stored value.
        if (value == null) {
            // 64 random bits as hex without leading zeros, so 1 to 16 characters; for example, the
            // value 255 gives "ff".
            value = new BigInteger(64, new SecureRandom()).toString(16);
            // Committed before returning, so the next call finds it.
            p.edit().putString(key, value).commit();
        }
        return value;
    }

    // 保存订单号
    public static void savaOrderNumber(String value) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        SharedPreferences.Editor ed = p.edit();
        ed.putString("ordernumber", value);
        ed.commit();
    }

    public static String getOrderNumber() {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        return p.getString("ordernumber", null);
    }

    // 保存系统通知
    public static void savaSYSmsg(String msg) {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        SharedPreferences.Editor ed = p.edit();
        ed.putString("sys_msg", msg);
        ed.commit();
    }

    public static String getSYSmsg() {
        SharedPreferences p = context.getSharedPreferences(DCAR_INFO, MODE);
        return p.getString("sys_msg", null);
    }

    // 配置表
    // 保存配置表/config
    public static void savaConfig(String json) {
        // Config data lives in its own file, apart from DCAR_INFO.
        SharedPreferences p = context.getSharedPreferences(DCAR_CONFIG, MODE);
        SharedPreferences.Editor ed = p.edit();
        ed.putString("config", json);
        ed.commit();
    }

    // 获取配置表/config
    public static String getConfig() {
        SharedPreferences p = context.getSharedPreferences(DCAR_CONFIG, MODE);
        return p.getString("config", null);
    }

    // 保存商家类型/merchantType
    public static void savaMerchantType(String json) {
        SharedPreferences p = context.getSharedPreferences(DCAR_CONFIG, MODE);
        SharedPreferences.Editor ed = p.edit();
        ed.putString("merchantType", json);
        ed.commit();
    }

    // 获取商家类型/merchantType
    public static String getMerchantType() {
        SharedPreferences p = context.getSharedPreferences(DCAR_CONFIG, MODE);
        return p.getString("merchantType", null);
    }

    // 保存商品类型/goodType
    public static void savaGoodType(String json) {
        SharedPreferences p = context.getSharedPreferences(DCAR_CONFIG, MODE);
        SharedPreferences.Editor ed = p.edit();
        ed.putString("goodType", json);
        ed.commit();
    }

    // 获取商品类型/goodType
    public static String getGoodType() {
        SharedPreferences p = context.getSharedPreferences(DCAR_CONFIG, MODE);
        return p.getString("goodType", null);
    }

    // 保存商家所有商品
    public static void savaMGOODS(String goods) {
        SharedPreferences p = context.getSharedPreferences(DCAR_M_GOOS, MODE);
        SharedPreferences.Editor ed = p.edit();
        ed.putString("merchant_all_goods", goods);
        ed.commit();
    }

    public static String getMGOODS() {
        SharedPreferences p = context.getSharedPreferences(DCAR_M_GOOS, MODE);
        return p.getString("merchant_all_goods", null);
    }

    // 保存退出标记
    public static void savaExit(boolean exit) {
        // The exit flag shares the goods file, not DCAR_INFO.
        SharedPreferences p = context.getSharedPreferences(DCAR_M_GOOS, MODE);
        SharedPreferences.Editor ed = p.edit();
        ed.putBoolean("isexit", exit);
        ed.commit();
    }

    public static boolean getExit() {
        SharedPreferences p = context.getSharedPreferences(DCAR_M_GOOS, MODE);
        // Defaults to true when never saved, so a fresh install reads as exited.
        return p.getBoolean("isexit", true);
    }
}
