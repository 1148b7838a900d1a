/*
 * Runs the profile form, which is the sign-up activity opened with an existing user, against the
 * accounts that register creates and serverUser reads back. The first test registers a user, opens
 * the form from home and checks that the username is locked. It also checks that the old password
 * must match before the change is saved on the server. The second test hands the form a user id
 * the server does not hold. The third checks that a social login gets a toast instead of the form.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorvorio.eatbyapp.model.UserDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Edit profile. */
public class EditProfileTest extends AppTestCase {

	private static void type(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	@Test
	public void userUpdatesProfileFromHome() throws Exception {
		// The password has spaces at both ends; the saved password keeps them, so nothing trims
		// it.
		int id = register("annie", "annie@mail.example", " secret1 ").getInt("id");
		HomeActivity home = home("Annie");
		// Points the stored user at the registered id so the form loads that account.
		prefs().setUserID(id);
		tap(home, R.id.linEditProfile);
		waitUntil(home::isFinishing);
		Activity form = follow(home);

		assertTrue(form instanceof NativeSignUpActivity);
		assertEquals("annie", ((EditText) form.findViewById(R.id.etUsername)).getText().toString());
		assertFalse(form.findViewById(R.id.etUsername).isEnabled());
		assertEquals(View.VISIBLE, form.findViewById(R.id.etOldPassword).getVisibility());
		type(form, R.id.etLastName, "Jones");
		// A wrong old password is refused with a toast and nothing is saved.
		type(form, R.id.etOldPassword, "secret2");
		tap(form, R.id.ivEatBy);
		assertEquals("Old password doesn't match with the existing password.", ShadowToast.getTextOfLatestToast());

		type(form, R.id.etOldPassword, " secret1 ");
		tap(form, R.id.ivEatBy);
		waitUntil(form::isFinishing);
		JSONObject user = serverUser(id);
		assertEquals("Jones", user.getString("userLname"));
		assertEquals(" secret1 ", user.getString("userPassword"));
		assertEquals("annie", user.getString("userName"));
		assertTrue(follow(form) instanceof HomeActivity);
		waitForDialog(); // Home's tip task ends before the next test
	}

	@Test
	public void aProfileTheServerNoLongerHoldsIsRefused() {
		UserDetails gone = new UserDetails();
		gone.setId(999);
		gone.setFname("Annie");
		gone.setLname("Smith");
		gone.setEmail("annie@mail.example");
		gone.setPassword("secret1");
		// The caller extra "home" opens the form in edit mode without going through home.
		Activity form = start(NativeSignUpActivity.class, new Intent().putExtra("user", gone).putExtra("caller", "home"));
		type(form, R.id.etOldPassword, "secret1");
		tap(form, R.id.ivEatBy);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("User not found.", ShadowToast.getTextOfLatestToast());
		// The refusal also clears the login flag in prefs, yet leaves the form open.
		assertFalse(prefs().isLogin());
		assertFalse(form.isFinishing());
	}

	@Test
	public void socialUserIsSentToTheProviderFromTheEatByList() {
		prefs().setProvider("facebook");
		Activity list = tapTo(home("Annie"), R.id.relLater);
		tap(list, R.id.linEditProfile);
		assertEquals("You're logged in using facebook. Please visit your facebook profile to update and re-login.", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
		// Besides the toast, no activity is started.
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
