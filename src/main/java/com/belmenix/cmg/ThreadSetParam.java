/*
 * Sends one or more key/value parameters to the CMG server on a background thread and reports the
 * result through callbacks. run() reads the stored registration id and config, loads the RSA
 * certificate, generates an AES key, builds a plaintext payload from the map, encrypts it and
 * posts it with the encrypted key as a form. The number of entries picks the payload format, the
 * endpoint and which dispatch method is used. Every result is posted through mHandler, so
 * callbacks run on the thread that created this object, not on this worker thread.
 */
package com.belmenix.cmg;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.belmenix.cmg.common.CmgConfigData;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.Logz;
import com.belmenix.cmg.common.PrefsAgent;
import com.belmenix.crypto.Base64Coder;
import com.belmenix.crypto.Cryptographer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class ThreadSetParam extends Thread {

    private static final String TAG = "ThreadSetParam";
    /**
     * Entries to send. A size of exactly one selects the single-parameter format, URL and
     * callback; any other size, including zero, takes the multi-parameter path.
     */
    private Map<String, String> mKeyValuesMap = new HashMap<String, String>();
    private Context context;
    private CMGConnector.ParameterCallback mParameterCallback;
	private CMGConnector.ParametersCallback mParametersCallback;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the object must be
     * created on a thread that has one, typically the main thread.
     */
    Handler mHandler = new Handler();

    /**
     * Single-parameter form: only mParameterCallback is set, so only the single-value success
     * dispatch reaches a listener.
     */
    public ThreadSetParam(Context ctx, String paramKey, String paramValue, CMGConnector.ParameterCallback callback) {
        context = ctx;
        mKeyValuesMap.put(paramKey, paramValue);
        mParameterCallback = callback;
    }
    
    /**
     * Multi-parameter form: the entries are copied into this object's own map and only
     * mParametersCallback is set.
     */
    public ThreadSetParam(Context ctx, Map<String,String> keyValuesMap, CMGConnector.ParametersCallback callback) {
    	context = ctx;
    	mKeyValuesMap.putAll(keyValuesMap);
    	mParametersCallback = callback;
    }

    public void run() {
        super.run();
        String regid = PrefsAgent.getRegistrationId(context);
        CmgConfigData ccd = PrefsAgent.getCmgConfigData(context);
        // Without a registration id nothing is sent; the caller gets error code 701, the same code
        // used later for a 400/404 response.
        if( regid == null || regid.length() == 0){
            Logz.d(TAG, "No reg id- aborting setting parameter");
            dispatchOnOperationError(new CMGConnector.OperationError("No registration id", "aborting setting parameter", 701 ));
            return;
        }
        Cryptographer encryptor = new Cryptographer();

        encryptor.loadRsaPublicKey(context);
        // A missing certificate is reported as code 703 before any AES key is generated or network
        // work is done.
        if (!encryptor.isCertificateLoaded()) {
            dispatchOnOperationError(new CMGConnector.OperationError("Certificate loading error", "aborting setting parameter", 703));
            return;
        }
        encryptor.generateAesKey(context);
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = mTelephonyMgr.getSubscriberId();
        // A "0" placeholder keeps the IMSI prefix well-formed when the subscriber id is
        // unavailable.
        if(imsi == null)imsi = "0";

        String dataValue = "";
		// Single entry ("color","red") gives KEY_PARAM + "color;" + VALUE_PARAM + "red" + 4 random
		// characters.
		if (mKeyValuesMap.size() == 1) {
			Map.Entry<String, String> entry = mKeyValuesMap.entrySet()
					.iterator().next();
			dataValue += (Config.KEY_PARAM + entry.getKey() + ";" + Config.VALUE_PARAM
					+ entry.getValue() + Cryptographer
					.generateRandomCharacters(4));
		} else {
			// Entries ("a","1") and ("b","2") give KEY_PARAMS + "a=1,b=2" + 4 random characters,
			// in HashMap iteration order, which is unspecified.
			Iterator<Map.Entry<String, String>> it = mKeyValuesMap.entrySet()
					.iterator();
			dataValue += Config.KEY_PARAMS;
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				dataValue += (entry.getKey() + "=" + entry.getValue());
				if (it.hasNext())
					dataValue += (",");
			}
			dataValue += (Cryptographer.generateRandomCharacters(4));
		}

        // MSISDN takes precedence; because imsi was defaulted to "0" above, the IMSI prefix is
        // always used when msisdn is null.
        if(ccd.msisdn != null)
            dataValue = Config.MSISDN_PARAMETER + ccd.msisdn + ";" + dataValue;
        else if(imsi != null)
            dataValue = Config.IMSI_PARAMETER + imsi + ";" + dataValue;

        String encryptedDataValue = encryptor.encryptAes(dataValue);
        String encryptedAesKey = encryptor.getRsaEncryptedAesKey();

        Logz.d(TAG, "data: "+dataValue);
        String url;
        // The endpoint must match the payload format chosen above, so it uses the same size test.
        if (mKeyValuesMap.size() == 1) {
			url = ccd.serverUrl + Config.PARAMETER_SET;
		} else {
			url = ccd.serverUrl + Config.PARAMETERS_SET;
		}
        HttpPost httpPost = new HttpPost(url);
        //Adding parameters
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("data", encryptedDataValue));
        postParameters.add(new BasicNameValuePair("key", encryptedAesKey));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
        } catch (UnsupportedEncodingException e1) {
            dispatchOnOperationError(new CMGConnector.OperationError("UnsupportedEncodingException", e1.getMessage(), 702));
            e1.printStackTrace();
        }
        HttpParams httpParameters = new BasicHttpParams();
        // Only the connection timeout is set to 4000 ms; reading the response has no timeout
        // configured here.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
        HttpClient client = new DefaultHttpClient(httpParameters);
        //making POST request.
        try {
            HttpResponse httpResp = client.execute(httpPost);
            int respStatusCode = httpResp.getStatusLine().getStatusCode();
            HttpEntity entity = httpResp.getEntity();

            // The response body is read only to log it as Base64, and the stream is closed
            // afterwards.
            if (entity != null) {
                // Read the content stream
                InputStream instream = entity.getContent();
                Logz.d(TAG, Base64Coder.encode(
                        ThreadMessageDownloader.readBytes(instream)).toString());
                instream.close();
            }
            // 200 reports success, 400 and 404 both report 701 as an unknown IMSI/MSISDN, and any
            // other status reports 702 with the code in the message.
            if (respStatusCode == 200) {
                Logz.i(TAG, "Parameter set successfull");
				if (mKeyValuesMap.size() == 1) {
					Map.Entry<String, String> entry = mKeyValuesMap.entrySet()
							.iterator().next();
					dispatchOnOperationSuccess(entry.getKey(), entry.getValue());
				} else {
					dispatchOnOperationSuccess(mKeyValuesMap);
				}
            } else if (respStatusCode == 404 || respStatusCode == 400) {
                Logz.i(TAG, "Server responded 400/404 - IMSI/MSISDN not found");
                dispatchOnOperationError(new CMGConnector.OperationError("Server responded 404", "IMSI/MSISDN not found", 701));
            } else {
                dispatchOnOperationError(new CMGConnector.OperationError("Server responded " + respStatusCode, "parameter not set", 702));
            }
        } catch (ClientProtocolException e) {
            dispatchOnOperationError(new CMGConnector.OperationError("ClientProtocolException", e.getMessage(), 702));
            e.printStackTrace();
        } catch (IOException e) {
            dispatchOnOperationError(new CMGConnector.OperationError("IOException", e.getMessage(), 702));
            e.printStackTrace();
        }
    }

    /**
     * Posts to both callbacks; each constructor sets only one, so in practice a single listener is
     * notified.
     */
    public void dispatchOnOperationError(final CMGConnector.OperationError operationError) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mParameterCallback != null) {
                    mParameterCallback.onOperationError(operationError);
                }
                if (mParametersCallback != null) {
                    mParametersCallback.onOperationError(operationError);
                }
            }
        });
    }

    /**
     * Used when one entry was sent; does nothing if the object was built with the map constructor.
     */
    public void dispatchOnOperationSuccess(final String key, final String value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
               if (mParameterCallback != null) {
                   mParameterCallback.onOperationCompleted(key, value);
               }
            }
        });
    }
    
    /**
     * Passes this object's own map to the listener; used when the entry count is not one.
     */
    public void dispatchOnOperationSuccess(final Map<String, String> keyValuesMap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
               if (mParametersCallback != null) {
                   mParametersCallback.onOperationCompleted(keyValuesMap);
               }
            }
        });
    }
}
