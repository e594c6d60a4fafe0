/*
 * Entry screen. It clears DaService's notification and skips to MainActivity when a SECCODE is
 * saved. Otherwise its buttons open Login2, Reg, Forgot, or a how-it-works page in the browser. It
 * also has a login request: submit POSTs email and password, and onPostExecute handles the reply.
 * A reply with "B=" stores the text after its first three characters as SECCODE and opens
 * MainActivity; a reply with "P=" shows the server text through ALERTME. SECCODE in the
 * "TrueMatch" preferences is the login state that Forgot and DaService also read.
 */
package com.jalmefen.apps;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import ng.jalmefen.truematch.R;

public class Login extends Activity {

	TextView login_button, how_button, reg_button;
	
	TextView forgot_button;
	
	EditText UserName, password, UnlockCode, PhoneNumber, editText1, editText2, editText3, mname, merchantID;
	TextView contact_company_name;
	ProgressDialog dialog;
	String DURL = "";
	String DaSetP = "";
	
	/**
	 * DaService posts its notification under this same id.
	 */
	private static final int NOTIFY_ME_ID=2015;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		
        // Get reference of widgets from XML layout
		login_button = findViewById(R.id.login_buttonc);
		reg_button = findViewById(R.id.reg_buttonc);
		forgot_button = findViewById(R.id.forgot_buttonc);
		how_button = findViewById(R.id.forgot_buttonh);
		contact_company_name = findViewById(R.id.contact_company_name);
		
		//CHECK FOR LOGIN BEFORE NOW
		 SharedPreferences ss=getSharedPreferences("TrueMatch",MODE_PRIVATE);
		 String secCode=ss.getString("SECCODE","Not Available");		
		
		 // Runs before the redirect, so any polling notification is cleared whenever this screen
		 // opens, including when the notification itself is tapped.
		 cancelNotification();
		 
		 if(!secCode.equals("Not Available")){
        	 ///SINCE ALREADY LOGGED IN, GO HOME!
			 Intent i = new Intent(getApplicationContext(), MainActivity.class);
	  	     startActivity(i);
	  	     // Finishing removes Login from the back stack, so back from MainActivity does not
	  	     // return here.
	  	     finish();
         }
		 
		 login_button.setOnClickListener( new View.OnClickListener( ) {
		     @Override
		     public void onClick( View v ) {
		    	 
		    	 // The login button only opens Login2; it does not call submit on this screen.
		    	 Intent i = new Intent(getApplicationContext(), Login2.class);
			     startActivity(i);
		    	 
		     }
		 } );
			
		 reg_button.setOnClickListener( new View.OnClickListener( ) {
		     @Override
		     public void onClick( View v ) {
		    	
		    	 Intent i = new Intent(getApplicationContext(), Reg.class);
		    	 startActivity(i);
		    	 
		     }
		 } );
		 
		 forgot_button.setOnClickListener( new View.OnClickListener( ) {
		     @Override
		     public void onClick( View v ) {
		    	 
		    	 Intent i = new Intent(getApplicationContext(), Forgot.class);
		    	 startActivity(i);
		    	 
		     }
		 } );
		 
