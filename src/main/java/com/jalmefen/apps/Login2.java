/*
 * Logs a user in by posting the trimmed user name and password to a fixed server URL and acting on
 * the text reply. onCreate jumps to MainActivity when the "TrueMatch" preferences hold a SECCODE.
 * Otherwise a click calls submit, which checks connectivity, shows a blocking progress dialog and
 * starts HttpAsyncTask. The task runs postForm off the main thread, then dismisses the dialog and
 * picks a screen from the reply, saving a success code as SECCODE.
 */
package com.jalmefen.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

public class Login2 extends Activity {

	EditText merchantID, PhoneNumber, UnlockCode, UserName, editText1,
			editText2, editText3, mname, password;

	TextView submit_button, contact_company_name;

	/**
	 * Set by submit right before the task starts, which is how postForm learns the endpoint.
	 */
	String DURL = "";

	String DaSetP = "";

	ProgressDialog dialog;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login2);

		UserName = findViewById(R.id.UserName);
		password = findViewById(R.id.password);
		submit_button = findViewById(R.id.submit_buttonc);
		contact_company_name = findViewById(R.id.contact_company_name);

		
		SharedPreferences prefs = Login2.this.getSharedPreferences(
				"TrueMatch", MODE_PRIVATE);

		// The default doubles as the "not logged in" marker, so only a stored value other than
		// that string counts as a session.
		String secCode = prefs.getString("SECCODE", "Not Available");
		
		if (!secCode.equals("Not Available")) {
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(i);
			finish();
		}
		
		
		submit_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}

		});

	}

	public void submit() {

		DURL = "https://app-server.example/map/loginx.php";

		if (isConnected()) {

			showProgress();

			new HttpAsyncTask().execute(DURL);

		} else {
			Toast.makeText(getBaseContext(), "No Internet Available...",
					Toast.LENGTH_LONG).show();
		}

	}

	public boolean isConnected() {

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;

	}

	// Posts the login form to DURL; returns the response body.
	public String postForm(String url) {

		// The argument is not sent: the request always goes to DURL.
		String reply = url;

		try {

			URL ur = new URL(DURL);

			// Each field is trimmed and then encoded, so user "a b" with password "x&y" gives
			// userEmail=a+b&Password=x%26y.
			String dparam = "userEmail="
					+ URLEncoder.encode(UserName.getText().toString().trim(),
							"UTF-8") + "&Password="
					+ URLEncoder.encode(password.getText().toString().trim(),"UTF-8");

			HttpURLConnection httpCon = (HttpURLConnection) ur.openConnection();
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("POST");

			// URL-encoding leaves only ASCII characters, so the byte count equals the string
			// length and matches what the PrintWriter writes.
			httpCon.setFixedLengthStreamingMode(dparam.getBytes().length);

			httpCon.setRequestProperty("User-Agent",
					"9-truematch-zapp-o01");

			PrintWriter out = new PrintWriter(httpCon.getOutputStream());

			out.print(dparam);

			out.close();

			String body = "";

			Scanner inStream = new Scanner(httpCon.getInputStream());
			reply = body;

			// Lines are joined with no separator, so a two-line reply "OK" and "B=x" arrives as
			// "OKB=x".
			while (inStream.hasNextLine()) {

				body = body + inStream.nextLine();
				reply = body;

			}
			inStream.close();
			httpCon.disconnect();

		} catch (MalformedURLException e) {
			reply = "Unable to Connect. Check your internet Connection.";

		} catch (IOException e) {
			// Connection and read failures become this fixed text, which holds none of the reply
			// markers and so lands in the last branch of onPostExecute.
			reply = "Unable to Connect. Check your internet Connection.";
		}

		return reply;

	}

	public void showProgress() {

		dialog = new ProgressDialog(this);
		dialog.setMessage("Verifying Login Details!\nPlease Wait...");
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.show();

	}

	/**
	 * Inner class so it can use the activity's fields and postForm; doInBackground runs on a
	 * worker thread, onPostExecute on the main thread.
	 */
	public class HttpAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {

			return postForm(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss();

			String apin = "";

			// An empty or whitespace-only body reaches this branch.
			if (result.trim().equals("")) {

				Intent i = new Intent(getApplicationContext(), ALERTME.class);
				Bundle b = new Bundle();
				b.putString("webalert", "Your internet connection is too slow.");
				i.putExtras(b);
				startActivity(i);

			} else if (result.trim().indexOf("B=") >= 1) {

				// B= is tested before P=, so a reply holding both counts as a success; indexOf >=
				// 1 requires the marker not to be at the very start.
				try {
					// The first three characters are dropped whatever the marker's position: for
					// "XB=abc12" indexOf is 1 and apin becomes "abc12".
					apin = result.trim().substring(3, result.trim().length());
				} catch (Exception e) {
					finish();
				}

				SharedPreferences settings = getSharedPreferences(
						"TrueMatch", MODE_PRIVATE);

				SharedPreferences.Editor editor = settings.edit();

				// The first commit clears the key and the second stores the trimmed code, which
				// onCreate here and in Reg reads on later launches.
				editor.remove("SECCODE");
				editor.commit();

				editor.putString("SECCODE",apin.trim());
				editor.commit();
				
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				finish();
				
				Toast.makeText(Login2.this, "Login Successful...", Toast.LENGTH_LONG)
						.show();
			

			} else if (result.trim().indexOf("P=") >= 1) {

				// Reached only when no B= is present; for "XP=Bad password" apin is "Bad
				// password", which is shown on the alert screen.
				try {
					apin = result.trim().substring(3, result.trim().length());
				} catch (Exception e) {
					finish();
				}

				Intent i = new Intent(getApplicationContext(), ALERTME.class);
				Bundle b = new Bundle();
				b.putString("webalert", "" + apin.trim());
				i.putExtras(b);
				startActivity(i);
				
				Toast.makeText(Login2.this, "Login Failed...", Toast.LENGTH_LONG).show();
				
			} else if (result.trim().equals("FAILED!")) {

				Intent i = new Intent(getApplicationContext(), ALERTME.class);
				Bundle b = new Bundle();
				b.putString("webalert", "Invalid login details.");
				i.putExtras(b);
				startActivity(i);
				
			} else {

				Intent i = new Intent(getApplicationContext(), ALERTME.class);
				Bundle b = new Bundle();
				b.putString("webalert", "Unable to Connect. Try again later.");
				i.putExtras(b);
				startActivity(i);
			}

		}

	}

	@Override
	protected void onDestroy() {
		// A request still running is answered after the screen is gone: its dialog goes with the
		// window now, and the later dismiss does nothing.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

}
