/*
 * On any broadcast it receives, posts a "True Match" notification that opens Login when tapped.
 */
package com.jalmefen.apps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ng.jalmefen.truematch.R;

public class MyBroadcast extends BroadcastReceiver {
	/**
	 * A fixed ID, so each new broadcast replaces the existing notification instead of adding
	 * another.
	 */
	private static final int NOTIFY_ME_ID = 2015;
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	      .setSmallIcon(R.drawable.ic_launcher)
	      .setContentTitle("True Match")
	      .setContentText("Meet your Match on True Match!");
	    Intent notificationIntent = new Intent(context, Login.class);
	    // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, updating its extras if
	    // it already exists.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    builder.setContentIntent(contentIntent);
	    
	    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.notify(NOTIFY_ME_ID, builder.build());
	    
	}

}
