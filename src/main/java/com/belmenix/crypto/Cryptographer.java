package com.belmenix.crypto;

import android.content.Context;

import com.belmenix.cmg.ThreadMessageDownloader;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.Logz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypts a request for the CMG server: the text with a fresh AES key, that key with the
 * server's RSA public key, which is kept in DER form in the app's files.
 */
public class Cryptographer {
    private static final String TAG = "Cryptographer";
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom sRandom = new SecureRandom();

    public PublicKey mRsaPublicKey;
    private SecretKey mAesKey;

    public static String generateRandomCharacters(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
            sb.append(CHARACTERS.charAt(sRandom.nextInt(CHARACTERS.length())));
        return sb.toString();
    }

    public void loadRsaPublicKey(Context ctx) {
        File file = new File(Config.getCertificateStorageUrl(ctx));
        if (!file.exists()) {
            downloadCertificate(ctx);
            return;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            readKey(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCertificateLoaded() {
        return mRsaPublicKey != null;
    }

    public void deleteCertificate(Context ctx) {
        new File(Config.getCertificateStorageUrl(ctx)).delete();
        mRsaPublicKey = null;
    }

    /**
     * Stores the certificate found at Config.CERTIFICATE_URL and loads its key.
     */
    public void downloadCertificate(Context ctx) {
        Logz.d(TAG, "downloading certificate: " + Config.CERTIFICATE_URL);
        try {
            InputStream in = new URL(Config.CERTIFICATE_URL).openStream();
            byte[] der = readKey(in);
            in.close();
            FileOutputStream out = new FileOutputStream(Config.getCertificateStorageUrl(ctx));
            out.write(der);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] readKey(InputStream in) throws Exception {
        byte[] der = ThreadMessageDownloader.readBytes(in);
        mRsaPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        return der;
    }

    public void generateAesKey(Context ctx) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128, sRandom);
            mAesKey = generator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getRsaEncryptedAesKey() {
        return new String(Base64Coder.encode(crypt("RSA/ECB/PKCS1Padding", mRsaPublicKey, mAesKey.getEncoded())));
    }

    public String encryptAes(String text) {
        return new String(Base64Coder.encode(crypt("AES/ECB/PKCS5Padding", mAesKey, text.getBytes(StandardCharsets.UTF_8))));
    }

    private static byte[] crypt(String transformation, Key key, byte[] in) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String hashUsingSha1(byte[] in) {
        try {
            return new String(Base64Coder.encode(MessageDigest.getInstance("SHA-1").digest(in)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
