/*
 * Tests the launcher screen, its buttons, the alert screen, the home screen and the background
 * check's alarm under Robolectric, with no server. Each test builds its activity or service
 * through a Robolectric controller and acts on it. It then idles the main looper so that posted
 * work runs. Only after that does it read what the shadows recorded: started activities and
 * services, toasts, notifications and scheduled alarms. nextStarted pops recorded intents one at a
 * time, so calls to it must follow the order in which a screen started them. Notification id 2015
 * is the one the launcher screen clears and the alarm posts.
 */
package com.jalmefen.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import ng.jalmefen.truematch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 6, 7 and 9: the screens and the alarm, which need no server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * These fields are set per test instance, so each test reads the application that Robolectric
	 * prepared for that test.
	 */
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Starts the app as a launcher does: the manifest's launch intent for the package. */
	Activity launch() throws Exception {
		// The intent comes from the manifest's launcher entry; with no such entry it would be null
		// and the next line would throw.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Loading the class by name makes the test follow whatever activity the manifest declares;
		// asSubclass throws if that class is not an Activity.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the screen through create, start and resume, so any redirect it makes at
		// start-up has already been requested when this returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	Intent nextStarted(Activity activity) {
		// Idling first lets work queued on the main looper run, including any startActivity posted
		// there.
		shadowOf(Looper.getMainLooper()).idle();
		// Each call removes one recorded intent and gives null once none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherOpensLoginWithItsButtonsAndClearsTheNotification() throws Exception {
		// Posting id 2015 before launch is what lets the assertion below show that the launcher
		// screen cancels it.
		notifications.notify(2015, new Notification());
		Activity login = launch();
		assertTrue(login instanceof Login);
		assertEquals("Login", ((TextView) login.findViewById(R.id.login_buttonc)).getText().toString());
		assertEquals("Register", ((TextView) login.findViewById(R.id.reg_buttonc)).getText().toString());
		assertEquals("Forgot Password", ((TextView) login.findViewById(R.id.forgot_buttonc)).getText().toString());
		assertEquals("How it works", ((TextView) login.findViewById(R.id.forgot_buttonh)).getText().toString());
		assertNull(shadowOf(notifications).getNotification(2015));
		assertNull(nextStarted(login));
	}

	@Test
	public void storedSeccodeGoesHome() throws Exception {
		// commit writes synchronously, so the code is already stored when the launcher screen
		// starts; mode 0 is MODE_PRIVATE.
		app.getSharedPreferences("TrueMatch", 0).edit().putString("SECCODE", "7-k-abc").commit();
		Activity login = launch();
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginButtonsOpenTheirScreens() throws Exception {
		Activity login = launch();
		int[] buttons = { R.id.login_buttonc, R.id.reg_buttonc, R.id.forgot_buttonc };
		Class<?>[] screens = { Login2.class, Reg.class, Forgot.class };
		// nextStarted consumes each click's intent, so each pass sees only the screen its own
		// button opened; buttons and screens must stay in matching order.
		for (int i = 0; i < buttons.length; i++) {
			login.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(login).getComponent().getClassName());
		}
		login.findViewById(R.id.forgot_buttonh).performClick();
		Intent view = nextStarted(login);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.datingapp.example/howitworks", view.getDataString());
		assertEquals("Open link in your Browser...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alertShowsTheServersText() {
		Intent intent = new Intent(app, ALERTME.class).putExtra("webalert", "Account ready.");
		Activity alert = Robolectric.buildActivity(ALERTME.class, intent).setup().get();
		assertEquals("Server Response", alert.getTitle().toString());
		ViewGroup content = alert.findViewById(android.R.id.content);
		// The alert builds its layout in code: the content view's first child is a ScrollView that
		// holds the TextView.
		TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
		assertEquals("Account ready.\n", text.getText().toString());
		assertEquals(app.getResources().getColor(R.color.white_90_percent), text.getCurrentTextColor());
	}

	@Test
	public void homeStartsTheBackgroundCheck() {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(DaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void alarmFromTheBackgroundCheckPostsTheNotification() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline, yet the notification is still
		// expected below.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildService(DaService.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
		// Firing the alarm sends its pending intent, and idling lets the receiving code run and
		// post the notification.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification note = shadowOf(notifications).getNotification(2015);
		assertNotNull(note);
		assertEquals("True Match", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Login.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
