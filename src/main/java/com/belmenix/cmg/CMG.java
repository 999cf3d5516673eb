package com.belmenix.cmg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.belmenix.cmg.common.CmgConfigData;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.ERROR_CODE;
import com.belmenix.cmg.common.Logz;
import com.belmenix.cmg.common.PrefsAgent;

import java.util.LinkedList;
import java.util.Map;

/**
 * Entry point holding a single shared instance; its status listener list is static and is replaced
 * whenever a new instance is constructed.
 */
public class CMG {
	private static final String TAG = "CMG";
	private CmgConfigData mCmgData;

	GoogleCloudMessaging gcm;

	private String regid;

	public enum CMG_STATUS {
		CONNECTED, DISCONNECTED, REGISTERING, REGISTERED, NOT_REGISTERED, UNREGISTRING,

		GCM_MESSAGE_ARRIVED, NOTIFICATION_BUILT, DIALOG_BUILT, ACTION_CLICKED, NOP_DETECTED,

		ERROR_UNKNOWN, ERROR_NO_IMSI_FOUND, ERROR_CMG_SERVER_NOT_RESPONDING, ERROR_MISSING_ATTRIBUTES, ERROR_FETCH_URL_NOT_RESPONDING, ERROR_EXTERNAL_RESOURCES_IN_HTML, ERROR_PARSING_JSON, ERROR_DISPLAYING_WEBVIEW, ERROR_CERTIFICATE
	}

	public static void notifyServerStatusChanged(CMG_STATUS what, String text) {
		// The listener list is null until the first instance exists; before that, notifications
		// are dropped.
		if (mListeners != null) {
			for (OnCmgStatusChangedListener item : mListeners)
				item.serverStatusChanged(what, text);
		}
	}

	public static void notifyClientStatusChanged(CMG_STATUS what, String text) {
		if (mListeners != null) {
			for (OnCmgStatusChangedListener item : mListeners)
				item.clientStatusChanged(what, text);
		}
	}

	private static CmgConfigData sCmgData;

	private static LinkedList<OnCmgStatusChangedListener> mListeners;
	
	public static CMG mCMG = null;

	private static CMG getInst(String serverUrl, String senderID, String appID,
			String appVersion, String msisdn) {
		// Only the first call builds the instance; later calls with other arguments get back the
		// existing one with its original config.
		if (mCMG == null) {
			mCMG = new CMG(serverUrl, senderID, appID, appVersion, msisdn);
		}
		return mCMG;
	}

	public static CMG getInst(String serverUrl, String senderID, String appID,
			String appVersion, String msisdn, Context ctx) {
		if (senderID == null)
			throw new IllegalArgumentException("senderID can not be null");
		if (appID == null)
			throw new IllegalArgumentException("appID can not be null");
		CmgConfigData cmgData = new CmgConfigData(serverUrl, senderID, appID,
				appVersion, msisdn);
		// The config is stored in prefs before the instance is fetched, so getInstAndRestoreConfig
		// can rebuild it later.
		sCmgData = cmgData;
		PrefsAgent.setCmgConfigData(ctx, cmgData);
		return getInst(serverUrl, senderID, appID, appVersion, msisdn);
	}

	public static CMG getInstAndRestoreConfig(Context context) {
		CmgConfigData cmgData = PrefsAgent.getCmgConfigData(context);
		// senderId and appId must both be present, matching the checks in getInst; otherwise there
		// is nothing to restore and null is returned.
		if (cmgData != null && cmgData.senderId != null && cmgData.appId != null) {
			return getInst(cmgData.serverUrl, cmgData.senderId, cmgData.appId,
					cmgData.appVersion, cmgData.msisdn);
		} else
			return null;
	}

	private CMG() {
		mListeners = new LinkedList<OnCmgStatusChangedListener>();
	}

