/*
 * Unregisters the device from the CMG server on a background thread, then from GCM only after the
 * server confirms. run() reads the stored registration id, calls unregisterFromCmgServer to post
 * an encrypted payload, reports the status to callback, and maps the result onto server and client
 * status notifications. A transport failure arrives as an IOException with the message "SERVER
 * ERROR" and schedules a retry through AlarmManager with a doubling back-off stored in
 * preferences, until the stored delay reaches Config.BACK_OFF_MAX.
 */
package com.belmenix.cmg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belmenix.cmg.common.CmgConfigData;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.Logz;
import com.belmenix.cmg.common.PrefsAgent;
import com.belmenix.crypto.Cryptographer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

public class ThreadUnregister extends Thread{
    private static final String TAG = "ThreadUnregister";
    /**
     * Receives the raw result of the server call, including -1, together with
     * Config.ACTION_UNREGISTER, before any status notifications are sent.
     */
    ToastCallback callback;

    private Context context;
    private GoogleCloudMessaging gcm;
    public ThreadUnregister(Context ctx) {
        context = ctx;
    }
    public void run(){
        super.run();
        try{
        String regId;

        regId = PrefsAgent.getRegistrationId(context);
        // An empty id ends the run with only a log entry: no callback, no status notification and
        // no retry.
        if( regId.length() == 0){
            Logz.e(TAG, "Couldn't find registration id- aborting unregistration");
            return;
        }
        // Returns the HTTP status, -1 when the certificate could not be loaded, or throws
        // IOException("SERVER ERROR") on a transport failure.
        int retStatus = unregisterFromCmgServer(regId);
            callback.toastStatus(retStatus, Config.ACTION_UNREGISTER);
        if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
        }
        // GCM is unregistered only once the server has let the device go.
        if(retStatus == 200) {
            PrefsAgent.removeRegistrationId(context);
            gcm.unregister();
            CMG.notifyServerStatusChanged(CMG.CMG_STATUS.NOT_REGISTERED, "Server not registered");
            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.NOT_REGISTERED, "Not registered in server");
        }
        else if(retStatus < 0){
            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.REGISTERED, "Still registered in server- problems connecting");
        }
        else{
            CMG.notifyServerStatusChanged(CMG.CMG_STATUS.ERROR_UNKNOWN, "Server unregistration error. Server responded with code: " + retStatus);
            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.NOT_REGISTERED, "Not registered in server");
        }

        }
        catch (IOException ex) {
            // The IOException can also come from gcm.unregister(); any message other than "SERVER
            // ERROR" is reported as not registered / unregistering, without a retry.
            if(!ex.getMessage().equals("SERVER ERROR")){
                CMG.notifyServerStatusChanged(CMG.CMG_STATUS.NOT_REGISTERED, "Server not registered");
                CMG.notifyClientStatusChanged(CMG.CMG_STATUS.UNREGISTRING, "Client unregistering");
            }

            if(ex.getMessage().equals("SERVER ERROR")) {
                // Retry later with exponential back-off, give up once the limit is reached.

                long backoffTimeMs = PrefsAgent.getBackOffTime(context);
                // With a stored delay of 1000 ms, the alarm fires 1 s from now and 2000 is saved,
                // then 4000, and so on until the value reaches BACK_OFF_MAX.
                if(backoffTimeMs < Config.BACK_OFF_MAX) {
                    long nextAttempt = SystemClock.elapsedRealtime() + backoffTimeMs;
                    Intent i = new Intent(context, ServiceMain.class);
                    i.setAction(Config.ACTION_UNREGISTER);
                    // Request code 0 and flags 0 yield the same PendingIntent on each retry, so
                    // AlarmManager.set replaces any earlier pending unregister alarm instead of
                    // adding another.
                    PendingIntent retryPIntent = PendingIntent.getService(context,
                            0, i, 0);
                    AlarmManager am = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    am.set(AlarmManager.ELAPSED_REALTIME, nextAttempt, retryPIntent);
                    // Next retry should wait longer
                    backoffTimeMs *= 2;
                    PrefsAgent.setBackOffTime(backoffTimeMs, context);
                }
                else {
                    // After giving up, the delay is reset so a later unregister attempt starts
                    // again from the default back-off.
                    PrefsAgent.setBackOffTime(Config.BACK_OFF_TIME_DEFAULT, context);
                    CMG.notifyServerStatusChanged(CMG.CMG_STATUS.ERROR_CMG_SERVER_NOT_RESPONDING, "Server is not not available. Connecting stopped.");
                }
            }
        }finally {
            // Drops the Context reference once the run ends, whatever the outcome.
            context = null;
        }
    }

    /**
     * Builds the appId/regId payload, encrypts it with a fresh AES key, posts it, and returns the
     * status code.
     */
    private int unregisterFromCmgServer(String regId) throws IOException {
        int respStatusCode = 400;

        // The 400 default is returned without any network call when regId is empty.
        if(regId == null || regId.length() == 0)
            return respStatusCode;
        // get Imsi
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = mTelephonyMgr.getSubscriberId();
        if(imsi == null)
            imsi = "0";
        CmgConfigData ccd = PrefsAgent.getCmgConfigData(context);
        //create the data to encrypt: appId + regId + randomCharacters
        String dataValue =    Config.APP_ID_PARAM + ccd.appId + ";"
                + Config.REG_ID_PARAM + regId
                + Cryptographer.generateRandomCharacters(4);

        // MSISDN takes precedence; otherwise the IMSI, which is "0" when unavailable, is prefixed,
        // e.g. IMSI_PARAMETER + "0;" + APP_ID_PARAM + appId + ";" + REG_ID_PARAM + regId + 4
        // random characters.
        if(ccd.msisdn != null)
            dataValue = Config.MSISDN_PARAMETER + ccd.msisdn + ";" + dataValue;
        else if(imsi != null)
            dataValue = Config.IMSI_PARAMETER + imsi + ";" + dataValue;
        Logz.d(TAG, "data: "+dataValue);

        Cryptographer encryptor = new Cryptographer();
        encryptor.loadRsaPublicKey(context);
        // Reports ERROR_CERTIFICATE here and returns -1, which run() treats as "still registered".
        if(!encryptor.isCertificateLoaded()) {
            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_CERTIFICATE, "Certificate loading error- aborting registration");
            respStatusCode = -1;
            return respStatusCode;
        }
        encryptor.generateAesKey(context);

        String encryptedAesKey = encryptor.getRsaEncryptedAesKey();
        String encryptedDataValue = encryptor.encryptAes(dataValue);
        HttpParams httpParameters = new BasicHttpParams();
        // The connection timeout comes from Config, unlike the fixed 4000 ms used for parameter
        // setting.
        HttpConnectionParams.setConnectionTimeout(httpParameters, Config.UNREGISTER_ON_SERVER_TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        //Setting the server url
        String url = ccd.serverUrl+Config.UNREGISTER_URL;
        Logz.d(TAG, url);
        HttpPost httpPost = new HttpPost(url);
        //Adding parameters
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("data", encryptedDataValue));
        postParameters.add(new BasicNameValuePair("key", encryptedAesKey));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        //making POST request.
        try {
            HttpResponse httpResp = httpclient.execute(httpPost);
            respStatusCode = httpResp.getStatusLine().getStatusCode();
            HttpEntity entity = httpResp.getEntity();
            // Only the status matters; the body stream is closed unread.
            if (entity != null) {
                entity.getContent().close();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new IOException("SERVER ERROR");
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException("SERVER ERROR");
        }
        return respStatusCode;
    }
}
