package com.belmenix.cmg;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.Logz;

/**
 * Runs each CMG action that it is started with on that action's thread.
 */
public class ServiceMain extends Service implements ToastCallback {
    private static final String TAG = "ServiceMain";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Logz.d(TAG, "action: " + action);

        if (Config.ACTION_REGISTER.equals(action)) {
            ThreadRegister thread = new ThreadRegister(intent, this);
            thread.callback = this;
            thread.start();
        } else if (Config.ACTION_UNREGISTER.equals(action)) {
            ThreadUnregister thread = new ThreadUnregister(this);
            thread.callback = this;
            thread.start();
        } else if (Config.ACTION_DOWNLOAD_MESSAGE.equals(action)) {
            ThreadMessageDownloader thread = new ThreadMessageDownloader(this,
                    intent.getStringExtra(Config.PAYLOAD_URL_PARAM), intent.getStringExtra(Config.PAYLOAD_MSG_ID_PARAM));
            thread.callback = this;
            thread.start();
        } else if (Config.ACTION_SEND_SMS.equals(action)) {
            SmsManager.getDefault().sendTextMessage(intent.getStringExtra("recipient"), null,
                    intent.getStringExtra("content"), null, null);
        } else if (Config.ACTION_REPORT_ERROR.equals(action)) {
            ThreadErrorReporter thread = new ThreadErrorReporter(this, intent.getStringExtra(Config.PROPERTY_ERROR_DESC));
            thread.callback = this;
            thread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called from the worker threads, which have no looper: the toast is shown on the main one.
     */
    @Override
    public void toastStatus(final int statusCode, final String clientAction) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), clientAction + ": " + statusCode, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
