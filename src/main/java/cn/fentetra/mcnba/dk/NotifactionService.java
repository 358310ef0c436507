/*
 * Polls a server in a background loop and turns each non-empty reply into a status-bar
 * notification that opens BasketBall. onStartCommand starts the worker thread through startX. Each
 * pass posts the device id and a fixed platform value as a form, reads the whole reply body, shows
 * a notification, then sleeps five minutes. The volatile bRunning flag is shared by the thread,
 * onDestroy and the broadcast receiver registered in onCreate. Clearing it ends the loop only
 * after the current request or sleep finishes.
 */
package cn.fentetra.mcnba.dk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NotifactionService extends Service{
	private SharedPreferences.Editor editor;
	CommandReceiver cmdReceiver;
	/**
	 * Checked by the polling thread at the top of each pass; volatile so that a false written on
	 * the main thread is seen there.
	 */
	volatile boolean bRunning = false;
	Thread xThread;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	@Override
    public void onStart(Intent intent , int startId){
    	Log.v("Mcnba", "onStart");
    }
	  // JNI方法
    public native static boolean getMessageStates();
	
	 /**
	  * Runs on every start request; startX refuses to create a second thread while one is alive,
	  * so repeated starts leave the single poller running.
	  */
	 public int onStartCommand(Intent intent, int flags, int startId)
	    {
	    	startX();
	    	return super.onStartCommand(intent, flags, startId);
	    }
	public void  startX(){
		if(xThread != null && xThread.isAlive()){
			Log.v("Mcnba", "??????????????????baidu");
		}else
		{
			Log.v("Mcnba", "ServiceStart");
		
			Log.v("Mcnba", "ServiceStart1");
			bRunning = true;
	    	xThread = new Thread(){
	    		public void run() {
	    			
					
					while(bRunning){
						
						Log.v("Mcnba", "ServiceStart2");
						
						BufferedReader bufferedReader = null;
						String result = null;
						// A fresh client is made for each pass, and its connection manager is shut
						// down in the finally block so connections do not build up across passes.
						HttpClient httpClient = new DefaultHttpClient();
						
						try {
							HttpPost httpPost = new HttpPost();
							// The endpoint is read from the "server" preference on every pass, so
							// a changed value takes effect on the next poll; the literal is only
							// the default.
							httpPost.setURI(new URI(getSharedPreferences("Mcnba", MODE_PRIVATE).getString("server", "http://203.0.113.50/index.php/Public/getmsg")));
							
							TelephonyManager tm = (TelephonyManager)NotifactionService.this.getSystemService(TELEPHONY_SERVICE);
							
							List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("devicetoken", tm.getDeviceId()));
							nameValuePairs.add(new BasicNameValuePair("platform", "baidu"));
							httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							HttpResponse response = httpClient.execute(httpPost);
							
							bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
							StringBuffer strBuffer = new StringBuffer("");
							String line = "";
							// Lines are joined with no separator, so a reply of "a\nb" becomes
							// "ab".
							while ((line = bufferedReader.readLine()) != null) {
								strBuffer.append(line);
							}
							result = strBuffer.toString();
							Log.v("Mcnba", "ServiceStart6");
							Log.v("Mcnba", result+"ServiceStart7");

						} catch (Exception e) {
							e.printStackTrace();
							Log.v("Mcnba", String.valueOf(e.getMessage()));
						} finally {
							if (bufferedReader != null) {
								try {
									bufferedReader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							httpClient.getConnectionManager().shutdown();
						}
						// An empty body counts as no message.
						if(result!=null && result.compareTo("") != 0)
						{
							Log.v("Mcnba", "????????");
							NotificationManager notificationManager = (NotificationManager) 
									getSystemService(NOTIFICATION_SERVICE); 
							Notification notification = new Notification(R.drawable.icon, "????????", System.currentTimeMillis()); 
							notification.flags=Notification.FLAG_AUTO_CANCEL;
							Intent in = new Intent(NotifactionService.this,BasketBall.class);
							in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The request code and the notification id are the same fixed value,
							// and FLAG_UPDATE_CURRENT is set, so each new message replaces the
							// previous notification instead of stacking.
							PendingIntent contextIntent = PendingIntent.getActivity(NotifactionService.this, R.string.app_name,
									in, PendingIntent.FLAG_UPDATE_CURRENT);
						
							notification.setLatestEventInfo(NotifactionService.this, "????????", result, contextIntent);
							notification.defaults = Notification.DEFAULT_SOUND;
							notificationManager.notify(R.string.app_name, notification); 
						}
						 try {
							 // 300000 ms is five minutes between polls.
							 Thread.sleep(300000);
							 Log.v("Mcnba", "ServiceIsRuning:YES");
						 } catch (Exception e) {
							 
						 }
						 
					}
    		};
    	};
    	xThread.start();
    	Log.v("Mcnba", "Service????????");
		}
	}
	@Override
	public void onCreate(){
		cmdReceiver = new CommandReceiver();
		IntentFilter inf = new IntentFilter();
		inf.addAction("cn.fentetra.mcnba.dk.NotifactionService");
		registerReceiver(cmdReceiver,inf);
		Log.v("Mcnba", "????????");
		super.onCreate();
	}
	@Override
	public void onDestroy(){
		// Only stops further passes; the thread is not interrupted and may finish its current
		// request or sleep.
		bRunning = false;
		unregisterReceiver(cmdReceiver);
		Log.v("Mcnba", "????Service");
		super.onDestroy();
	};
	private class CommandReceiver extends  BroadcastReceiver{
        @Override
        public void onReceive(Context ctx, Intent intent) {
                int cmd = intent.getIntExtra("cmd", -1);
                
                Log.v("Mcnba", "????????");
                // Only this exact extra value stops the service; a broadcast without the extra
                // yields -1 and is ignored.
                if (cmd == 1233456) {
                	
            		bRunning = false;
                        NotifactionService.this.stopSelf();
                }
        }
}
}
