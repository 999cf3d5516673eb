package com.belmenix.cmg.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belmenix.cmg.ActivityDialog;
import com.belmenix.cmg.CMG;
import com.belmenix.cmg.CMGConnector;
import com.belmenix.cmg.R;
import com.belmenix.cmg.ServiceMain;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.PrefsAgent;

import cmgserver.CmgServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app that embeds CMG, with Robolectric playing Android's part: the intents that Android would
 * deliver are taken and their components run. The CMG server is the replacement in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CmgExample {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        CmgServer server = new CmgServer(0);
        Config.CERTIFICATE_URL = server.url() + CmgServer.CERTIFICATE_PATH;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PrefsAgent.setNotificationSmallResource(android.R.drawable.stat_notify_chat, app);
        PrefsAgent.setNotificationLargeResource(android.R.drawable.sym_def_app_icon, app);

        CMG cmg = CMG.getInst(server.url(), "sender-1", "example-app", "1.0", "48600100200", app);
        cmg.addOnStatusChangeListener(new CMG.OnCmgStatusChangedListener() {
            public void clientStatusChanged(CMG.CMG_STATUS what, String text) {
                event("client " + what + ": " + text);
            }

            public void serverStatusChanged(CMG.CMG_STATUS what, String text) {
                event("server " + what + ": " + text);
            }
        });

        cmg.registerCmg(app);
        runNextService();
        await("server REGISTERED");

        CMGConnector.ParameterCallback parameterCallback = new CMGConnector.ParameterCallback() {
            public void onOperationCompleted(String key, String value) {
                event("parameter " + key + " = " + value);
            }

            public void onOperationError(CMGConnector.OperationError error) {
                event("parameter error " + error.code + ": " + error.error);
            }
        };
        cmg.setParameter(app, "colour", "blue", parameterCallback);
        await("parameter colour = blue");
        Map<String, String> several = new HashMap<>();
        several.put("size", "L");
        several.put("city", "Gdańsk");
        cmg.setParameters(app, several, new CMGConnector.ParametersCallback() {
            public void onOperationCompleted(Map<String, String> keyValuesMap) {
                event("parameters set " + keyValuesMap);
            }

            public void onOperationError(CMGConnector.OperationError error) {
                event("parameters error " + error.code + ": " + error.error);
            }
        });
        await("parameters set");
        cmg.getParameter(app, "city", parameterCallback);
        await("parameter city = Gdańsk");

        server.publish("msg-1", "{\"action_type\":\"SHOW_URL\",\"campaignID\":\"c-1\",\"dispatchID\":\"d-1\","
                + "\"notification\":{\"title\":\"Promocja\",\"text\":\"Nowa oferta czeka\"},"
                + "\"dialog\":{\"title\":\"Promocja\",\"content\":\"Zobaczyć ofertę?\",\"ok\":\"Tak\",\"cancel\":\"Nie\"},"
                + "\"args\":{\"url\":\"shop.example/offer\"}}");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra(Config.PAYLOAD_URL_PARAM, server.url() + Config.FETCH_URL);
        push.putExtra(Config.PAYLOAD_MSG_ID_PARAM, "msg-1");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        runNextService();
        await("client NOTIFICATION_BUILT");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        event("notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityDialog dialog = Robolectric.buildActivity(ActivityDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        await("client DIALOG_BUILT");
        dialog.findViewById(R.id.btn_ok).performClick();
        event("started: " + shadowOf(app).getNextStartedActivity());

        cmg.unregisterCmg(app);
        runNextService();
        await("client NOT_REGISTERED");
        server.stop();
    }

    private void runNextService() {
        Robolectric.buildService(ServiceMain.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void event(String text) {
        System.out.println(text);
        events.add(text);
    }

    /** Lets the main looper run until an event starting with the given text arrives. */
    private void await(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String next = events.poll(50, TimeUnit.MILLISECONDS);
            if (next != null && next.startsWith(prefix))
                return;
        }
        throw new AssertionError("no " + prefix);
    }
}
