package com.belmenix.cmg;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.belmenix.cmg.analytics.ActivityFetch;
import com.belmenix.cmg.analytics.ActivityNotification;
import com.belmenix.cmg.analytics.Analytics;
import com.belmenix.cmg.analytics.BroadcastReceiverAnalytics;
import com.belmenix.cmg.common.CmgConfigData;
import com.belmenix.cmg.common.Config;
import com.belmenix.cmg.common.GcmActionProvider;
import com.belmenix.cmg.common.Logz;
import com.belmenix.cmg.common.PrefsAgent;
import com.belmenix.crypto.Base64Coder;
import com.belmenix.crypto.Cryptographer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
	public class ThreadMessageDownloader extends Thread {
		
	    private Context context;
	 
	    private String mMessageUrl;
	 
	    private String mMsgId;
	    
	    private NotificationManager mNotificationManager;
	    
	    NotificationCompat.Builder builder;
	    
	    Intent intent = null;
	    PendingIntent contentIntent = null;

	    private static final String TAG = "ThreadMessageDownloader";
	    
	    
	    private enum NotificationType { 
	    	BIG_1, BIG_2, SMALL
	    }
	    
	    private NotificationType mNotifType = NotificationType.SMALL;
	    private String mBigPictureUrl;
	    private String mSmallPictureUrl;
	    private String mStatusPicResName;
	    
	    private String mButtonShare;
	    private String mButtonConfPackage;
	    private String mButtonConfActivity;
	    
	    ToastCallback callback;
    
	    public ThreadMessageDownloader(Context ctx, String url, String msg_id) {
			context = ctx;
			mMsgId = msg_id;
			mMessageUrl = url;
		}
	    
	    
		@Override 
		@SuppressLint("NewApi")
		public void run() {
			super.run();

			Looper.prepare();
			try 
			{
				JSONObject json = null;
				// DOWNLOAD JSON
				Analytics.AnalyticsData data = new Analytics.AnalyticsData(context);
				Analytics.getInst(context).reportAppStart();
				Analytics.getInst(context).reportScreenHit(new ActivityFetch(), data);					

				json = downloadJson(mMessageUrl, false);					
				if (json == null) {
					Analytics.getInst(context).sendFetchEvent(context, false);
					return;
				}
				
				Log.d(TAG, json.toString());

				try {
					JSONObject jNotification;
					
					// DELETE OLD WEBSITES (html files generated for a certain campaign)
					deleteObsoleteWebsites();

					// CHECK WHETHER NOP
					String actionType = json.getString("action_type");
					if(actionType.toLowerCase().contains(Config.NOP_PARAM)){
						CMG.notifyClientStatusChanged(CMG.CMG_STATUS.NOP_DETECTED, "NOP parameter found - aborting action building.");
						// Naive show/hide implementation
						String action = null;
						String actionData = null;
						try{
							action = json.getString("action"); 
						} catch (JSONException e){
							// This is not showHide
						}
						try{
							actionData = json.getString("actionData"); 
						} catch (JSONException e){
							// This is not showHide
						}
						processShowHideApplication(action,actionData);
						Analytics.getInst(context).sendFetchEvent(context, true);
						return;
					}
					

					// RETRIEVING BASIC JSON INFORMATION

					// ANALYTICS DATA		
					data.campaignId = json.getString("campaignID");
					data.dispatchId = json.getString("dispatchID");

					// NOTIFICATION DATA: Title, Text, SmallIcon, LargeIcon, Big/Small
					String notificationTitle;
					String notificationText;
					jNotification = (JSONObject) json.get("notification");
					
			        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			        
			        // SET ICONS
			        int notifSmall = PrefsAgent.getNotificationSmallResource(context);
			        int notifLarge = PrefsAgent.getNotificationLargeResource(context);
			        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), notifLarge);
					notificationTitle = (String) jNotification.get("title");
					notificationText = (String) jNotification.get("text");
					
			        // CREATE BUILDER
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
					mBuilder.setSmallIcon(notifSmall)
					    .setLargeIcon(largeIcon)
					    .setContentTitle(notificationTitle)
					    .setContentText(notificationText);
					mBuilder.setAutoCancel(true);
		        			
					// BIG1 OR BIG2 ?
					String type;
					try{
						type = (String)json.get("type");
						if("big1".equals(type)){
							mNotifType = NotificationType.BIG_1;
						}else if("big2".equals(type)){
							mNotifType = NotificationType.BIG_2;
						}else if("small1".equals(type)){
							mNotifType = NotificationType.SMALL;
						}
					}catch(JSONException e){
					}					
					try{
						mBigPictureUrl = json.getString("bigPicUrl");
					}catch(JSONException e){
					}
					try{
						mSmallPictureUrl = json.getString("smallPicUrl");
					}catch(JSONException e){
					}
					
					
					try{
						mStatusPicResName = json.getString("statusPicId");
					}catch(JSONException e){
					}
					
					// buttonShare i buttonSettings można ustawić na null żeby ich nie było
					try{ mButtonShare = (String)json.get("buttonShare"); }catch(JSONException | ClassCastException e){}
					try{ mButtonConfPackage = (String)json.get("buttonSettingsPackage");	}catch(JSONException | ClassCastException e){}
					try{ mButtonConfActivity = (String)json.get("buttonSettingsActivity"); }catch(JSONException | ClassCastException e){}
				
					
				
					// BUILD PROPERTY INTENT
					try
					{
						JSONObject jDialog = (JSONObject)json.get("dialog");
						intent = new Intent(context, ActivityDialog.class);
						intent.putExtra("analytics_data", data);
						// ADDING DIALOG
						try 
						{
							
							String dialogUrl = jDialog.getString("link");
							Logz.d(TAG, dialogUrl );

							
							// BUILD THE DIALOG CONTENT
							// complex dialog from url - download the page, check it for external resources, pass it via intent
							String websiteFilename = System.currentTimeMillis() +  "_dialog.html";
							// Create an instance of HttpClient.
							HttpClient httpclient = new DefaultHttpClient();
							// Create a method instance.
							HttpGet httpget = new HttpGet(dialogUrl);
							try {
							    HttpResponse response = httpclient.execute(httpget);
							    HttpEntity entity = response.getEntity();
							    if (entity != null) {
							    	// saving html file
							    	try
						            {
						                FileOutputStream theHtmlFile = context.openFileOutput(websiteFilename, Context.MODE_PRIVATE);
						                entity.writeTo(theHtmlFile);
						                theHtmlFile.close();
							    
						            	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								    }
						            catch (Exception e) {
						        	    e.printStackTrace();
						            }
							    	finally
							    	{
					                    FileInputStream fis = context.openFileInput(websiteFilename);
					             		StringBuffer fileContent = new StringBuffer("");
										byte[] buffer = new byte[1024];
										
										int len;
										while ((len = fis.read(buffer)) != -1) {
										    fileContent.append(new String(buffer, 0, len));
										}
										fis.close();
							            // determine if simple dialog has external resources
					             		if(hasExternalResources(fileContent)){
								            // handling log
								        	CMG.notifyClientStatusChanged( CMG.CMG_STATUS.ERROR_EXTERNAL_RESOURCES_IN_HTML, "Setting simple dialog");
				                    		context.deleteFile(websiteFilename);
										}else{
											intent.putExtra("filename", websiteFilename);
										}
							    	}
							    }
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							intent.putExtra("dialogUrl", dialogUrl );
							
						}
						catch(JSONException e)
						{
							Logz.d(TAG, "No dialog url in JSON file- setting simple dialog" );
						}
			            
			            intent.putExtra("action_type", actionType);
			            intent.setAction(System.currentTimeMillis()+"");
			            intent.putExtra("json", json.toString());	            
						
					}
					catch (JSONException e)
					{
						// PROCESS LIST OF OLD ACTIONS
						intent = GcmActionProvider.getActionIntent(json, context, actionType);
					}
	
					
					// SET CONTENT INTENT
					if(intent != null && intent.getAction() != null && intent.getAction().equals(Config.ACTION_SEND_SMS)){
						contentIntent = buildPendingIntentForBroadcast(context, "service", intent, data);
					}else{
						if(intent != null && isIntentCallable(intent)){
							contentIntent = buildPendingIntentForBroadcast(context, "activity", intent, data);
						}else{
							
							callback.toastStatus(500, "Internal error- activity not found.");
							Analytics.getInst(context).sendFetchEvent(context, false);
							return;
						}
						
					}
					mBuilder.setContentIntent(contentIntent);
					mBuilder.setDeleteIntent(buildPendingIntentForBroadcast(context, "delete", intent, data));
									    
					boolean isBuild = false;
					Notification notification = null;
					
					Bitmap srcBmp = downloadImageFromURL(mSmallPictureUrl);
					if(srcBmp != null)
					{
						Bitmap dstBmp;
						if (srcBmp.getWidth() >= srcBmp.getHeight())
						{
							dstBmp = Bitmap.createBitmap(srcBmp, srcBmp.getWidth()/2 - srcBmp.getHeight()/2, 0, srcBmp.getHeight(), srcBmp.getHeight());
						}
						else
						{
							dstBmp = Bitmap.createBitmap(srcBmp, 0, srcBmp.getHeight()/2 - srcBmp.getWidth()/2, srcBmp.getWidth(), srcBmp.getWidth());
						}
						if (dstBmp == null) 
						{
							dstBmp = srcBmp;
						}
						else if (dstBmp != srcBmp)
						{
							srcBmp.recycle();
						}
						int iconWidth = (int)context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
						int iconHeight = (int)context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
						Bitmap scaled = Bitmap.createScaledBitmap(dstBmp, iconWidth, iconHeight, true);
						if(scaled == null)
						{
							scaled = dstBmp;
						}
						else if (scaled != dstBmp)
						{
							dstBmp.recycle();
						}
						mBuilder.setLargeIcon(scaled);
					}

					if (mStatusPicResName != null){
						 int resid = context.getResources().getIdentifier(mStatusPicResName.trim(), "drawable", context.getPackageName() );
						 if (resid > 0){
							 mBuilder.setSmallIcon(resid);
						 }else{
							 Log.e(TAG, "Small(status) icon res id not found" );
						 }
					}
					
					
					if ((mNotifType == NotificationType.BIG_1 || mNotifType == NotificationType.BIG_2) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						Bitmap bigImageDownloaded = downloadImageFromURL(mBigPictureUrl);
						
						Bitmap bigImage = null;
						
						if(bigImageDownloaded != null)
						{
							bigImage = rescaleToFitScreen(context, bigImageDownloaded);
							if(bigImage == null)
							{
								bigImage = bigImageDownloaded;
							}
							else if (bigImage != bigImageDownloaded)
							{
								bigImageDownloaded.recycle();
							}
						}
						
						if (bigImage != null)
						{
							PendingIntent piShare = null;
							PendingIntent piConf = null;
							
							if (mButtonShare != null)
							{
								try
								{
									Intent btnIntent = new Intent(Intent.ACTION_SEND, Uri.parse(mButtonShare));
									btnIntent.setType("text/plain");
									btnIntent.putExtra(Intent.EXTRA_TEXT, mButtonShare);
									btnIntent.putExtra(Intent.EXTRA_SUBJECT, notificationTitle);
									piShare = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), 
											Intent.createChooser(btnIntent, "Udost\u0119pnij link"), 0);
								}catch(Exception e){
									Log.e(TAG, "Cannot find activity for that share intent");
									e.printStackTrace();
								}
							}
							if (mButtonConfPackage != null && mButtonConfActivity != null){
								try
								{
									Intent btnIntent = new Intent();
									btnIntent.setClassName(mButtonConfPackage, mButtonConfActivity);
									if (isIntentCallable(btnIntent)){
										piConf = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), 
												btnIntent,  PendingIntent.FLAG_CANCEL_CURRENT);
									}
								}catch(Exception e){
									Log.e(TAG, "Cannot find configuration activity");
									e.printStackTrace();
								}
							}
							
														
						    if(mNotifType == NotificationType.BIG_2){											    	
								mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage).setBigContentTitle(notificationTitle).setSummaryText(notificationText));
							    									    	
								if (piShare != null)
									mBuilder.addAction(android.R.drawable.ic_menu_share,context.getString(R.string.share), piShare );
								
								if(piConf != null)
									mBuilder.addAction(android.R.drawable.ic_menu_preferences, context.getString(R.string.settings), piConf);									    	
						    }
						    else if (mNotifType == NotificationType.BIG_1)
						    {									    	
						    	notification = mBuilder.build();
								isBuild = true;
								RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notification_big);
								bigView.setImageViewBitmap(R.id.bigpic, bigImage);
								bigView.setTextViewText(R.id.bigTitle, notificationTitle);
								bigView.setTextViewText(R.id.bigContent, notificationText);
								
								if (piShare != null){
									bigView.setOnClickPendingIntent(R.id.btn_share, piShare);						    	
									bigView.setViewVisibility(R.id.btn_share, View.VISIBLE);
								}
								
								if (piConf != null){
									bigView.setOnClickPendingIntent(R.id.btn_settings, piConf);
									bigView.setViewVisibility(R.id.btn_settings, View.VISIBLE);	
								}
								
						    	notification.bigContentView = bigView;
						    }
						}
					}
					
					if(isBuild == false){
						notification = mBuilder.build();
					}
					
					// DISPLAY NOTIFICATION
					{
						if(PrefsAgent.getNotificationEnabled(context))
							mNotificationManager.notify((int) System.currentTimeMillis(), notification);
						
						Analytics.getInst(context).reportScreenHit(new ActivityNotification(), data);						    
						Analytics.getInst(context).sendFetchEvent(context, true);
						CMG.notifyClientStatusChanged(CMG.CMG_STATUS.NOTIFICATION_BUILT, "Notification has been built succesfully.");
					}
					
				}
				catch (JSONException e) {
					e.printStackTrace();
					Analytics.getInst(context).sendFetchEvent(context, false);
					CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_PARSING_JSON,"");
				}
				
			}
			finally{
				context = null;
			}
			
		}
	
	@SuppressLint("NewApi")
	private Bitmap rescaleToFitScreen(Context context, Bitmap src)
	{
		Bitmap bitmap = null;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && src != null)
		{
			WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
	    	Point displaySize = new Point();
			winManager.getDefaultDisplay().getSize(displaySize);
			float originalRatio = (float)src.getWidth() /(float) src.getHeight();
			
			bitmap =  Bitmap.createScaledBitmap(src, displaySize.x, (int)(displaySize.x / originalRatio), true);
		}
		return bitmap;
	}
	
	private Bitmap downloadImageFromURL(String adress)
	{
		URL url;
	    Bitmap bitmap = null;
		try 
		{
			url = new URL(adress);
			bitmap =  BitmapFactory.decodeStream(url.openConnection().getInputStream());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	
	private Boolean hasExternalResources(StringBuffer fileContent){
		Pattern pattern = Pattern.compile("src\\s*=\\s*\"(.*?)\"");
		Matcher matcher = pattern.matcher(fileContent.toString());
		
		while (matcher.find()) 
		{
	        // check if the external resource is data:image
			if (!matcher.group().replaceAll("\\s", "").toLowerCase().startsWith("data:image", 5)) 
			{
				return true;
			}
		}
		return false;
	}
	
	private JSONObject downloadJson(String url, boolean shouldReconnect)
	{
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		String imsi = mTelephonyMgr.getSubscriberId();
		if (imsi == null) imsi = "0";
		String dataValue = "";
		
		CmgConfigData ccd = PrefsAgent.getCmgConfigData(context);
		
		dataValue = dataValue + Config.APP_ID_PARAM + ccd.appId + ";" + Config.MESSAGE_ID_PARAM + mMsgId +Cryptographer.generateRandomCharacters(4);
		if(ccd.msisdn != null){
			dataValue = Config.MSISDN_PARAMETER + ccd.msisdn + ";" + dataValue;
		}else if (imsi != null){
			dataValue = Config.IMSI_PARAMETER + imsi + ";" + dataValue;
		}

		Logz.d(TAG, "data: " + dataValue );
		
    	Cryptographer encryptor = new Cryptographer();
    	encryptor.loadRsaPublicKey(context);

    	if(encryptor.isCertificateLoaded() == false)
    	{
    		CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_CERTIFICATE, "Certificate loading error- aborting registration");
    		return null;
    	}
    	
    	encryptor.generateAesKey(context);
    	
    	String encryptedAesKey = encryptor.getRsaEncryptedAesKey();    	    	
	    String encryptedDataValue = encryptor.encryptAes(dataValue);
	    
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		Logz.d(TAG, "fetch url: " + url);
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("data", encryptedDataValue));
		postParameters.add(new BasicNameValuePair("key", encryptedAesKey));

		try 
		{
			httpPost.setEntity(new UrlEncodedFormEntity(
					postParameters));

			HttpResponse response = httpclient.execute(httpPost);

			StatusLine status = response.getStatusLine();
			final int code = status.getStatusCode();

			callback.toastStatus(code,Config.ACTION_DOWNLOAD_MESSAGE);
			if (code != 200 )
			{
				return null;
			}

			// reading signature
			Header[] headers = response.getAllHeaders();
			String signatureEncoded = null;
		    for (Header header : headers) {		        
		        if (header.getName().contains("json-signature")) {
		        	Logz.d(TAG, "header 'json-signature' found ");		        	
		        	signatureEncoded = header.getValue();
		        	
		        	Logz.d(TAG, "header-signature rsa :" + signatureEncoded);
		        }
		    }
		    if(signatureEncoded == null){
				return null;
			}
        	
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
		        byte[] jsonBytes = readBytes(instream);
		        
		        Logz.d(TAG, Base64Coder.encode(jsonBytes).toString() );
		        
		        String stringResponse = new String(jsonBytes,"UTF-8");
		        instream.close();        			  
		        // get hash of json response (without trailing \n)
		        
		        if(jsonBytes[jsonBytes.length-1] == '\n')
		        {
		        	// remove the \n
		        	byte[] splitJsonBytes = new byte[jsonBytes.length-1];
		        	System.arraycopy(jsonBytes, 0, splitJsonBytes, 0, jsonBytes.length-1 );
		        	jsonBytes = splitJsonBytes;
		        }
		        
				String signatureJson = encryptor.hashUsingSha1(jsonBytes);
				
				
				Logz.d(TAG, "header-signature :" + signatureEncoded);
				Logz.d(TAG, "json-signature   :" + signatureJson);
				
				
				Signature sig =  Signature.getInstance("SHA1WithRSA");
				sig.initVerify(encryptor.mRsaPublicKey);
				sig.update(jsonBytes);
				
				if(verifyCertificate(encryptor, jsonBytes, signatureEncoded)) 
				{
					Logz.d(TAG, "signature matches the hashed json ");
					
					return parseJson(stringResponse);					
				}
				else
				{
					// Certificate didn't match json - trying downloading the new certificate
					encryptor.deleteCertificate(context);
					encryptor.downloadCertificate(context);
					
					if(verifyCertificate(encryptor, jsonBytes, signatureEncoded)) 
					{
						Logz.d(TAG, "New certificate matches the hashed json ");
						return parseJson(stringResponse);
					}
					else
					{
						
						ThreadErrorReporter.reportError("BAD_SIGNATURE: JSON signature doesn't match certificate", context);
						CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_CERTIFICATE, "Signatures doesn't match despite downloading new certificate");
					}
				}
				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_FETCH_URL_NOT_RESPONDING, "Couldn't download json.");
		} catch (IOException e) {
			e.printStackTrace();
			CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_FETCH_URL_NOT_RESPONDING, "Couldn't download json.");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	private JSONObject parseJson(String jsonString)
	{
		JSONObject json = null;
		try {
			json = new JSONObject(jsonString);
		} catch (JSONException e) {
			CMG.notifyClientStatusChanged(CMG.CMG_STATUS.ERROR_PARSING_JSON, "Couldn't parse json file.");
			e.printStackTrace();
		}
		return json;
	}
	
	private boolean verifyCertificate(Cryptographer crypto, byte[] jsonBytes, String signature)
	{
		boolean match = false;
		try {
			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initVerify(crypto.mRsaPublicKey);
			sig.update(jsonBytes);
			
			match = sig.verify(Base64Coder.decode(signature));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		return match;
	}

	
	public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }
	
	private boolean isIntentCallable(Intent intent) {
	    return context.getPackageManager().resolveActivity(intent,
	            PackageManager.MATCH_DEFAULT_ONLY) != null;
	}
	
	private void deleteObsoleteWebsites(){
		File dirFiles = context.getFilesDir();
		for(String strFile: dirFiles.list())
		{
		    if(strFile.endsWith("_dialog.html"))
		    {
	        	String timeString = (String) strFile.subSequence(0, strFile.indexOf("_dialog.html"));	        	
	        	Long websiteTimeCreated = Long.valueOf(timeString);
	        	
	        	// if 48 hours passed, delete the dialog
	        	if(websiteTimeCreated < (System.currentTimeMillis() - Config.CLEAR_CACHE_DEFAULT_TIME))
	        	{
	        		context.deleteFile(strFile);
	        	}
		    	
		    }
		}
	}
	
	private PendingIntent buildPendingIntentForBroadcast(Context ctx, String action, Intent extraIntent, Analytics.AnalyticsData data){
		Intent intent = new Intent(ctx, BroadcastReceiverAnalytics.class);
		intent.setAction(action);
		if (extraIntent != null)
			intent.putExtra("intent", extraIntent);
		if (data != null)
			intent.putExtra("analytics_data", data);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), 
				 intent , 0x0);	
		return pendingIntent;
	}
	
	private void processShowHideApplication(String action, String actionData){
		
		if(action == null){
			
		}else if (actionData == null){
			Log.w(TAG, "actionData but is null, action is not!! Ignoring.");
		}else{
			
			String actionCls = null;
			
			try {
				PackageManager pm = context.getPackageManager(); 
				// actionData may be "package, class" - split it into package and class name
				if (actionData.contains(",")){
					String[] splitted = actionData.split(",\\s*");
					if (splitted.length==2){
						actionData = splitted[0];
						actionCls = splitted[1];
						Log.d(TAG, "Splitted: " + actionData + " : " + actionCls);
					}
				}
				Intent intent = pm.getLaunchIntentForPackage(actionData);
	
				ComponentName cname = null;
				if (intent!=null){
					cname = intent.getComponent();
				}else{
					Log.w(TAG, "Cannot find launch package for pkg: "+actionData +". Trying grabbing params from actionData");
					cname = new ComponentName(actionData, actionCls);
				}
				
				if (action.equals("hideApplication")) {
					pm.setComponentEnabledSetting(cname, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
					Log.d(TAG, "Received and executed hideApplication for pkg: " + actionData);
				} else if (action.equals("showApplication")) {
					pm.setComponentEnabledSetting(cname, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
					Log.d(TAG, "Received and executed showApplication for pkg: " + actionData);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Some exception occured!", e);
			}
		}
	}
}
