/*
 * Inflates activity_main, then requests DaService through an explicit intent on the application
 * context. Every creation of this screen, recreation included, requests the service again.
 */
package com.jalmefen.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ng.jalmefen.truematch.R;

/**
 * The signed-in home screen. It starts DaService, the background check for notifications.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		startService(new Intent(getApplicationContext(), DaService.class));
	}

}
