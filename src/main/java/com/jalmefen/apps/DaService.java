/*
 * Polls the server for pending notifications for the logged-in user. Each start first schedules a
 * repeating alarm aimed at MyBroadcast. When a network is up, it then reads the saved SECCODE,
 * takes the pin after its "-k-" marker and sends it as a GET query on a background task. The reply
 * code decides whether to stop quietly, show a toast, or post a status-bar notification that opens
 * Login. Every branch ends in stopSelf.
 */
package com.jalmefen.apps;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import ng.jalmefen.truematch.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DaService extends Service{
    /**
     * Login.cancelNotification uses the same id, so it clears the notification posted here.
     */
    private static final int NOTIFY_ME_ID=2015;
    String DURL = "";
	int i=20;
	
	int daRem;
	
	int daResult;
	AlarmManager alarmManager;
	
	
	
    public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The alarm is scheduled before the network check, so polling stays scheduled even when
		// STANLEY does nothing because the device is offline.
		GPLAY();
		
		STANLEY();
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}


	 @Override
	 public void onDestroy() {
		super.onDestroy();
	 }
	
	 public void GPLAY(){
		 
		////REPEAT INTENT
			
		 alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		 if (alarmManager != null) {
							
			Intent intent = new Intent(this, MyBroadcast.class);
			// The fixed request code plus FLAG_UPDATE_CURRENT yields the same PendingIntent on
			// every start. Setting an alarm with an equal PendingIntent replaces the earlier
			// alarm, so repeated starts do not stack alarms.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
		            getApplicationContext(), 237324409, intent,
		            PendingIntent.FLAG_UPDATE_CURRENT);

			// The first firing comes about fifteen minutes from now and repeats roughly every
			// fifteen minutes after that. ELAPSED_REALTIME does not wake a sleeping device; a due
			// alarm fires when the device next wakes.
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
		 }
	}
	
	public void STANLEY(){
	if(isConnected()){
		//ACQUIRE SAVED APIN
		 
		 SharedPreferences ss=getSharedPreferences("TrueMatch",MODE_PRIVATE);
		 String secCode=ss.getString("SECCODE","Not Available");		
		 String dapin = "";
		 // With no saved login, dapin stays "" and the request is still sent with an empty p
		 // parameter.
		 if(!secCode.equals("Not Available")){
			 
			  try{
					 // Example: for "abc-k-42", markerAt is 3, so the substring starts at 6 and
					 // gives "42", which is then URL-encoded. Without the marker, markerAt is -1
					 // and the text from index 2 onward is used. Any exception leaves dapin "".
					 int markerAt = secCode.indexOf("-k-");    
					 dapin=URLEncoder.encode(secCode.trim().substring(markerAt+3, (secCode.trim().length())), "UTF-8");
					 
			  }catch(Exception e){}
		}
			
		String checkUrl="https://datingapp.example/map/checklog.php";
		DURL=checkUrl+"?p="+dapin;
		// Only the base address is logged; the query holding the pin is not.
		Log.d("THIS IS THE SITE VISITED:-- " , checkUrl);
        
		new HttpAsyncTask().execute(DURL);
		
	}
	}
	
	public boolean isConnected(){
	    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        if (networkInfo != null && networkInfo.isConnected()) 
	            return true;
	        else 
	            return false;   
	  }
	 
	
	/**
	 * Blocking GET that returns the whole body as one string. The catch leaves result unchanged,
	 * so any exception returns the preset "error##" string. It must run off the main thread, which
	 * is why HttpAsyncTask calls it.
	 */
	public static String GET(String url){
	    InputStream inputStream=null;
	    String result = "error##Unable to Connect... Check your internet Connection.";

	    try{

	        HttpParams httpParameters = new BasicHttpParams();
	        // Set the timeout in milliseconds until a connection is established.
	        // The default value is zero, that means the timeout is not used. 
	        int timeoutConnection = 30000;
	        // Caps the wait for a pooled connection at 10 seconds. This is separate from the
	        // 30-second connect and read timeouts.
	        ConnManagerParams.setTimeout(httpParameters, 10000);
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 30000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        httpclient.getParams().setParameter("http.useragent",  "YOUR_APP_USER_AGENT");
	        HttpResponse httpResponse = httpclient.execute(new HttpGet(url));       

	        inputStream = httpResponse.getEntity().getContent(); 

	        if(inputStream != null)
	            result = convertInputStreamToString(inputStream);
	        else
	            result = "error##Cannot Connect... Check your internet Connection.";
	        // Shutting down releases the client's connections. It is skipped when an exception is
	        // thrown earlier in the block.
	        httpclient.getConnectionManager().shutdown();

	        }
	        catch(Exception e){}
	        return result;
	    }
	 
	   /**
	    * Lines are joined with no separator, so "a\nb" becomes "ab". This keeps line breaks out of
	    * the short codes compared in onPostExecute.
	    */
	   private static String convertInputStreamToString(InputStream inputStream) throws IOException{
	        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
	        String line = ""; 
	        String result = ""; 
	       
	            while((line = bufferedReader.readLine()) != null) 
	        	   result += line;
	            inputStream.close();
	        return result;
	   }
	
    public class HttpAsyncTask extends AsyncTask<String, Void, String> {
		@Override
        protected String doInBackground(String... urls) {
            // Runs on a worker thread and uses only the first URL passed to execute.
            return GET(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {
        	// "000" means nothing pending and "999" means toast only. Any other reply of exactly
        	// three characters posts the notification; the length check uses the untrimmed string.
        	// Everything else stops silently, including GET's error strings. Example: "123"
        	// notifies, while "error##Unable..." just stops.
        	if(result.trim().equals("000")){
        		//NO NOTIFICATION
        		stopSelf();
        	}else if(result.trim().equals("999")){
        		
        		//SEND TOAST
        		Toast.makeText(getBaseContext(), "True Match: You have a Notification!", Toast.LENGTH_LONG).show();
        		
        		stopSelf();
        	}else if(result.length() != 3){
        		
        		stopSelf();
        	}else{
        		
        		//SEND ONLY NOTIFICATION
        		
        		 NotificationManager mgr=(NotificationManager)getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        	        
        	       // The ticker text "True Match" appears when the notification is posted.
        	       Notification note=new Notification(R.drawable.ic_launcher, "True Match",System.currentTimeMillis());
        	        

        	       // Sound and vibration use the system defaults.
        	       note.defaults |= Notification.DEFAULT_SOUND;
        	       note.defaults |= Notification.DEFAULT_VIBRATE;
        	        // If this id is posted again while the notification is still shown, it updates
        	        // without sounding or vibrating again.
        	        note.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        	        
        	        Intent i=new Intent(getBaseContext(), Login.class);
        	        
        	        // Tapping opens Login, which cancels this notification and moves on to
        	        // MainActivity when a SECCODE is saved.
        	        PendingIntent pi=PendingIntent.getActivity(getBaseContext(), 0,
        	                            i, 0);
        	        note.setLatestEventInfo(getBaseContext(),  "True Match", "Meet your Match on True Match!",
        	                                   pi);
        	        mgr.notify(NOTIFY_ME_ID, note);
        	        
        		// The service stops after posting; the alarm set in GPLAY keeps the polling
        		// schedule.
        		stopSelf();
        	}
        }
    }
 
}
