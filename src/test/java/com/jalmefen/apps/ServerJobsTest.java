package com.jalmefen.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import ng.jalmefen.truematch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** Jobs 3, 4, 5 and 8 against the server's stand-in (stubs/), which stubs/hosts puts on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * Field ids are listed in the order submit fills them from its values, so callers pass values
	 * in this same order.
	 */
	static final int[] REG_FIELDS = { R.id.FirstName, R.id.LastName, R.id.EmailAddy, R.id.password, R.id.myPhone };
	static final int[] LOGIN_FIELDS = { R.id.UserName, R.id.password };
	static final int[] FORGOT_FIELDS = { R.id.UserName };

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// start returns at once when the listeners are already up, so later tests in the same JVM
		// reuse them and their accounts.
		AppServer.start();
		// Each AsyncTask's request runs as it is started; its onPostExecute when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Fills a screen's form, submits it and returns the screen. */
	Activity submit(Class<? extends Activity> screen, int[] fields, String... values) {
		// values must have at least as many entries as fields, or the loop throws; an empty fields
		// array needs no values.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		for (int i = 0; i < fields.length; i++)
			((EditText) activity.findViewById(fields[i])).setText(values[i]);
		activity.findViewById(R.id.submit_buttonc).performClick();
		// Idling delivers onPostExecute, which opens either the alert or the home screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The text of the ALERTME that the screen opened. */
	String alert(Activity activity) {
		// This consumes the started intent, so each alert needs its own submit.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ALERTME.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("webalert");
	}

	@Test
	public void registerShowsTheServersMessageAndRefusesAKnownEmail() {
		String[] form = { "Ada", "Obi", "ada@example.com", "s3cret", "0800" };
		// The account number depends on how many accounts earlier tests registered, so only its
		// digits are matched.
		assertTrue(alert(submit(Reg.class, REG_FIELDS, form))
				.matches("Welcome Ada Obi: account \\d+ for ada@example.com is ready. Log in with it."));
		// The identical form now meets the stored email and is refused.
		assertEquals("ada@example.com is already registered.", alert(submit(Reg.class, REG_FIELDS, form)));
	}

	@Test
	public void loginSavesTheSeccodeAndGoesHome() {
		AppServer.register("Bola", "Ade", "bola@example.com", "pass1", "0801");
		assertEquals("Invalid login details.", alert(submit(Login2.class, LOGIN_FIELDS, "bola@example.com", "wrong")));
		assertNull(app.getSharedPreferences("TrueMatch", 0).getString("SECCODE", null));

		Activity login = submit(Login2.class, LOGIN_FIELDS, "bola@example.com", "pass1");
		// The stored code is the account number, then -k-, then the base-36 pin that
		// AppServer.login makes.
		assertTrue(app.getSharedPreferences("TrueMatch", 0).getString("SECCODE", "").matches("\\d+-k-\\w+"));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("Login Successful...", ShadowToast.getTextOfLatestToast());

		// The screen is closed while the login is under way: its dialog goes with it, and the reply
		// still signs the user in.
		app.getSharedPreferences("TrueMatch", 0).edit().clear().commit();
		List<Runnable> requests = new ArrayList<>();
		// From here on, requests are queued rather than run, so the screen can be destroyed while
		// its request is pending. This override lasts to the end of the test.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		ActivityController<Login2> screen = Robolectric.buildActivity(Login2.class).setup();
		((EditText) screen.get().findViewById(R.id.UserName)).setText("bola@example.com");
		((EditText) screen.get().findViewById(R.id.password)).setText("pass1");
		screen.get().findViewById(R.id.submit_buttonc).performClick();
		screen.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Running the held request and idling delivers the reply to the destroyed screen's task,
		// which must still store SECCODE.
		requests.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getSharedPreferences("TrueMatch", 0).contains("SECCODE"));
	}

	@Test
	public void forgotPasswordAnswersForKnownEmailsOnly() {
		// Registering directly on AppServer keeps the register form out of this test.
		AppServer.register("Chi", "Eze", "chi@example.com", "pass2", "0802");
		assertEquals("Your password has been sent to chi@example.com.",
				alert(submit(Forgot.class, FORGOT_FIELDS, "chi@example.com")));
		assertEquals("Invalid login details.", alert(submit(Forgot.class, FORGOT_FIELDS, "nobody@example.com")));
	}

	@Test
	public void backgroundCheckNotifiesOfNewAccountsOnce() {
		AppServer.register("Dayo", "Femi", "dayo@example.com", "pass3", "0803");
		// The login stores Dayo's SECCODE, and the background check sends its pin.
		submit(Login2.class, LOGIN_FIELDS, "dayo@example.com", "pass3");
		// Worked count: if Dayo's registration leaves N accounts, Dayo's seen is N. Efe makes N+1,
		// so the first check answers 001 and raises seen to N+1.
		AppServer.register("Efe", "Gbenga", "efe@example.com", "pass4", "0804");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		DaService service = Robolectric.buildService(DaService.class).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.DURL.startsWith("https://datingapp.example/map/checklog.php?p="));
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertNotNull(shadowOf(notifications).getNotification(2015));

		notifications.cancelAll();
		// A second check with the same pin answers 000, so no notification follows.
		Robolectric.buildService(DaService.class).create().startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(notifications).getNotification(2015));
	}

	@Test
	public void withoutNetworkNothingIsSent() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (Class<? extends Activity> screen : new Class[] { Reg.class, Login2.class, Forgot.class }) {
			// No values are typed; the offline refusal is expected whatever the form holds.
			Activity activity = submit(screen, new int[0]);
			assertEquals("No Internet Available...", ShadowToast.getTextOfLatestToast());
			// getLatestDialog stays null, so none of the three screens opened a progress dialog.
			assertNull(ShadowDialog.getLatestDialog());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void withTheServerStoppedTheScreensCannotConnect() throws Exception {
		// With both listeners closed every request fails to connect, and each screen reports that
		// with the same alert.
		AppServer.stop();
		try {
			assertEquals("Unable to Connect. Try again later.", alert(submit(Reg.class, REG_FIELDS, "A", "B", "a@b.c", "p", "1")));
			assertEquals("Unable to Connect. Try again later.", alert(submit(Login2.class, LOGIN_FIELDS, "a@b.c", "p")));
			assertEquals("Unable to Connect. Try again later.", alert(submit(Forgot.class, FORGOT_FIELDS, "a@b.c")));
		} finally {
			// The restart in finally keeps later tests working; the accounts survive the stop
			// because the maps are static.
			AppServer.start();
		}
	}
}
