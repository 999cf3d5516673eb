package com.belmenix.cmg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenix.cmg.CMG.CMG_STATUS;
import com.belmenix.cmg.analytics.Analytics;
import com.belmenix.cmg.analytics.Analytics.AnalyticsData;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.GcmActionProvider;
import com.belmenix.cmg.common.Logz;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDialog extends Activity {
    private static final String TAG = "ActivityDialog";

    private JSONObject json;
    private String actionType;
    private String mDialogUrl;
    private String websiteFilename;
    private Analytics.AnalyticsData mAnalyticsData;
    private Button mButtonOk;
    private Button mButtonCancel;
    private WebView myWebView;
    private LinearLayout mProgressLayout;
    private View mProgressBar;
    private View withUrlContainer;
    private View noUrlContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mDialogUrl = extras.getString("dialogUrl");
            websiteFilename = extras.getString("filename");

            // The text "null" counts as no URL, as well as a real null.
            if (mDialogUrl != null && !mDialogUrl.contentEquals("null")) {
                if (websiteFilename != null && !websiteFilename.contentEquals("null")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        this.setTheme(R.style.CmgWebDialog);
                    }
                    // requestFeature must come before super.onCreate and setContentView, or the
                    // platform throws.
                    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                }
            }

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_dialog);
            withUrlContainer = findViewById(R.id.withUrlContainer);
            noUrlContainer = findViewById(R.id.noUrlContainer);

            mAnalyticsData = (AnalyticsData) getIntent().getSerializableExtra("analytics_data");

            actionType = extras.getString("action_type");

            JSONObject jDialog = null;

            try {
                json = new JSONObject(extras.getString("json"));
                jDialog = json.getJSONObject("dialog");
                setTitle(jDialog.getString("title"));
            } catch (Exception e) {
                Logz.e(TAG, "Error - no json or no dialog. Finishing.");
                e.printStackTrace();
                finish();
                return;
            }

            // Without both a URL and a local file name, the native fallback layout is shown in
            // place of the web view.
            if (mDialogUrl == null || websiteFilename == null) {
                showSimpleDialog(jDialog);
            } else {
                withUrlContainer.setVisibility(View.VISIBLE);
                noUrlContainer.setVisibility(View.GONE);

                mProgressLayout = findViewById(R.id.progressLayout);
                mProgressBar = findViewById(R.id.progressBar);

                myWebView = findViewById(R.id.webview);
                myWebView.setWebViewClient(new MyWebViewClient());
                myWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReachedMaxAppCacheSize(long spaceNeeded,
                                                         long totalUsedQuota,
                                                         WebStorage.QuotaUpdater quotaUpdater) {
                        // Each time the app cache is full, the quota is raised to double the
                        // requested space.
                        quotaUpdater.updateQuota(2 * spaceNeeded);
                    }
                });
                myWebView.clearCache(true);
                myWebView.getSettings().setDefaultTextEncodingName("utf-8");
                // The page is loaded from a file in the app's private files directory and never
                // from mDialogUrl.
                String path = "file://" + this.getFilesDir().getAbsolutePath() + File.separator
                        + websiteFilename;
                myWebView.loadUrl(path);

                myWebView.clearCache(true);
                // On versions before KitKat the initial scale is set to 1, which, together with
                // overview mode, zooms the page out to fit its width.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    myWebView.setInitialScale(1);
                    myWebView.getSettings().setLoadWithOverviewMode(true);
                    myWebView.getSettings().setUseWideViewPort(true);
                } else {
                    myWebView.getSettings().setLoadWithOverviewMode(true);
                    myWebView.getSettings().setUseWideViewPort(true);
                    myWebView.setHorizontalFadingEdgeEnabled(false);
                    myWebView.setHorizontalScrollBarEnabled(false);
                    myWebView.setVerticalFadingEdgeEnabled(false);
                    myWebView.setVerticalScrollBarEnabled(false);
                }
            }

            Analytics.getInst(this).reportScreenHit(new com.belmenix.cmg.analytics.ActivityDialog(), mAnalyticsData);
            CMG.notifyClientStatusChanged(CMG_STATUS.DIALOG_BUILT, "Dialog has been built succesfully.");
        } else {
            Logz.e(TAG, "Error- no extras in bundle. Finishing.");
            super.onCreate(savedInstanceState);
            finish();
        }
    }

    /**
     * Display fallback Dialog
     */
    private void showSimpleDialog(JSONObject jDialog) {

        withUrlContainer.setVisibility(View.GONE);
        noUrlContainer.setVisibility(View.VISIBLE);
        TextView tv = findViewById(R.id.tv);
        mButtonOk = findViewById(R.id.btn_ok);
        mButtonCancel = findViewById(R.id.btn_cancel);
        // A plain SHOW_DIALOG has no action to decline, so only the OK button is shown.
        if (actionType.equals("SHOW_DIALOG"))
            mButtonCancel.setVisibility(View.GONE);

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.getInst(ActivityDialog.this).sendDialogEvent(false, mAnalyticsData);
                finish();
            }
        });

        try {
            tv.setText(jDialog.getString("content"));
            mButtonOk.setText(jDialog.getString("ok"));
            try {
                // The "cancel" label is optional; if it is missing the cancel button is hidden.
                mButtonCancel.setText(jDialog.getString("cancel"));
            } catch (JSONException e) {
                mButtonCancel.setVisibility(View.GONE);
            }

            mButtonOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    okButtonClicked();
                    Analytics.getInst(ActivityDialog.this).sendDialogEvent(true, mAnalyticsData);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void okButtonClicked() {
        // SHOW_DIALOG only informs the user; every other action type is turned into an intent and
        // launched.
        if (!actionType.equals("SHOW_DIALOG")) {
            Intent intent = GcmActionProvider.getActionIntent(
                    json, getApplicationContext(), actionType);

            if (intent == null) {
                Toast.makeText(getApplicationContext(),
                        "Przepraszamy ale wystąpił nieoczekiwany błąd.", Toast.LENGTH_SHORT).show();
                CMG.notifyClientStatusChanged(CMG_STATUS.ERROR_UNKNOWN, "Invalid action intent- aborting.");
            } else {
                CMG.notifyClientStatusChanged(CMG_STATUS.ACTION_CLICKED, "User has clicked OK button- launching action.");
                // The SMS action is handled by a service, so it goes through startService and not
                // startActivity.
                if (intent.getAction().equals(Config.ACTION_SEND_SMS)) {
                    startService(intent);
                } else {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), "Nie znaleziono aplikacji", Toast.LENGTH_LONG).show();
                        Logz.e(TAG, anfe.getMessage());
                    } catch (SecurityException e) {
                        Toast.makeText(getApplicationContext(), "Aplikacja nie pozwala na jej otworzenie", Toast.LENGTH_LONG).show();
                        Logz.e(TAG, e.getMessage());
                    }
                }
            }
        }
        // The dialog closes after OK in every case, including when the action could not be
        // launched.
        finish();
    }

    private class MyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("cmg://ok"))
                okButtonClicked();
            else
                finish();

            return true;
        }

        /**
         * The web view and its progress indicators are switched over only once the page has
         * finished loading.
         */
        public void onPageFinished(WebView view, String url) {

            if (myWebView != null) {
                myWebView.setVisibility(View.VISIBLE);
            }

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            if (mProgressLayout != null) {
                mProgressLayout.setVisibility(View.GONE);
            }

            super.onPageFinished(view, url);
        }

        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // When the page fails to load, the same dialog content is shown in the native fallback
            // layout.
            CMG.notifyClientStatusChanged(CMG_STATUS.ERROR_DISPLAYING_WEBVIEW, "Received error code: " + errorCode + ". Showing simple dialog.");
            JSONObject jDialog = null;

            try {
                jDialog = json.getJSONObject("dialog");
                setTitle(jDialog.getString("title"));

                showSimpleDialog(jDialog);

            } catch (JSONException e) {
                Logz.e(TAG, "Error - no json or no dialog. Finishing.");
                e.printStackTrace();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
