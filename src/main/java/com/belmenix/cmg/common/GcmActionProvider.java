/*
 * Turns a JSON action description into an Intent for one of five types named by the type string.
 * The types are: open a web URL, open a store page, launch an explicit activity with string
 * extras, prefill an SMS composer, or have ServiceMain send an SMS. Every type reads its inputs
 * from the nested "args" object. A missing args object, or a missing required field, makes the
 * method return null. An unrecognized type also returns null, because intent is never assigned.
 */
package com.belmenix.cmg.common;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.belmenix.cmg.ServiceMain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmActionProvider {

    private static final String TAG = "GcmActionProvider";

    /**
     * NewApi is suppressed because Telephony.Sms is used only behind the KITKAT version check
     * below.
     */
    @SuppressLint("NewApi")
    public static Intent getActionIntent(JSONObject action_args, Context ctx, String type){
        Intent intent = null;
        JSONObject args;
        try {
            // getJSONObject throws when "args" is absent or is not an object; that case becomes
            // null and ends the method early.
            args = action_args.getJSONObject("args");
        } catch (JSONException e) {
            args = null;
            e.printStackTrace();
        }

        if(args == null){
            Logz.e(TAG, "no args- return");
            return null;
        }
        // type must not be null, because equals is called on it directly.
        if(type.equals("SHOW_URL")){
            try {
                String url  = args.getString("url");
                if(url.contains("http://") || url.contains("https://")){
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } else{
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else if(type.equals("SHOW_MARKET")){
            String market_url = null;
            try {
                market_url = args.getString("market");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));
                // without a market app the store's web page is opened
                if (intent.resolveActivity(ctx.getPackageManager()) == null)
                    throw new ActivityNotFoundException();

            } catch (JSONException e) {
                // A missing "market" field leaves intent null, so the method returns null at the
                // end.
                e.printStackTrace();
            } catch (ActivityNotFoundException e){
                String id = market_url.substring(market_url.indexOf("id=")+3, market_url.length());
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + id));
            }

        } else if (type.equals("SHOW_ACTIVITY")){

            // Extras are optional. A missing or malformed "extras" array clears has_extra, and any
            // entries read before the failure are ignored.
            boolean has_extra = true;
            HashMap<String,String> extra_param_map = null;
            try {
                JSONArray extra_params = args.getJSONArray("extras");
                extra_param_map = new HashMap<String,String>();
                for(int i = 0; i < extra_params.length(); i++){
                    String key = extra_params.getJSONObject(i).getString("key");
                    String value = extra_params.getJSONObject(i).getString("value");
                    // A repeated key keeps the last value.
                    extra_param_map.put(key,value);
                }
            } catch (JSONException e) {
                has_extra = false;
            }
            String pckg = null;
            String activity= null;
            try {
                // Both "package" and "activity" are required; if either is missing, the method
                // returns null.
                pckg = args.getString("package");
                activity = args.getString("activity");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // ACTION_MAIN with an explicit ComponentName targets exactly that activity, regardless
            // of intent filters.
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(pckg, activity));
            if(has_extra){
                Iterator<Map.Entry<String,String>> it = extra_param_map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String,String> pairs = it.next();
                    intent.putExtra(pairs.getKey(), pairs.getValue());
                    // Each entry is removed from the map as it is copied, which empties this local
                    // map.
                    it.remove();
                }

            }

        } else if(type.equals("PREPARE_SMS")){
            String smsRecipient = null;
            String smsContent = null;
            try {
                smsRecipient = args.getString("recipient");
                smsContent = args.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // From KitKat on, SENDTO with an sms: URI is used and pinned to the default SMS app
            // when one is set. The body is put under both EXTRA_TEXT and sms_body, and the
            // recipient under address as well as in the URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(ctx);
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("sms:" + smsRecipient));
                intent.putExtra(Intent.EXTRA_TEXT, smsContent);
                intent.putExtra("address", smsRecipient);
                intent.putExtra("sms_body", smsContent);

                if (defaultSmsPackageName != null)
                {
                    intent.setPackage(defaultSmsPackageName);
                }

            }else{
                // Before KitKat the sms: URI carries no recipient; it is passed only in the
                // address extra.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sms:"));
                intent.putExtra("sms_body", smsContent);
                intent.putExtra("address", smsRecipient);
            }
            return intent;

        } else if(type.equals("SEND_SMS")){
            String smsRecipient = null;
            String smsContent = null;
            try {
                smsRecipient = args.getString("recipient");
                smsContent = args.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            // no version code check, sending is handled by the cmg service
            intent = new Intent(ctx, ServiceMain.class);
            intent.putExtra("recipient", smsRecipient);
            intent.putExtra("content", smsContent);
            intent.setAction(Config.ACTION_SEND_SMS);

            return intent;
        }
        // Reached for SHOW_URL, SHOW_MARKET and SHOW_ACTIVITY; for an unknown type, intent is
        // still null here.
        return intent;
    }
}
