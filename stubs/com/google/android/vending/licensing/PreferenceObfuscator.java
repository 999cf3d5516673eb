package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the licensing library's preference obfuscator: each value is stored AES-encrypted
 * with a key made from the app's package name and the preference's key.
 */
public class PreferenceObfuscator {
    private final SharedPreferences mPreferences;
    private final String mPackageName;
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences preferences, Context context) {
        mPreferences = preferences;
        mPackageName = context.getPackageName();
    }

    public void putString(String key, String value) {
        if (mEditor == null)
            mEditor = mPreferences.edit();
        try {
            byte[] obfuscated = cipher(Cipher.ENCRYPT_MODE, key).doFinal(value.getBytes(StandardCharsets.UTF_8));
            mEditor.putString(key, Base64.encodeToString(obfuscated, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getString(String key, String defValue) {
        String stored = mPreferences.getString(key, null);
        if (stored == null)
            return defValue;
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(stored, Base64.DEFAULT)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Not stored by this obfuscator
            return defValue;
        }
    }

    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }

    private Cipher cipher(int mode, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((mPackageName + ":" + key).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return cipher;
    }
}