	private CMG(String serverUrl, String senderID, String appID,
			String appVersion, String msisdn) {
		mListeners = new LinkedList<OnCmgStatusChangedListener>();
		mCmgData = new CmgConfigData(serverUrl, senderID, appID, appVersion,
				msisdn);
	}

	/**
	 * @return ERROR_CODE - error to be processed by callee
	 */
	public ERROR_CODE registerCmg(Context ctx) {
		regid = getRegistrationId(ctx);
		PrefsAgent.getRegisteredApiLevel(ctx);

		ERROR_CODE errorCode;
		// Registration runs in ServiceMain; this only starts it and returns OK. The outcome
		// arrives later through the status listeners.
		if (isConnectedToInternet(ctx)) {
			Intent intent = new Intent(ctx, ServiceMain.class);
			intent.setAction(Config.ACTION_REGISTER);

			intent.putExtra("cmg_data", mCmgData);
			ctx.startService(intent);
			gcm = GoogleCloudMessaging.getInstance(ctx);
			errorCode = ERROR_CODE.OK;
		} else {
			gcm = GoogleCloudMessaging.getInstance(ctx);
			errorCode = ERROR_CODE.NO_CONNECTION;
		}
		return errorCode;
	}

	public ERROR_CODE unregisterCmg(Context ctx) {
		ERROR_CODE errorCode;
		if (isConnectedToInternet(ctx)) {
			Intent intent = new Intent(ctx, ServiceMain.class);
			intent.setAction(Config.ACTION_UNREGISTER);

			ctx.startService(intent);
			errorCode = ERROR_CODE.OK;
		} else {
			errorCode = ERROR_CODE.NO_CONNECTION;
		}
		return errorCode;
	}

	public void setParameter(Context ctx, String key, String value,
			CMGConnector.ParameterCallback callback) {
		ThreadSetParam thread = new ThreadSetParam(ctx, key, value, callback);
		thread.start();
	}

	public void setParameters(Context ctx,
			Map<String, String> keyValuesMap, CMGConnector.ParametersCallback callback) {
		ThreadSetParam thread = new ThreadSetParam(ctx, keyValuesMap, callback);
		thread.start();
	}

	public void getParameter(Context ctx, String key,
			CMGConnector.ParameterCallback callback) {
		ThreadGetParam thread = new ThreadGetParam(ctx, key, callback);
		thread.start();
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = new PreferenceObfuscator(prefs, context)
				.getString(Config.PROPERTY_REG_ID, "");
		// The stored ID is dropped when the app version changed or it has expired, and an empty
		// string means not registered.
		if (registrationId.length() == 0) {
			registrationId = "";
		} else {
			// MIN_VALUE as the default makes a missing stored version always differ from the
			// current one.
			int registeredVersion = prefs.getInt(Config.PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion
					|| isRegistrationExpired(context)) {
				Logz.v(TAG, "App version changed or registration expired.");
				registrationId = "";
			}
		}

		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
	}

	/**
	 * Checks if the registration has expired, based on the stored
	 * expiration time.
	 * 
	 * @return if the registration has expired.
	 */
	private boolean isRegistrationExpired(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// The default of -1 means that a registration with no stored expiry always counts as
		// expired.
		long expirationTime = prefs.getLong(Config.PROPERTY_ON_SERVER_EXPIRATION_TIME,
				-1);
		return System.currentTimeMillis() > expirationTime;
	}

	private boolean isConnectedToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is only connecting is counted as connected.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else
			return false;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app queries its own package name, so this exception is rethrown unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public void addOnStatusChangeListener(OnCmgStatusChangedListener listener) {
		mListeners.add(listener);
	}

	public boolean removeOnStatusChangListener(
			OnCmgStatusChangedListener listener) {
		return mListeners.remove(listener);
	}

	public interface OnCmgStatusChangedListener {
		public void clientStatusChanged(CMG_STATUS what, String text);

		public void serverStatusChanged(CMG_STATUS what, String text);
	}
}
