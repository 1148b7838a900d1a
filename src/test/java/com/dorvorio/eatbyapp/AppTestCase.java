package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorvorio.eatbyapp.database.AssetsDatabaseHelper;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webapi.WebApiServer;

/**
 * Base of the app's tests: a fresh app with empty singletons, the web API stand-in up and empty on
 * port 80 (stubs/hosts points the app's hosts there), and helpers to drive screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static WebApiServer server;
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		// The app keeps these singletons in statics that outlive each test's application.
		for (Class<?> c : new Class<?>[] { DatabaseHelper.class, EatByAppPreferences.class, AssetsDatabaseHelper.class }) {
			java.lang.reflect.Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		if (server == null) server = WebApiServer.start(80);
		server.reset();
	}

	protected EatByAppPreferences prefs() {
		return EatByAppPreferences.getInstance(app);
	}

	protected DatabaseHelper db() {
		return DatabaseHelper.getInstance(app);
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the launcher as the user does. */
	protected Activity launch() {
		return start(SelectLoginActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Logs a user in (as sign up does) and starts the launcher, which forwards to Home. */
	protected HomeActivity home(String name) {
		prefs().setLogin(true);
		prefs().setName(name);
		prefs().setUserID(1);
		return (HomeActivity) follow(launch());
	}

	/** Opens the screen that the given one started last. */
	protected static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started by " + from.getClass().getSimpleName(), next);
		try {
			return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps a view and opens the screen that the tap started. */
	protected static Activity tapTo(Activity from, int id) {
		tap(from, id);
		return follow(from);
	}

	protected static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (AsyncTasks, the server) run until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting");
	}
}
