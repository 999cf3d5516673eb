/*
 * Fetches one named parameter from the server on a background thread and passes its key and value
 * to a ParameterCallback. run calls downloadJson. downloadJson builds a semicolon-joined request
 * from the subscriber identifier and the requested key. It encrypts that request with a fresh AES
 * key, wraps the key with the loaded RSA public key, and posts both to the configured server URL.
 * A 200 reply must carry a json-signature header, and the body is parsed into a JSONObject only
 * after its SHA1withRSA signature verifies, with at most one retry after a new certificate is
 * downloaded. Failures are reported through CMG status notifications and through the callback's
 * onOperationError with codes 702, 703 or 704.
 */
package com.belmenix.cmg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belmenix.cmg.common.CmgConfigData;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.Logz;
import com.belmenix.cmg.common.PrefsAgent;
import com.belmenix.crypto.Base64Coder;
import com.belmenix.crypto.Cryptographer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;

import org.apache.http.Header;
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
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ThreadGetParam extends Thread {
    private static final String TAG = "ThreadGetParam";
    /**
     * Parameter name sent to the server; it is set once in the constructor and read by run.
     */
    private String mKeyParam;
    private Context context;
    /**
     * May be null, and every report to it below is guarded by a null check.
     */
    private CMGConnector.ParameterCallback mCallback = null;

    /**
     * Only stores its arguments; the caller must call start() to run the request on the new
     * thread.
     */
    public ThreadGetParam(Context ctx, String keyParam, CMGConnector.ParameterCallback listener) {
        context = ctx;
        mKeyParam = keyParam;
        mCallback = listener;
    }

    @Override
    public void run() {
        super.run();

        try {
            // downloadJson returns null after any failure it has already reported; getString on
            // null then throws a NullPointerException, which the catch below reports as a further
            // 702 error. A reply without "value" or "key" fails the same way with a JSONException.
            JSONObject json = downloadJson(mKeyParam);
            String value = json.getString("value");
            String key = json.getString("key");

            if (mCallback != null) {
                mCallback.onOperationCompleted(key, value);
            }
        } catch (Exception e) {
            // Also catches runtime failures from downloadJson, such as a SecurityException from
            // getSubscriberId when the phone-state permission is missing.
            if(mCallback != null) {
                mCallback.onOperationError(new CMGConnector.OperationError(e.getClass().toString(), e.getMessage(), 702));
            }
            e.printStackTrace();
        }
    }

    private JSONObject downloadJson(String keyParam) {
        // The config comes from shared preferences; msisdn and serverUrl are read from it below.
        CmgConfigData ccd = PrefsAgent.getCmgConfigData(context);

        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = mTelephonyMgr.getSubscriberId();
        if (imsi == null) {
            // there is no SIM or emulator.
            imsi = "0";
        }

        // The request is the key prefix and key followed by four characters from
        // generateRandomCharacters, so two requests for the same key yield different plaintext;
        // for key "color" the tail is KEY_PARAM + "color" + four random characters.
        String dataValue = Config.KEY_PARAM + keyParam
                + Cryptographer.generateRandomCharacters(4);
        // A stored MSISDN takes precedence; otherwise the IMSI is prepended, which is "0" on a
        // device without a SIM, each followed by ";" before the key part.
        if (ccd.msisdn != null) {
            dataValue = Config.MSISDN_PARAMETER + ccd.msisdn + ";" + dataValue;
        } else if (imsi != null) {
            dataValue = Config.IMSI_PARAMETER + imsi + ";" + dataValue;
        }

        Logz.d(TAG, "data: " + dataValue);

        Cryptographer encryptor = new Cryptographer();
        encryptor.loadRsaPublicKey(context);

        // Couldn't load certificate- error
        if (!encryptor.isCertificateLoaded()) {
            // Reports 703 and returns null; run's null dereference then adds a 702 error after
            // this one.
            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_CERTIFICATE, "Certificate loading error- aborting operation");
            if (mCallback != null) {
                mCallback.onOperationError(new CMGConnector.OperationError("Certificate loading error",
                        "Certificate loading error- aborting operation", 703));
            }
            return null;
        }

        // The AES key is generated first, and then its RSA-wrapped form and the AES-encrypted
        // request are both taken from this same Cryptographer instance.
        encryptor.generateAesKey(context);
        String encryptedAesKey = encryptor.getRsaEncryptedAesKey();
        String encryptedDataValue = encryptor.encryptAes(dataValue);

        // Create and setup the HTTP client
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 4000;
        // Only the connect timeout is set, to 4000 ms; no read timeout is configured here.
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        String url = ccd.serverUrl + Config.PARAMETER_GET;
        HttpPost httpPost = new HttpPost(url);

        // Adding POST parameters
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        // The server receives the ciphertext under "data" and the wrapped AES key under "key".
        postParameters.add(new BasicNameValuePair("data", encryptedDataValue));
        postParameters.add(new BasicNameValuePair("key", encryptedAesKey));

        try {
            // No charset is passed, so the form uses HttpClient's default encoding, whereas
            // ThreadRegister passes UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters));

            HttpResponse response = httpclient.execute(httpPost);

            int responseCode = response.getStatusLine().getStatusCode();

            // Any other status is only logged, and the method returns null without calling the
            // callback.
            if (responseCode == HttpStatus.SC_OK) {

                // the last matching header wins
                String signatureHeaderRsa = null;
                Header[] headers = response.getAllHeaders();
                for (Header h : headers) {
                    // contains matches any header whose name includes this text, and the
                    // comparison is case-sensitive.
                    if (h.getName().contains("json-signature")) {
                        Logz.d(TAG, "header 'json-signature' found ");
                        String signature64rsa = h.getValue();
                        Logz.d(TAG, "header-signature rsa :" + signature64rsa);
                        signatureHeaderRsa = signature64rsa;
                    }
                }
                // A 200 reply without a signature header is dropped silently, and run then reports
                // the resulting 702.
                if (signatureHeaderRsa == null) {
                    return null;
                }
                //----json---

                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    // Read json
                    InputStream instream = entity.getContent();
                    // Reads the whole body into memory before anything is verified.
                    byte[] jsonBytes = readBytes(instream);
                    Logz.d(TAG, Base64Coder.encode(jsonBytes).toString());
                    // result is decoded before the trailing newline is stripped, so the parsed
                    // text keeps it while the verified bytes do not.
                    String result = new String(jsonBytes, "UTF-8");
                    instream.close();

                    // One trailing '\n' is excluded from the signed bytes; a 51-byte body ending
                    // in a newline is verified over its first 50 bytes.
                    if (jsonBytes[jsonBytes.length - 1] == '\n') {
                        byte[] jsonWithoutLastChar = new byte[jsonBytes.length - 1];
                        System.arraycopy(jsonBytes, 0, jsonWithoutLastChar, 0, jsonBytes.length - 1);
                        jsonBytes = jsonWithoutLastChar;
                    }

                    // This SHA-1 hash is only logged; verification is done by verifyCertificate.
                    String signatureJsonHash = encryptor.hashUsingSha1(jsonBytes);
                    Logz.d(TAG, "header-signature :" + signatureHeaderRsa);
                    Logz.d(TAG, "json-signature   :" + signatureJsonHash);


                    Signature sig = Signature.getInstance("SHA1WithRSA");
                    sig.initVerify(encryptor.mRsaPublicKey);
                    sig.update(jsonBytes);
                    // verifyCertificate returns false rather than throwing on key or algorithm
                    // errors, so those also lead to the certificate refresh below.
                    boolean signatureMatches = verifyCertificate(encryptor, jsonBytes, signatureHeaderRsa);
                    if (signatureMatches) {
                        Logz.d(TAG, "signature matches the hashed json ");
                        Logz.d(TAG, "json: " + result);
                        return parseJson(result);
                    } else {
                        Logz.d(TAG, "signature not matches");
                        // The stored certificate is replaced by a downloaded one, and verification
                        // is retried once with whatever key encryptor holds afterwards.
                        encryptor.deleteCertificate(context);
                        encryptor.downloadCertificate(context);

                        if (verifyCertificate(encryptor, jsonBytes, signatureHeaderRsa)) {
                            Logz.d(TAG, "New certificate matches the hashed json ");
                            return parseJson(result);
                        } else {
                            // After the second mismatch the error is reported, and control falls
                            // through to return null.
                            ThreadErrorReporter.reportError("BAD_SIGNATURE: JSON signature doesn't match certificate", context);
                            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_CERTIFICATE,
                                    "Signatures doesn't match despite downloading new certificate");
                        }

                    }
                }

            } else {
                Log.i(TAG, "Error: " + responseCode + "IMSI/MSISDN or not found");
            }

        } catch (ClientProtocolException e) {
            // Network failures are reported as 704, and signature-API failures below as 702.
            e.printStackTrace();
            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_FETCH_URL_NOT_RESPONDING,
                    "Couldn't download json.");
            if (mCallback != null) {
                mCallback.onOperationError(new CMGConnector.OperationError("ERROR_FETCH_URL_NOT_RESPONDING",
                        "Couldn't download json", 704));
            }
        } catch (IOException e) {
            e.printStackTrace();
            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_FETCH_URL_NOT_RESPONDING,
                    "Couldn't download json.");
            if (mCallback != null) {
                mCallback.onOperationError(new CMGConnector.OperationError("ERROR_FETCH_URL_NOT_RESPONDING",
                        "Couldn't download json", 704));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onOperationError(new CMGConnector.OperationError("NoSuchAlgorithmException",
                        e.getMessage(), 702));
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onOperationError(new CMGConnector.OperationError("InvalidKeyException",
                        e.getMessage(), 702));
            }
        } catch (SignatureException e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onOperationError(new CMGConnector.OperationError("SignatureException",
                        e.getMessage(), 702));
            }
        }

        return null;
    }

    /**
     * Returns null when the text is not a JSON object, after posting ERROR_PARSING_JSON.
     */
    private JSONObject parseJson(String json) {
        JSONObject data = null;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_PARSING_JSON, "Couldn't parse json file.");
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Checks a Base64-encoded SHA1withRSA signature over body against crypto's RSA public key, and
     * returns false on any of the three checked exceptions instead of propagating them.
     */
    private boolean verifyCertificate(Cryptographer crypto, byte[] body, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1WithRSA");
            sig.initVerify(crypto.mRsaPublicKey);
            sig.update(body);
            return sig.verify(Base64Coder.decode(signature));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the stream to its end in 1024-byte chunks and returns the bytes, or an empty array
     * for an empty stream; it does not close the stream, so the caller closes it.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    private boolean isIntentCallable(Intent intent) {
        // True when some activity resolves the intent with MATCH_DEFAULT_ONLY.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * Deletes app-private files named "<millis>_dialog.html" whose leading number is older than
     * now minus CLEAR_CACHE_DEFAULT_TIME.
     */
    private void deleteObsoleteWebsites() {
        File dirFiles = context.getFilesDir();
        for (String strFile : dirFiles.list()) {
            if (strFile.endsWith("_dialog.html")) {
                // For "1000_dialog.html" this yields "1000"; a prefix that is not a number makes
                // Long.valueOf throw NumberFormatException.
                String timeString = ((String) strFile.subSequence(0, strFile.indexOf("_dialog.html")));
                Long websiteTimeCreated = Long.valueOf(timeString);
                if ((websiteTimeCreated < System.currentTimeMillis() - Config.CLEAR_CACHE_DEFAULT_TIME)) {
                    context.deleteFile(strFile);
                }
            }
        }
    }

    /**
     * Success/error listener pair with the same shape as the ParameterCallback methods that run
     * uses.
     */
    public interface OnParameterDownloadedListener {
        void onParameterDownloaded(String key, String value);
        void onParameterDownloadError(CMGConnector.OperationError error);
    }

}
