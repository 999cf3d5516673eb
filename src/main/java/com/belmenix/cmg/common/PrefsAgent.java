/*
 * Reads and writes the library's persistent state in four private SharedPreferences files.
 * Notification icon ids go in "notif_res". The registration id, app version, expiry, back-off, API
 * level and notification toggle go in "GCM". The registration flag goes in
 * "ServiceGCMRegistration", and server configuration in "CMG_config". Every write uses commit, so
 * it finishes before the method returns. setRegistrationId stores the id together with the current
 * versionCode and a 14-day expiry, and clears any stored back-off.
 */
package com.belmenix.cmg.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.licensing.PreferenceObfuscator;

public class PrefsAgent {
	private static final String TAG = "PrefsAgent";

	// HELPER METHODS FOR ACCESSING SHARED PREFERENCES ============================================
	public static void setNotificationLargeResource(int id, Context ctx) {
		// Both icon ids share the "notif_res" file; their getters return 0 when nothing is set.
		SharedPreferences prefs = ctx.getSharedPreferences("notif_res", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("notif_res_large", id);
		editor.commit();
	}
	public static void setNotificationSmallResource(int id, Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("notif_res", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("notif_res_small", id);
		editor.commit();
	}

	public static int getNotificationLargeResource(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("notif_res", Context.MODE_PRIVATE);
		return prefs.getInt("notif_res_large", 0);
	}

	public static int getNotificationSmallResource(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("notif_res", Context.MODE_PRIVATE);
		return prefs.getInt("notif_res_small", 0);
	}

    public static long getBackOffTime(Context ctx){
        final SharedPreferences prefs = getGCMPreferences(ctx);
        // Returns 2,000 ms when nothing is stored, including right after setRegistrationId has
        // cleared the value.
        return prefs.getLong(Config.PROPERTY_BACK_OFF_TIME, Config.BACK_OFF_TIME_DEFAULT);
    }

    public static void setBackOffTime(long backoffTime, Context ctx){
        final SharedPreferences prefs = getGCMPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Config.PROPERTY_BACK_OFF_TIME, backoffTime);
        editor.commit();
    }

    public static void setGcmRegistrationStatus(boolean status, Context ctx){
        // The status lives in its own file, not "GCM", so removeRegistrationId leaves it
        // untouched.
        final SharedPreferences prefs = ctx.getSharedPreferences("ServiceGCMRegistration", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Config.PROPERTY_GCM_STATUS, status);
        editor.commit();
    }

    public static void setApiLevel(int level, Context ctx){
        final SharedPreferences prefs = getGCMPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Config.PROPERTY_API_LEVEL_STATUS, level);
        editor.commit();
    }

    public static int getRegisteredApiLevel(Context ctx){
        final SharedPreferences prefs = getGCMPreferences(ctx);
        // Returns 0 when no API level has been stored.
        return prefs.getInt(Config.PROPERTY_API_LEVEL_STATUS, 0);
    }


    public static boolean getGcmRegistrationStatus(Context ctx){
        final SharedPreferences prefs = ctx.getSharedPreferences("ServiceGCMRegistration", Context.MODE_PRIVATE);
        return prefs.getBoolean(Config.PROPERTY_GCM_STATUS, false);
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);

        // The id is written through the licensing library's preference wrapper, so it must be read
        // back through the same wrapper and not with prefs.getString.
        PreferenceObfuscator p = new PreferenceObfuscator(prefs, context);
        String registrationId = p.getString(Config.PROPERTY_REG_ID, "");
        // A missing id yields the empty-string default.
        if (registrationId.length() == 0) {
            registrationId = "";
        }
        return registrationId;
    }

    public static void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);

        PreferenceObfuscator p = new PreferenceObfuscator(prefs, context);
        p.putString(Config.PROPERTY_REG_ID, regId);
        p.commit();

        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Config.PROPERTY_APP_VERSION, appVersion);
        // Expiry is now plus 14 days: saving at time T ms stores T + 1,209,600,000.
        long expirationTime = System.currentTimeMillis() + Config.REGISTRATION_EXPIRY_TIME_MS;
        editor.putLong(Config.PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);

        editor.remove(Config.PROPERTY_BACK_OFF_TIME); //clear back off time

        editor.commit();
    }

    public static void removeRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Back-off time, API level and the notification toggle are left in place.
        editor.remove(Config.PROPERTY_REG_ID).remove(Config.PROPERTY_APP_VERSION).remove(Config.PROPERTY_ON_SERVER_EXPIRATION_TIME);
        editor.commit();
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own-package entry is rethrown as an unchecked RuntimeException, so callers
            // need no try block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void setCmgConfigData(Context ctx, CmgConfigData config) {
        // A null field is passed to putString, which removes that key; it then reads back as null.
        SharedPreferences prefs = ctx.getSharedPreferences("CMG_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CMG_senderId", config.senderId);
        editor.putString("CMG_serverUrl", config.serverUrl);
        editor.putString("CMG_appId", config.appId);
        editor.putString("CMG_appVersion", config.appVersion);
        editor.putString("CMG_msisdn", config.msisdn);
        editor.commit();
    }

    public static CmgConfigData getCmgConfigData(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("CMG_config", Context.MODE_PRIVATE);
        // Absent keys read as null, so a config that was never saved yields an object with all
        // five fields null.
        String serverUrl = prefs.getString("CMG_serverUrl", null);
        String senderId = prefs.getString("CMG_senderId", null);
        String appId = prefs.getString("CMG_appId", null);
        String appVersion = prefs.getString("CMG_appVersion", null);
        String msisdn = prefs.getString("CMG_msisdn", null);
        return new CmgConfigData(serverUrl, senderId, appId, appVersion, msisdn);
    }


    public static boolean getNotificationEnabled(Context ctx) {
        // Notifications count as enabled until they are set otherwise.
        return getGCMPreferences(ctx).getBoolean(Config.PREF_NOTIFICATIONS_ENABLED, true);
    }

    public static void setNotificationEnabled(Context ctx, boolean state) {
        getGCMPreferences(ctx).edit().putBoolean(Config.PREF_NOTIFICATIONS_ENABLED, state).commit();
        // Logs through android.util.Log directly, so this line appears even when Logz is off.
        Log.d(Config.TAG, "Changed CMG notification to: " + ((state) ? ("ENABLED") : ("DISABLED")));
    }


    /**
     * The "GCM" file backs the registration id, version, expiry, back-off, API level and
     * notification toggle.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }
}
