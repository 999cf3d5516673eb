package com.belmenix.cmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belmenix.cmg.common.Config;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterTest extends CmgHost {

    /**
     * Each outcome is recorded as a string so the tests can await it by text.
     */
    private final CMGConnector.ParameterCallback callback = new CMGConnector.ParameterCallback() {
        public void onOperationCompleted(String key, String value) {
            // The suffix shows whether the callback ran on the main looper; setsOneParameter
            // requires that it did.
            statuses.add("completed " + key + "=" + value + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
        }

        public void onOperationError(CMGConnector.OperationError error) {
            statuses.add("error " + error.code);
        }
    };

    @Test
    public void setsOneParameter() {
        register();

        cmg.setParameter(app, "colour", "blue", callback);

        await(() -> has("completed colour=blue on main"));
        // Checks what the server stored, not only what the callback reported.
        assertEquals("blue", server.parameters.get(MSISDN).get("colour"));

        // without the server's certificate nothing is sent
        new File(Config.getCertificateStorageUrl(app)).delete();
        // A URL where no certificate is served, so the client cannot fetch a new one.
        Config.CERTIFICATE_URL = server.url() + "missing.der";
        cmg.setParameter(app, "colour", "red", callback);
        await(() -> has("error 703"));
    }

    @Test
    public void setsSeveralParameters() {
        register();
        Map<String, String> several = new HashMap<>();
        several.put("size", "L");
        several.put("city", "Gdańsk");

        CMGConnector.ParametersCallback callback = new CMGConnector.ParametersCallback() {
            public void onOperationCompleted(Map<String, String> keyValuesMap) {
                statuses.add("completed " + keyValuesMap.equals(several));
            }

            public void onOperationError(CMGConnector.OperationError error) {
                statuses.add("error " + error.code);
            }
        };
        cmg.setParameters(app, several, callback);

        await(() -> has("completed true"));
        // The server's map must equal the sent one exactly, so the non-ASCII value survives the
        // round trip.
        assertEquals(several, server.parameters.get(MSISDN));

        // a comma in a value breaks the server's list: it answers 500
        several.put("colours", "red,blue");
        cmg.setParameters(app, several, callback);
        await(() -> has("error 702"));
    }

    @Test
    public void refusesToSetForAnUnregisteredDevice() {
        cmg.setParameter(app, "colour", "blue", callback);
        await(() -> has("error 701"));

        register();
        // The client still holds its registration, but the server no longer knows the device.
        server.registrations.clear();
        // Cleared so the next await cannot match the first 701.
        statuses.clear();
        cmg.setParameter(app, "colour", "blue", callback);

        await(() -> has("error 701"));
        assertTrue(server.parameters.isEmpty());
    }

    @Test
    public void getsAParameter() {
        // Seeded without register(): the server's get-param does not check registrations.
        server.parameters.put(MSISDN, new ConcurrentHashMap<>(Map.of("city", "Gdańsk")));

        cmg.getParameter(app, "city", callback);

        await(() -> has("completed city=Gdańsk"));
    }

    @Test
    public void getOfAnUnknownKeyIsAnError() {
        // The server answers 404 for a key it has no value for, which the client reports as 702.
        cmg.getParameter(app, "city", callback);

        await(() -> has("error 702"));
    }

    @Test
    public void downloadsTheCertificateAgainWhenTheSignatureDoesNotMatch() throws Exception {
        server.parameters.put(MSISDN, new ConcurrentHashMap<>(Map.of("city", "Gdańsk")));
        cmg.getParameter(app, "city", callback);
        await(() -> has("completed city=Gdańsk"));
        byte[] oldCertificate = Files.readAllBytes(new File(Config.getCertificateStorageUrl(app)).toPath());
        // The server now signs with a key the stored certificate does not match, so the client
        // must download the new one and retry.
        server.rotateKeys();
        // Cleared so the await below cannot match the earlier completion.
        statuses.clear();

        cmg.getParameter(app, "city", callback);

        await(() -> has("completed city=Gdańsk"));
        assertFalse(Arrays.equals(oldCertificate, Files.readAllBytes(new File(Config.getCertificateStorageUrl(app)).toPath())));

        // a signature that matches neither the stored nor the downloaded certificate
        File stale = new File(app.getCacheDir(), "stale.der");
        Files.write(stale.toPath(), oldCertificate);
        Files.write(new File(Config.getCertificateStorageUrl(app)).toPath(), oldCertificate);
        // Both the stored and the downloadable certificate are now the old one, while the server
        // signs with a newer key.
        Config.CERTIFICATE_URL = stale.toURI().toString();
        server.rotateKeys();
        statuses.clear();

        cmg.getParameter(app, "city", callback);

        await(() -> has("error"));
        assertTrue(has("client ERROR_CERTIFICATE"));
        // The failure is also reported through a started service with ACTION_REPORT_ERROR.
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(Config.ACTION_REPORT_ERROR, report.getAction());
        assertEquals("BAD_SIGNATURE: JSON signature doesn't match certificate", report.getStringExtra(Config.PROPERTY_ERROR_DESC));
    }

    @Test
    public void reportsAnError() {
        ThreadErrorReporter.reportError("no space left", app);
        // Robolectric does not run started services on its own, so the report reaches the server
        // only once this runs.
        runNextService();

        await(() -> server.errors.contains("no space left"));
    }
}
