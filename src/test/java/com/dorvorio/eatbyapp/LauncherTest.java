/*
 * Starts the app through launch() and checks what a new user and a returning user see. For a new
 * user, the launch creates the four tables and starts NotifyService. Its buttons open sign-up with
 * caller "login" and open the privacy policy, whose back press returns to SelectLoginActivity.
 * With the login flag set, the launcher finishes and starts home at once.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

/** Start the app. */
public class LauncherTest extends AppTestCase {

	@Test
	public void newUserCanSignUpOrReadThePrivacyPolicy() {
		Activity launcher = launch();

		SQLiteDatabase database = db().getReadableDatabase();
		// Counts how many of the four named tables exist, so 4 means the launch created all of
		// them.
		Cursor tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('products','tipdate','shopping_items','personal_stuff')", null);
		assertEquals(4, tables.getCount());
		tables.close();
		assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Activity signUp = tapTo(launcher, R.id.btnSignUp);
		assertTrue(signUp instanceof NativeSignUpActivity);
		assertEquals("login", signUp.getIntent().getStringExtra("caller"));

		Activity privacy = tapTo(launch(), R.id.tvPrivacy);
		assertTrue(privacy instanceof PrivacyPolicyActivity);
		// Opened from the launcher, the policy screen receives no "myBundle" extra.
		assertNull(privacy.getIntent().getBundleExtra("myBundle"));
		privacy.onBackPressed();
		assertTrue(follow(privacy) instanceof SelectLoginActivity);
	}

	@Test
	public void loggedInUserGoesStraightHome() {
		prefs().setLogin(true);
		Activity launcher = launch();

		assertTrue(launcher.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
