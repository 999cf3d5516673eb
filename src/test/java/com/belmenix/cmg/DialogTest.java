package com.belmenix.cmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.belmenix.cmg.analytics.Analytics;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.GcmActionProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DialogTest extends CmgHost {
    private static final String DIALOG = "\"dialog\":{\"title\":\"Promocja\",\"content\":\"Zobaczyć ofertę?\",\"ok\":\"Tak\",\"cancel\":\"Nie\"}";

    private ActivityDialog open(String actionType, String json, String filename) {
        Intent intent = new Intent(app, ActivityDialog.class).putExtra("action_type", actionType)
                .putExtra("analytics_data", new Analytics.AnalyticsData(app));
        if (json != null)
            intent.putExtra("json", json);
        if (filename != null)
            intent.putExtra("dialogUrl", "http://shop.example/dialog").putExtra("filename", filename);
        return Robolectric.buildActivity(ActivityDialog.class, intent).setup().get();
    }

    @Test
    public void simpleDialogRunsItsActionOnOk() {
        ActivityDialog dialog = open("SHOW_URL", "{" + DIALOG + ",\"args\":{\"url\":\"shop.example\"}}", null);

        assertTrue(has("client DIALOG_BUILT"));
        assertEquals("Promocja", dialog.getTitle());
        assertEquals("Zobaczyć ofertę?", ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
        assertEquals("Nie", ((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();

        assertTrue(has("client ACTION_CLICKED"));
        assertEquals("http://shop.example", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void webDialogShowsTheSavedPage() throws Exception {
        Files.write(new File(app.getFilesDir(), "1_dialog.html").toPath(), "<a href=\"cmg://ok\">OK</a>".getBytes());

        ActivityDialog dialog = open("SHOW_URL", "{" + DIALOG + ",\"args\":{\"url\":\"shop.example\"}}", "1_dialog.html");

        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.withUrlContainer).getVisibility());
        WebView page = dialog.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/1_dialog.html"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "cmg://ok");
        assertTrue(has("client ACTION_CLICKED"));
    }

    @Test
    public void smsActionIsSentByTheService() {
        open("SEND_SMS", "{" + DIALOG + ",\"args\":{\"recipient\":\"8080\",\"content\":\"TAK\"}}", null)
                .findViewById(R.id.btn_ok).performClick();
        runNextService();

        SmsManager sms = SmsManager.getDefault();
        assertEquals("8080", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("TAK", shadowOf(sms).getLastSentTextMessageParams().getText());
    }

    @Test
    public void dialogWithoutJsonFinishes() {
        assertTrue(open("SHOW_URL", null, null).isFinishing());
        assertFalse(has("client DIALOG_BUILT"));
    }

    @Test
    public void actionWithoutIntentIsReported() {
        open("SHOW_URL", "{" + DIALOG + "}", null).findViewById(R.id.btn_ok).performClick();

        assertTrue(has("client ERROR_UNKNOWN"));
        assertEquals("Przepraszamy ale wystąpił nieoczekiwany błąd.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private Intent action(String type, String args) throws Exception {
        return GcmActionProvider.getActionIntent(new JSONObject("{\"args\":" + args + "}"), app, type);
    }

    @Test
    public void actionIntents() throws Exception {
        assertEquals("https://shop.example", action("SHOW_URL", "{\"url\":\"https://shop.example\"}").getDataString());
        assertEquals("http://play.google.com/store/apps/details?id=a.b", action("SHOW_MARKET", "{\"market\":\"market://details?id=a.b\"}").getDataString());

        Intent activity = action("SHOW_ACTIVITY", "{\"package\":\"a.b\",\"activity\":\"a.b.Main\",\"extras\":[{\"key\":\"k\",\"value\":\"v\"}]}");
        assertEquals("a.b.Main", activity.getComponent().getClassName());
        assertEquals("v", activity.getStringExtra("k"));
        assertNull(action("SHOW_ACTIVITY", "{\"package\":\"a.b\"}"));

        Intent prepared = action("PREPARE_SMS", "{\"recipient\":\"8080\",\"content\":\"TAK\"}");
        assertEquals(Intent.ACTION_SENDTO, prepared.getAction());
        assertEquals("sms:8080", prepared.getDataString());
        assertEquals("TAK", prepared.getStringExtra("sms_body"));

        Intent send = action("SEND_SMS", "{\"recipient\":\"8080\",\"content\":\"TAK\"}");
        assertEquals(Config.ACTION_SEND_SMS, send.getAction());
        assertEquals(ServiceMain.class.getName(), send.getComponent().getClassName());
        assertNull(action("SHOW_NOTHING", "{}"));
    }
}
