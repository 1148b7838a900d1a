/*
 * Checks logout from home and from the EatBy list: the confirm dialog, that No changes nothing,
 * and that Yes clears the login prefs, the stored facebook key and the site cookie. Yes also
 * finishes the screen and opens SelectLoginActivity. On each screen the logout icon is tried first
 * and answered No, then the settings entry is tried and answered Yes.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out. */
public class LogoutTest extends AppTestCase {

	/**
	 * The site whose cookie is set before logout and checked after it.
	 */
	private static final String SITE = "http://www.app-server.example";

	@Test
	public void logoutAsksThenResetsTheUserAndDropsTheSocialKey() {
		// A signed-in social user with a provider, an image, a cookie and a facebook key, all of
		// which must be gone after logout.
		SharedPreferences shared = facebookUser();
		HomeActivity home = home("Anna");
		logout(home, R.id.ivLogout, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(prefs().isLogin());
		assertFalse(home.isFinishing());
		assertTrue(shared.contains("facebook key"));

		tap(home, R.id.ivSettings);
		logout(home, R.id.linLogout, DialogInterface.BUTTON_POSITIVE);
		assertLoggedOut(home, shared);

		// Seeds the same state again, since the first logout cleared it.
		facebookUser();
		Activity list = tapTo(home("Bob"), R.id.relLater);
		logout(list, R.id.ivLogout, DialogInterface.BUTTON_NEGATIVE);
		tap(list, R.id.ivSettings);
		logout(list, R.id.linLogout, DialogInterface.BUTTON_POSITIVE);
		assertLoggedOut(list, shared);
	}

	private SharedPreferences facebookUser() {
		prefs().setProvider("facebook");
		prefs().setUserImage("/nowhere/me.jpg");
		CookieManager.getInstance().setCookie(SITE, "session=1");
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app);
		shared.edit().putString("facebook key", "token").commit();
		return shared;
	}

	/**
	 * Taps the control, checks the dialog text and presses the given button, then idles so that
	 * its effects land before the asserts.
	 */
	private static void logout(Activity screen, int id, int button) {
		tap(screen, id);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to logout?", shadowOf(confirm).getMessage());
		confirm.getButton(button).performClick();
		idle();
	}

	private void assertLoggedOut(Activity screen, SharedPreferences shared) {
		assertFalse(prefs().isLogin());
		// The user id falls back to 0 and the other fields to null.
		assertEquals(0, prefs().getUserID());
		assertNull(prefs().getName());
		assertNull(prefs().getProvider());
		assertNull(prefs().getUserImage());
		assertFalse(shared.contains("facebook key"));
		assertNull(CookieManager.getInstance().getCookie(SITE));
		assertTrue(screen.isFinishing());
		assertTrue(follow(screen) instanceof SelectLoginActivity);
	}
}
