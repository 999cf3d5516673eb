package com.belmenix.cmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belmenix.cmg.common.CmgConfigData;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.ERROR_CODE;
import com.belmenix.cmg.common.PrefsAgent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import cmgserver.CmgServer;

import org.junit.Test;

import java.io.File;
import java.util.Map;

public class RegistrationTest extends CmgHost {

    @Test
    public void registersWithGcmAndTheServer() {
        register();

        String id = PrefsAgent.getRegistrationId(app);
        Map<String, String> device = server.registrations.get(MSISDN);
        assertEquals(id, device.get("registration_id"));
        assertEquals("app-1", device.get("application_id"));
        assertEquals("1.0", device.get("application_version"));
        assertTrue(has("server REGISTERED"));
        // The default is the id itself, so this passes only when the GCM preferences hold a
        // registration_id that does not contain the id in plain text.
        assertFalse(app.getSharedPreferences("GCM", Context.MODE_PRIVATE).getString("registration_id", id).contains(id));
    }

    @Test
    public void restoresTheConfigAfterARestart() {
        // Dropping the singleton stands for a restart, so the config must come back from the
        // CMG_config preferences.
        CMG.mCMG = null;
        CMG restored = CMG.getInstAndRestoreConfig(app);

        restored.registerCmg(app);
        CmgConfigData sent = (CmgConfigData) shadowOf(app).getNextStartedService().getSerializableExtra("cmg_data");
        assertEquals(MSISDN, sent.msisdn);
        assertEquals("1.0", sent.appVersion);

        // With those preferences gone there is nothing to restore, so null is expected.
        app.getSharedPreferences("CMG_config", Context.MODE_PRIVATE).edit().clear().commit();
        CMG.mCMG = null;
        assertNull(CMG.getInstAndRestoreConfig(app));
    }

    @Test
    public void unregistersFromTheServerAndGcm() {
        register();

        cmg.unregisterCmg(app);
        runNextService();

        await(() -> has("client NOT_REGISTERED"));
        assertTrue(server.registrations.isEmpty());
        // The id is cleared to "", not removed as null.
        assertEquals("", PrefsAgent.getRegistrationId(app));
    }

    @Test
    public void keepsGcmWhileTheServerStillHoldsTheDevice() throws Exception {
        register();
        String id = PrefsAgent.getRegistrationId(app);
        // With no certificate the unregister request cannot be sent, so the server keeps the
        // device.
        new File(Config.getCertificateStorageUrl(app)).delete();
        Config.CERTIFICATE_URL = server.url() + "missing.der";

        cmg.unregisterCmg(app);
        runNextService();

        await(() -> has("client REGISTERED: Still registered in server"));
        assertEquals(id, PrefsAgent.getRegistrationId(app));
        // The GCM stub returns the same id only until unregister() is called, so an equal id
        // proves GCM was left registered.
        assertEquals(id, GoogleCloudMessaging.getInstance(app).register("sender-1"));
    }

    @Test
    public void registersNothingWithoutASenderId() {
        // This also removes any stored sender id, so only the null extra is left.
        app.getSharedPreferences("CMG_config", Context.MODE_PRIVATE).edit().clear().commit();

        new ThreadRegister(new Intent(Config.ACTION_REGISTER).putExtra("ID", (String) null), app).run();

        assertTrue(has("client ERROR_UNKNOWN: Sender id is null"));
        assertFalse(has("client REGISTERED"));
        assertFalse(PrefsAgent.getGcmRegistrationStatus(app));
    }

    @Test
    public void refusesNullSenderOrAppId() {
        assertThrows(IllegalArgumentException.class, () -> CMG.getInst(server.url(), null, "app-1", "1.0", MSISDN, app));
        assertThrows(IllegalArgumentException.class, () -> CMG.getInst(server.url(), "sender-1", null, "1.0", MSISDN, app));
    }

    @Test
    public void startsNothingWithoutNetwork() {
        // No active network counts as no connection, and no service may be started.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertEquals(ERROR_CODE.NO_CONNECTION, cmg.registerCmg(app));
        assertEquals(ERROR_CODE.NO_CONNECTION, cmg.unregisterCmg(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void retriesLaterWhenTheServerIsDown() throws Exception {
        // Port 0 takes a free port; stopping the server leaves a URL that nothing listens on.
        CmgServer down = new CmgServer(0);
        down.stop();
        CMG.getInst(down.url(), "sender-1", "app-1", "1.0", MSISDN, app).registerCmg(app);
        runNextService();

        // The first retry waits 2000 ms and the stored back-off doubles to 4000.
        await(() -> PrefsAgent.getBackOffTime(app) == 4000);
        assertTrue(has("client REGISTERING: Next registration try in 2000ms"));
        // The retry is an alarm that re-sends ACTION_REGISTER together with the sender id.
        PendingIntent retry = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        Intent intent = shadowOf(retry).getSavedIntent();
        assertEquals(Config.ACTION_REGISTER, intent.getAction());
        assertNotNull(intent.getStringExtra("ID"));
    }

    @Test
    public void staysUnregisteredWhenTheServerRefuses() {
        // The "v0/" prefix makes every path unknown to the server, so it answers 404.
        CMG.getInst(server.url() + "v0/", "sender-1", "app-1", "1.0", MSISDN, app).registerCmg(app);
        runNextService();

        await(() -> has("client NOT_REGISTERED: Not registered in server"));
        assertTrue(has("server ERROR_UNKNOWN"));
        assertEquals("", PrefsAgent.getRegistrationId(app));
    }
}
