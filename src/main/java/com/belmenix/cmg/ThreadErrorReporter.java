package com.belmenix.cmg;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belmenix.cmg.common.CmgConfigData;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.Logz;
import com.belmenix.cmg.common.PrefsAgent;
import com.belmenix.crypto.Cryptographer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends an error description to the CMG server, encrypted as every other request.
 */
public class ThreadErrorReporter extends Thread {
    private static final String TAG = "ThreadErrorReporter";
    ToastCallback callback;

    private Context context;
    private String mErrorDescription;

    public ThreadErrorReporter(Context ctx, String errorDescription) {
        context = ctx;
        mErrorDescription = errorDescription;
    }

    public void run() {
        super.run();
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = mTelephonyMgr.getSubscriberId();
            if (imsi == null)
                imsi = "0";
            CmgConfigData ccd = PrefsAgent.getCmgConfigData(context);
            String dataValue = Config.APP_ID_PARAM + ccd.appId + ";"
                    + Config.ERROR_PARAM + mErrorDescription
                    + Cryptographer.generateRandomCharacters(4);
            if (ccd.msisdn != null)
                dataValue = Config.MSISDN_PARAMETER + ccd.msisdn + ";" + dataValue;
            else
                dataValue = Config.IMSI_PARAMETER + imsi + ";" + dataValue;
            Logz.d(TAG, "data: " + dataValue);

            Cryptographer encryptor = new Cryptographer();
            encryptor.loadRsaPublicKey(context);
            if (!encryptor.isCertificateLoaded()) {
                CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_CERTIFICATE, "Certificate loading error- aborting error report");
                return;
            }
            encryptor.generateAesKey(context);

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(ccd.serverUrl + Config.REPORT_ERROR_URL);
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("data", encryptor.encryptAes(dataValue)));
            postParameters.add(new BasicNameValuePair("key", encryptor.getRsaEncryptedAesKey()));
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters));

            HttpResponse httpResp = httpclient.execute(httpPost);
            HttpEntity entity = httpResp.getEntity();
            if (entity != null) {
                entity.getContent().close();
            }
            callback.toastStatus(httpResp.getStatusLine().getStatusCode(), Config.ACTION_REPORT_ERROR);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            context = null;
        }
    }

    /**
     * Hands the description to ServiceMain as an intent extra instead of reporting it from this
     * thread.
     */
    public static void reportError(String errorDescription, Context context){
        Intent intent = new Intent(context, ServiceMain.class);
        intent.setAction(Config.ACTION_REPORT_ERROR);
        intent.putExtra(Config.PROPERTY_ERROR_DESC, errorDescription);
        context.startService(intent);
    }
}
