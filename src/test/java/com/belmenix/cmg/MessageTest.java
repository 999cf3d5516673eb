package com.belmenix.cmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belmenix.cmg.analytics.Analytics;
import com.belmenix.cmg.analytics.BroadcastReceiverAnalytics;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.PrefsAgent;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

public class MessageTest extends CmgHost {
    private static final String MESSAGE = "{\"action_type\":\"SHOW_URL\",\"campaignID\":\"c-1\",\"dispatchID\":\"d-1\","
            + "\"notification\":{\"title\":\"Promocja\",\"text\":\"Nowa oferta\"},"
            + "\"dialog\":{\"title\":\"Promocja\",\"content\":\"Zobaczyć?\",\"ok\":\"Tak\"},\"args\":{\"url\":\"shop.example\"}";
    private static final String FETCHED = "Reporting to GA fetch event with success: ";

    /** Publishes the message, pushes its id and lets ServiceMain fetch it. */
    private List<Notification> deliver(String json, String messageId) {
        server.publish("m-1", json);
        long fetched = logged(FETCHED);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra(Config.PAYLOAD_URL_PARAM, server.url() + Config.FETCH_URL);
        push.putExtra(Config.PAYLOAD_MSG_ID_PARAM, messageId);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        runNextService();
        await(() -> logged(FETCHED) > fetched);
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushPostsANotification() {
        Notification notification = deliver(MESSAGE + "}", "m-1").get(0);

        assertEquals("Promocja", shadowOf(notification).getContentTitle());
        assertEquals("Nowa oferta", shadowOf(notification).getContentText());
        assertTrue(has("client GCM_MESSAGE_ARRIVED"));
        await(() -> has("client NOTIFICATION_BUILT"));
        assertEquals(1, logged(FETCHED + "true"));
    }

    @Test
    public void tapOpensTheDialogAndDismissIsCounted() throws Exception {
        Notification notification = deliver(MESSAGE + "}", "m-1").get(0);

        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("SHOW_URL", dialog.getStringExtra("action_type"));
        assertEquals(1, logged("Reporting to GA notification event with success: true"));

        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("Reporting to GA notification event with success: false"));

        // an SMS message without a dialog is sent by the service
        app.getSystemService(NotificationManager.class).cancelAll();
        deliver("{\"action_type\":\"SEND_SMS\",\"campaignID\":\"c-2\",\"dispatchID\":\"d-2\",\"notification\":{\"title\":\"SMS\",\"text\":\"x\"},"
                + "\"args\":{\"recipient\":\"8080\",\"content\":\"TAK\"}}", "m-1").get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Config.ACTION_SEND_SMS, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void unknownMessagePostsNothing() {
        assertTrue(deliver(MESSAGE + "}", "m-2").isEmpty());
        assertEquals(1, logged(FETCHED + "false"));

        // an action of no known type, without a dialog
        assertTrue(deliver(MESSAGE.replace("SHOW_URL", "SHOW_NOTHING").replace("\"dialog\"", "\"popup\"") + "}", "m-1").isEmpty());
        assertEquals(2, logged(FETCHED + "false"));
    }

    @Test
    public void nopHidesAndShowsAComponent() {
        ComponentName component = new ComponentName(app, ActivityDialog.class);
        String nop = "{\"action_type\":\"nop\",\"action\":\"%s\",\"actionData\":\"com.belmenix.cmg, com.belmenix.cmg.ActivityDialog\"}";

        deliver(String.format(nop, "hideApplication"), "m-1");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(component));
        deliver(String.format(nop, "showApplication"), "m-1");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(component));

        assertTrue(has("client NOP_DETECTED"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationsSwitchedOffPostNothing() {
        PrefsAgent.setNotificationEnabled(app, false);

        assertTrue(deliver(MESSAGE + "}", "m-1").isEmpty());
        await(() -> has("client NOTIFICATION_BUILT"));
    }

    @Test
    public void bigNotificationsShowThePicture() throws Exception {
        File picture = new File(app.getCacheDir(), "big.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        String big = MESSAGE + ",\"bigPicUrl\":\"" + picture.toURI() + "\",\"buttonShare\":\"http://shop.example\",\"type\":";

        Notification big1 = deliver(big + "\"big1\"}", "m-1").get(0);
        assertEquals(R.layout.notification_big, big1.bigContentView.getLayoutId());

        app.getSystemService(NotificationManager.class).cancelAll();
        Notification big2 = deliver(big + "\"big2\"}", "m-1").get(0);
        assertNotNull(big2.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Udostępnij", big2.actions[0].title.toString());

        // the server leaves the share button out with a JSON null
        app.getSystemService(NotificationManager.class).cancelAll();
        Notification noShare = deliver(big.replace("\"http://shop.example\"", "null") + "\"big2\"}", "m-1").get(0);
        assertNull(noShare.actions);
    }

    @Test
    public void analyticsReceiverIgnoresBroadcastsWithoutActionOrData() {
        Intent open = new Intent(app, ActivityDialog.class);
        new BroadcastReceiverAnalytics().onReceive(app, new Intent().putExtra("intent", open)
                .putExtra("analytics_data", new Analytics.AnalyticsData(app)));
        new BroadcastReceiverAnalytics().onReceive(app, new Intent("activity").putExtra("intent", open));

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
