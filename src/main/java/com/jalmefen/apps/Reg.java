/*
 * Registers a new account by posting first name, last name, email, password and phone to a fixed
 * server URL and reporting the text reply. onCreate sends a user who already has a SECCODE in the
 * "TrueMatch" preferences straight to MainActivity. Otherwise a click runs submit, which checks
 * connectivity, shows a blocking progress dialog and starts HttpAsyncTask to call postForm off the
 * main thread. Every reply ends on the alert screen, and nothing here writes SECCODE.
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

public class Reg extends Activity {

	EditText merchantID, PhoneNumber, UnlockCode, UserName, editText1,
			editText2, editText3, mname, LastName, FirstName,
			EmailAddy, password, myPhone;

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
		setContentView(R.layout.reg);

		FirstName = findViewById(R.id.FirstName);
		LastName = findViewById(R.id.LastName);
		EmailAddy = findViewById(R.id.EmailAddy);
		password = findViewById(R.id.password);
		myPhone = findViewById(R.id.myPhone);
		submit_button = findViewById(R.id.submit_buttonc);
		contact_company_name = findViewById(R.id.contact_company_name);

		
		SharedPreferences prefs = Reg.this.getSharedPreferences(
				"TrueMatch", MODE_PRIVATE);

		// Only a stored value differing from this default counts as signed in; Login2 writes it
		// after a successful login.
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

		DURL = "https://app-server.example/map/registerx.php";

		// Offline, nothing is sent and no dialog appears, so the task and its reply handling never
		// run.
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

	// Posts the registration form to DURL; returns the response body.
	public String postForm(String url) {

		// The argument is not sent: the request always goes to DURL.
		String reply = url;

		try {

			URL ur = new URL(DURL);

			// Each field is trimmed and then encoded, so a phone of " +234 80" becomes
			// phone=%2B234+80.
			String dparam = "firstname="
					+ URLEncoder.encode(FirstName.getText().toString().trim(),
							"UTF-8")
					+ "&lastname="
					+ URLEncoder.encode(LastName.getText().toString().trim(),
							"UTF-8")
					+ "&email="
					+ URLEncoder.encode(EmailAddy.getText().toString().trim(),
							"UTF-8")
					+ "&password="
					+ URLEncoder.encode(password.getText().toString().trim(),
							"UTF-8")
					+ "&phone="
					+ URLEncoder.encode(myPhone.getText().toString().trim(),
							"UTF-8");

			HttpURLConnection httpCon = (HttpURLConnection) ur.openConnection();
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("POST");

			// URL-encoding leaves only ASCII characters, so the byte count equals the string
			// length and matches what the PrintWriter writes.
			httpCon.setFixedLengthStreamingMode(dparam.getBytes().length);

			httpCon.setRequestProperty("User-Agent", "9-truematch-zapp-o01");

			PrintWriter out = new PrintWriter(httpCon.getOutputStream());

			out.print(dparam);

			out.close();

			String body = "";

			Scanner inStream = new Scanner(httpCon.getInputStream());
			reply = body;

			// Lines are joined with no separator, so a reply split over several lines is matched
			// as one string.
			while (inStream.hasNextLine()) {

				body = body + inStream.nextLine();
				reply = body;

			}
			inStream.close();
			httpCon.disconnect();

		} catch (MalformedURLException e) {
			// Both failure kinds yield the same text, which onPostExecute never shows as-is.
			reply = "Unable to Connect. Check your internet Connection.";

		} catch (IOException e) {
			reply = "Unable to Connect. Check your internet Connection.";
		}

		return reply;

	}

	public void showProgress() {

		dialog = new ProgressDialog(this);
		dialog.setMessage("Setting up Account!\nPlease Wait...");
		dialog.setIndeterminate(false);
		// The user cannot dismiss the dialog, so it blocks further clicks until onPostExecute
		// closes it.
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

			// An empty or whitespace-only body lands here.
			if (result.trim().equals("")) {

				Intent i = new Intent(getApplicationContext(), ALERTME.class);
				Bundle b = new Bundle();
				b.putString("webalert", "Your internet connection is too slow.");
				i.putExtras(b);
				startActivity(i);

			} else if (result.trim().indexOf("P=") >= 1) {

				// indexOf >= 1 needs P= after at least one character; the first three characters
				// are then dropped, so "XP=Email taken" shows "Email taken".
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

			} else  {

				// Every other reply ends here, including the error text from postForm. There is no
				// "FAILED!" case.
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
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

}
