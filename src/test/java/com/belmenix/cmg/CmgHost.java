package com.belmenix.cmg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.belmenix.cmg.common.Config;

import cmgserver.CmgServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The embedding app and Android's part: a CMG instance pointed at the server replacement, its
 * status changes collected, and the services that the SDK starts run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CmgHost {
    static final String MSISDN = "48600100200";

    final Application app = RuntimeEnvironment.getApplication();
    /** "client STATUS: text", "server STATUS: text" and what the tests' callbacks add */
    final List<String> statuses = new CopyOnWriteArrayList<>();
    CmgServer server;
    CMG cmg;

    @Before
    public void startApp() throws Exception {
        server = new CmgServer(0);
        Config.CERTIFICATE_URL = server.url() + CmgServer.CERTIFICATE_PATH;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CMG.mCMG = null;
        cmg = CMG.getInst(server.url(), "sender-1", "app-1", "1.0", MSISDN, app);
        cmg.addOnStatusChangeListener(new CMG.OnCmgStatusChangedListener() {
            public void clientStatusChanged(CMG.CMG_STATUS what, String text) {
                statuses.add("client " + what + ": " + text);
            }

            public void serverStatusChanged(CMG.CMG_STATUS what, String text) {
                statuses.add("server " + what + ": " + text);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void runNextService() {
        Robolectric.buildService(ServiceMain.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    void register() {
        cmg.registerCmg(app);
        runNextService();
        await(() -> has("client REGISTERED: Registered in cmg server"));
    }

    boolean has(String status) {
        return statuses.stream().anyMatch(s -> s.startsWith(status));
    }

    static long logged(String message) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith(message)).count();
    }

    /** Lets the main looper run while the SDK's threads work, until done. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
