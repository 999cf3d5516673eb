/*
 * Registers the device with Google Cloud Messaging and then with the CMG server on a background
 * thread, publishing progress through CMG's client and server status notifications. run takes its
 * config from shared preferences, or from the starting intent's "cmg_data" extra when preferences
 * are incomplete. It then obtains a registration id, reusing the intent's "ID" extra when an
 * earlier GCM registration is recorded. registerOnCmgServer then encrypts a semicolon-joined
 * description of device and app and posts it. IOExceptions whose message is SERVICE_NOT_AVAILABLE
 * or SERVER ERROR schedule a retry through AlarmManager, with a doubling delay kept in
 * preferences; other failures are reported without retry.
 */
package com.belmenix.cmg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belmenix.cmg.common.CmgConfigData;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.Logz;
import com.belmenix.cmg.common.PrefsAgent;
import com.belmenix.crypto.Cryptographer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class ThreadRegister extends Thread {
    private static final String TAG = "ThreadRegister";
    /**
     * Must be assigned before start, because run calls toastStatus on it without a null check.
     */
    ToastCallback callback;
    /**
     * Id from GCM or the intent; it is sent to the CMG server, stored on success and put on the
     * retry intent.
     */
    private String regid;
    private Context context;
    /**
     * Obtained lazily in run.
     */
    private GoogleCloudMessaging gcm;
    private Intent serviceIntent;

    /**
     * Only stores its arguments; the caller must call start() to begin registration.
     */
    public ThreadRegister(Intent serviceIntent, Context context) {
        this.context = context;
        this.serviceIntent = serviceIntent;
    }

    @Override
    public void run() {
        super.run();

        long backOffTime;
        try {
            Log.d(TAG, "Start register cmg");

            CmgConfigData ccd = PrefsAgent.getCmgConfigData(context);
            // Falls back to the intent's serialized config only if it has a senderId; otherwise
            // the preference config is kept as it is.
            if (ccd == null || ccd.senderId == null || ccd.appId == null) {
                Log.w(TAG, "Data from shared prefs are not complete. Read from intent");
                CmgConfigData config = (CmgConfigData) serviceIntent.getExtras().getSerializable("cmg_data");
                if (config != null && config.senderId != null) {
                    Log.d(TAG, "Data from intent loaded");
                    ccd = config;
                } else {
                    Log.w(TAG, "Data from intent are not complete");
                }
            }

            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }

            // Retry intents built below carry "ID", so a retry after a recorded GCM registration
            // reuses the id instead of registering with GCM again.
            if (PrefsAgent.getGcmRegistrationStatus(context) && serviceIntent.getExtras().containsKey("ID")) {
                Log.d(TAG, "CMG id is exist");
                regid = serviceIntent.getExtras().getString("ID");
            } else if (ccd.senderId != null) {
                Log.d(TAG, "Register gcm");
                // This blocking GCM call throws IOException on failure, whose message selects the
                // retry or no-retry branch of the catch below.
                regid = gcm.register(ccd.senderId);
            } else {
                Log.e(TAG, "senderId is null! Not registered in server");
                // The exception is thrown and caught here only so that its stack trace is printed;
                // run then returns without registering.
                try {
                    CMG.notifyServerStatusChanged(CMG.CMG_STATUS.ERROR_UNKNOWN, "Sender id is null. Not registered in server");
                    CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_UNKNOWN, "Sender id is null. Not registered in server");
                    throw new IllegalArgumentException("senderId can not be null. GCM is not register!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // GCM success is recorded before the CMG server step, so a failed server step followed
            // by a retry can reuse the id.
            PrefsAgent.setGcmRegistrationStatus(true, context);
            PrefsAgent.setApiLevel(Build.VERSION.SDK_INT, context);
            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.REGISTERED, "Registered in google server");

            CMG.notifyServerStatusChanged(CMG.CMG_STATUS.REGISTERING, "Registering in cmg server");

            // (if url is null then we fail every time +random exceptions!)
            if (ccd.serverUrl == null) {
                Logz.e("threadregister", "url== null. restoring config.");
                // registerOnCmgServer reads its own copy of the config from preferences rather
                // than using ccd.
                CMG.getInstAndRestoreConfig(context);
            }
            // Yields 200 on success, -1 when the certificate cannot be loaded, 400 when regid is
            // empty, and otherwise the server's status code.
            int responseCode = registerOnCmgServer(regid);

            callback.toastStatus(responseCode, Config.ACTION_REGISTER);

            if (responseCode == HttpStatus.SC_OK) {
                PrefsAgent.setRegistrationId(context, regid);
                // A success resets the stored retry delay, so a later failure starts again from
                // the default.
                PrefsAgent.setBackOffTime(Config.BACK_OFF_TIME_DEFAULT, context);
                CMG.notifyServerStatusChanged(CMG.CMG_STATUS.REGISTERED, "Registered in cmg server");
                CMG.notifyClientStatusChanged(CMG.CMG_STATUS.REGISTERED, "Registered in cmg server");
            } else if (responseCode < 0) {
                CMG.notifyClientStatusChanged(CMG.CMG_STATUS.NOT_REGISTERED, "Not registered in server- problems connecting");
            } else {
                CMG.notifyServerStatusChanged(CMG.CMG_STATUS.ERROR_UNKNOWN, "Server registration error. Server responded with code: " + responseCode);
                CMG.notifyClientStatusChanged(CMG.CMG_STATUS.NOT_REGISTERED, "Not registered in server");
            }
        } catch (IOException ex) {
            // registerOnCmgServer turns every HTTP failure into IOException("SERVER ERROR"), so
            // CMG server outages and GCM unavailability share this retry path.
            if ("SERVICE_NOT_AVAILABLE".equals(ex.getMessage()) || "SERVER ERROR".equals(ex.getMessage())) {

                // In case of failure, perform an exponential backoff. The request could fail either
                // because of SERVICE_NOT_AVAILABLE error from GCM, or because of a server
                // error from our instances.
                backOffTime = PrefsAgent.getBackOffTime(context);
                // The stored delay doubles after each scheduled retry: if it holds 2000 ms, the
                // alarm fires 2000 ms from now and 4000 is stored for next time; once the stored
                // value reaches BACK_OFF_MAX, retrying stops.
                if (backOffTime < Config.BACK_OFF_MAX) {
                    CMG.notifyClientStatusChanged(CMG.CMG_STATUS.REGISTERING, "Next registration try in " + backOffTime + "ms");
                    long nextAttempt = SystemClock.elapsedRealtime() + backOffTime;
                    Intent retryIntent = new Intent(context, ServiceMain.class);
                    retryIntent.setAction(Config.ACTION_REGISTER);
                    retryIntent.putExtra("ID", regid);
                    PendingIntent retryPendingIntent = PendingIntent.getService(context, 0, retryIntent, 0);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // ELAPSED_REALTIME counts time spent asleep but does not wake the device, so
                    // the retry may fire only when the device next wakes.
                    am.set(AlarmManager.ELAPSED_REALTIME, nextAttempt, retryPendingIntent);


                    backOffTime *= 2;
                    PrefsAgent.setBackOffTime(backOffTime, context);
                } else {
                    // You need to surface to the client that there is a problem.
                    PrefsAgent.setBackOffTime(Config.BACK_OFF_TIME_DEFAULT, context);
                    // Clearing the GCM flag makes the next run call gcm.register again instead of
                    // reusing an "ID" extra.
                    PrefsAgent.setGcmRegistrationStatus(false, context);
                    CMG.notifyServerStatusChanged(CMG.CMG_STATUS.ERROR_CMG_SERVER_NOT_RESPONDING, "Server is not not available. Connecting stopped.");
                    CMG.notifyClientStatusChanged(CMG.CMG_STATUS.NOT_REGISTERED, "Not registered in server");
                }
            } else {
                // Any other GCM error, such as AUTHENTICATION_FAILED, is not retried.
                CMG.notifyServerStatusChanged(CMG.CMG_STATUS.ERROR_UNKNOWN, "Registration error: " + ex.getMessage());
                CMG.notifyClientStatusChanged(CMG.CMG_STATUS.NOT_REGISTERED, "Not registered in server");
            }
        } finally {
            // Runs on every exit, including the early return and uncaught runtime exceptions,
            // dropping this thread's reference to the context.
            context = null;
        }
    }

    /**
     * Returns 400 without any network call when regid is null or empty, and -1 when the
     * certificate is missing; otherwise it posts the encrypted registration and returns the HTTP
     * status. Transport failures are rethrown as IOException("SERVER ERROR") so that run retries
     * them.
     */
    private int registerOnCmgServer(String regid) throws IOException {
        int result;
        if (regid != null && !regid.equals("")) {
            CmgConfigData ccd = PrefsAgent.getCmgConfigData(context);

            TelephonyManager mTelephonyMgr = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = mTelephonyMgr.getSubscriberId();

            String appVersion = null;
            try {
                // versionCode of the host app; if the lookup fails it stays null, and the
                // build-number field is left out below.
                appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Fields are separated by ";". A missing build number still leaves its separator,
            // giving "...;;..." in the string, and four random characters are appended directly
            // after the app version with no separator.
            String data = Config.REG_ID_PARAM + regid + ";"
                    + Config.APP_ID_PARAM + ccd.appId + ";"
                    + Config.PLATFORM_VERSION_PARAMETER + Build.VERSION.SDK_INT + ";"
                    + (appVersion != null ? Config.BUILD_NUMBER + appVersion : "") + ";"
                    + Config.CMG_VERSION_NUMBER + Config.CMG_VERSION + ";"
                    + Config.APP_VERSION_PARAMETER + ccd.appVersion
                    + Cryptographer.generateRandomCharacters(4);

            // The MSISDN is preferred over the IMSI; when both are null, no subscriber field is
            // prepended.
            if (ccd.msisdn != null) {
                data = Config.MSISDN_PARAMETER + ccd.msisdn + ";" + data;
            } else if (imsi != null) {
                data = Config.IMSI_PARAMETER + imsi + ";" + data;
            }
            Logz.d(TAG, "data: " + data);

            Cryptographer encryptor = new Cryptographer();
            encryptor.loadRsaPublicKey(context);

            // Couldn't load certificate- error
            if (!encryptor.isCertificateLoaded()) {
                CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_CERTIFICATE, "Certificate loading error- aborting registration");
                // run treats -1 as a connection problem and does not schedule a retry.
                return -1;
            }

            encryptor.generateAesKey(context);
            String key = encryptor.getRsaEncryptedAesKey();
            String encryptedData = encryptor.encryptAes(data);

            Logz.i(TAG, "Register POST parameters:");
            Logz.i(TAG, "data: " + encryptedData);
            Logz.i(TAG, "key: " + key);

            // Create and setup the HTTP client
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    Config.REGISTER_ON_SERVER_TIMEOUT);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            String postUrl = ccd.serverUrl + Config.REGISTER_URL;
            Logz.d(TAG, postUrl);

            HttpPost httpPost = new HttpPost(postUrl);

            ArrayList<NameValuePair> postParameters =
                    new ArrayList<>();
            postParameters.add(new BasicNameValuePair("key", key));
            postParameters.add(new BasicNameValuePair("data", encryptedData));

            // UTF-8 is passed explicitly for the form encoding.
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters,
                    HTTP.UTF_8));

            try {
                HttpResponse response = httpclient.execute(httpPost);
                // The response body is only logged; the status code alone decides the result.
                result = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    Logz.d(TAG, convertStreamToString(instream));
                    instream.close();
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                throw new IOException("SERVER ERROR");
            } catch (IOException e) {
                e.printStackTrace();
                throw new IOException("SERVER ERROR");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // IllegalArgumentException is mapped to the same message so that run's back-off
                // branch handles it as well.
                throw new IOException("SERVER ERROR");
            }
        } else {
            // Treated by run like any other non-200 response: reported as a server error with no
            // retry.
            result = 400;
        }
        return result;
    }

    /**
     * Joins the stream's lines, each followed by "\n", so "a\r\nb" becomes "a\nb\n". It uses the
     * platform default charset, returns whatever was read before an IOException, and closes the
     * stream itself.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