		 how_button.setOnClickListener( new View.OnClickListener( ) {
		     @Override
		     public void onClick( View v ) {
		    	 
		    	 Toast.makeText(getBaseContext(), "Open link in your Browser...", Toast.LENGTH_SHORT).show();
		    	 String url = "http://www.datingapp.example/howitworks";
		         // Hands the page to whichever app handles http views. startActivity throws
		         // ActivityNotFoundException if no app can handle it.
		         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		         startActivity(intent);
		    	
		     }
		 } );
		 
	}
	
	public void cancelNotification(){
		NotificationManager mgr=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mgr.cancel(NOTIFY_ME_ID);
	
	}

	public void submit(){
		 DaSetP=getSharedPreferences("MyGCcard",MODE_PRIVATE).getString("MerchantName","Nothing");
		 DURL="http://datingapp.example/map/loginx.php";
		 
		 // The progress dialog is shown before the task starts, so onPostExecute can always
		 // dismiss it.
		 if(isConnected()){    
			 showProgress();
				 
				 new HttpAsyncTask().execute(DURL);
						
		 }else{
			Toast.makeText(getBaseContext(), "No Internet Available...", Toast.LENGTH_LONG).show();
		 }
	}
	
	 public boolean isConnected(){
		    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		        if (networkInfo != null && networkInfo.isConnected()) 
		            return true;
		        else 
		            return false;   
	 }
	 
	 /**
	  * Posts both fields URL-encoded, for example user "a b" and password "x&y" give
	  * "userEmail=a+b&Password=x%26y". If no line is read, result still holds the URL passed in;
	  * that matches none of the markers and ends in the generic message. I/O errors return a fixed
	  * message instead.
	  */
	 public String postForm(String result){
		 
		 //New Connection
		try {
			//Connection establish 
			URL url = new URL(DURL);
			String param = "userEmail="+URLEncoder.encode(UserName.getText().toString().trim(), "UTF-8")+ "&" + "Password="+URLEncoder.encode(password.getText().toString().trim(), "UTF-8");	
			 
			HttpURLConnection conn =(HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The body is ASCII after encoding, so its byte length equals the characters printed.
			conn.setFixedLengthStreamingMode(param.getBytes().length);
			conn.setRequestProperty("User-Agent", "YOUR_APP_USER_AGENT");
			
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(param);
			// Closing the writer sends the body before the reply is read.
			out.close();
		    
		    //Get Response	
			String response = "";
		    Scanner inStream = new Scanner(conn.getInputStream());
		    
    		 while(inStream.hasNextLine()){
    			 // Lines are concatenated without separators.
    			 response+=(inStream.nextLine());
    			 result = response; 
    		 }
		
		} catch (MalformedURLException e) {      
			
			result = "Unable to Connect. Check your internet Connection.";      
		
		} catch (IOException e) {   

			result = "Unable to Connect. Check your internet Connection.";   		
		
		}
		return result;	 
	 }

	 public void showProgress(){
		 dialog = new ProgressDialog(this);         
         dialog.setMessage("Verifying Login Details!\nPlease Wait...");         
         dialog.setIndeterminate(false); 
         dialog.setCancelable(false);
         dialog.show(); 
	 }
	 
	 public class HttpAsyncTask extends AsyncTask<String, Void, String> {
	        @Override
	        protected String doInBackground(String... urls) {
	        	
	    	    return postForm(urls[0]);
	        }
	        // onPostExecute displays the results of the AsyncTask.
	        
	        @Override 
	        protected void onPostExecute(final String result){  
	        				        	 
	        	// The dialog is dismissed first so it never stays over the next screen.
	        	dialog.dismiss();         
	        	String apin="";
	           
     		if(result.trim().equals("")){  
 			 Intent i = new Intent(getApplicationContext(), ALERTME.class);
 		     Bundle bundle = new Bundle();
 		     bundle.putString("webalert","Your internet connection is too slow.");
 		     i.putExtras(bundle);
 			 startActivity(i);
 		
	 		  }else if(result.trim().indexOf("B=") >= 1){    
	 			  
	 			  // Example: the reply "#B=abc123" becomes "abc123", which is stored as SECCODE.
	 			  try{
		 			  // Function to get only apin
		 			  apin=result.trim().substring(3, (result.trim().length()));     
	 			  }catch(Exception e){
	 				      finish();
	 			  }
	 			  
	 			 ///REMOVE PREVIOUS SET KEYS HERE THEN SAVE PIN HERE
			 	
			  	 SharedPreferences settings = getSharedPreferences("TrueMatch",MODE_PRIVATE);
			     SharedPreferences.Editor editor = settings.edit();
			     
			    // The old key is removed and committed, then the new value is put and committed.
			    // commit writes synchronously, here on the main thread.
			    editor.remove("SECCODE");
			  	editor.commit();
			  	    
			  	//Save the new security code
			  	 editor.putString("SECCODE", apin.trim());
	 			
			  	// Commit the edits!
			  	editor.commit();
	 			  
	 			  // MainActivity starts with the new SECCODE in place, and onCreate skips straight
	 			  // there on later launches.
	 			  Intent i = new Intent(getApplicationContext(), MainActivity.class);
		      	     startActivity(i);
		      	     finish();
		      	     // The toast still shows after finish because it is not tied to this window.
		      	     Toast.makeText(Login.this, "Login Successful...", Toast.LENGTH_LONG).show();
	 		 
	 		  }else if(result.trim().indexOf("P=") >= 1){    
		 			  
		 			  // "B=" is checked first, so a reply containing both markers counts as a
		 			  // success. This branch shows the server's text and a "Login Failed..."
		 			  // toast.
		 			  try{
			 			  // Function to get only apin
			 			  apin=result.trim().substring(3, (result.trim().length()));     
		 			  }catch(Exception e){
		 				      finish();
		 			  }
		 		     
			      	//ALERT USER
		 			  Intent i = new Intent(getApplicationContext(), ALERTME.class);
			 		     Bundle bundle = new Bundle();
			 		     bundle.putString("webalert",apin.trim());
			 		     i.putExtras(bundle);
			 			  startActivity(i);
			 			  
			 		      	     Toast.makeText(Login.this, "Login Failed...", Toast.LENGTH_LONG).show();
		 		 
		 		  }else if(result.trim().equals("FAILED!")){
		 			
		 			  // Only an exact "FAILED!" reply, after trimming, lands here.
		 			  Intent i = new Intent(getApplicationContext(), ALERTME.class);
		 		      Bundle bundle = new Bundle();
		 		      bundle.putString("webalert","Invalid login details.");
		 		      i.putExtras(bundle);
		 			  startActivity(i);
		 			 
		 		  }else{ 
		 			  
		 			 // Any other reply lands here, including postForm's connection-error message.
		 			 Intent i = new Intent(getApplicationContext(), ALERTME.class);
		 		     Bundle bundle = new Bundle();
		 		     bundle.putString("webalert","Unable to Connect. Try again later.");
		 		     i.putExtras(bundle);
		 			 startActivity(i);
		 		    
		 		  }  
	        }//End
	 }
	 
	 @Override    
     protected void onDestroy() {        
         super.onDestroy();  
     }
	 
}
