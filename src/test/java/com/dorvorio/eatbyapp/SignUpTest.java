/*
 * Tests sign-up from the launcher. A full form with a camera picture creates the account on the
 * web API server, logs the user in and leads on to Home. Each invalid or taken entry instead gives
 * one toast and leaves the form open. submit fills the six fields in FIELDS order, clears old
 * toasts, taps the submit view and waits for a new toast, so each check reads only its own
 * message.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up. */
public class SignUpTest extends AppTestCase {

	/**
	 * The order here is the order of the values that fill and submit take, so callers must pass at
	 * least six values.
	 */
	private static final int[] FIELDS = { R.id.etFirstName, R.id.etLastName, R.id.etUsername, R.id.etEmail, R.id.etPassword, R.id.etConfirmPassword };

	private static void fill(Activity signUp, String... values) {
		for (int i = 0; i < FIELDS.length; i++) ((EditText) signUp.findViewById(FIELDS[i])).setText(values[i]);
	}

	private static String submit(Activity signUp, String... values) {
		fill(signUp, values);
		// Without this reset, waitUntil could return at once on an earlier check's toast.
		ShadowToast.reset();
		tap(signUp, R.id.ivEatBy);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void newUserSignsUpWithPictureAndLandsHome() throws Exception {
		Activity launcher = launch();
		tap(launcher, R.id.btnSignUp);
		ActivityController<NativeSignUpActivity> screen = Robolectric.buildActivity(NativeSignUpActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		fill(screen.get(), "Annie", "Smith", "annie", "annie@mail.example", "secret1", "secret1");
		takePhoto(screen.get(), R.id.flProfilePic, 0);
		// The submit goes to the recreated activity, so this shows that the form and picture
		// survive the restart.
		Activity signUp = screen.recreate().get(); // the phone is turned: the form and picture stay
		tap(signUp, R.id.ivEatBy);
		waitUntil(signUp::isFinishing);

		assertTrue(prefs().isLogin());
		assertEquals("Annie", prefs().getName());
		JSONObject user = serverUser(prefs().getUserID());
		assertEquals("annie", user.getString("userName"));
		assertEquals("annie@mail.example", user.getString("userEmail"));
		assertEquals("secret1", user.getString("userPassword"));
		assertEquals("Annie", user.getString("userFname"));
		assertEquals("Smith", user.getString("userLname"));
		File picture = new File(prefs().getUserImage());
		assertEquals(picture.getName(), user.getString("userImage"));
		// The image stored on the server must match the local picture byte for byte, and its file
		// name must match the one on the user record.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), download("http://www.app-server.example/API/Images/" + picture.getName()));

		// After sign-up finishes, the next screen is SelectLoginActivity, and that screen leads to
		// Home.
		launcher = follow(signUp);
		assertTrue(launcher instanceof SelectLoginActivity);
		assertTrue(follow(launcher) instanceof HomeActivity);
		waitForDialog(); // Home's tip task ends before the next test
	}

	@Test
	public void signUpChecksTheFormAndRefusesTakenNames() throws Exception {
		Activity signUp = tapTo(launch(), R.id.btnSignUp);
		// Each submit starts from a valid form and breaks one thing: a two-letter last name, a
		// five-character password, unequal passwords, an email without a domain ending, then a
		// blank username.
		assertEquals("First name and last name must be of at least 3 characters.", submit(signUp, "Annie", "Sm", "annie", "annie@mail.example", "secret1", "secret1"));
		assertEquals("Password must be of at least 6 characters.", submit(signUp, "Annie", "Smith", "annie", "annie@mail.example", "secre", "secre"));
		assertEquals("Passwords do not match.", submit(signUp, "Annie", "Smith", "annie", "annie@mail.example", "secret1", "secret2"));
		assertEquals("Please enter a valid email ID.", submit(signUp, "Annie", "Smith", "annie", "annie@mail", "secret1", "secret1"));
		assertEquals("All the fields are mandatory.", submit(signUp, "Annie", "Smith", "", "annie@mail.example", "secret1", "secret1"));
		tap(signUp, R.id.flProfilePic);
		// Item 1 starts an activity for a result. That result names a file that does not exist, so
		// reading the picture fails.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(signUp).receiveResult(shadowOf(signUp).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nowhere/gone.jpg"))));
		assertEquals("The picture could not be read.", ShadowToast.getTextOfLatestToast());

		register("annie", "annie@mail.example", "secret9");
		assertEquals("Username is already registered.", submit(signUp, "Bob", "Brown", "ANNIE", "bob@mail.example", "secret1", "secret1"));
		assertEquals("Email is already registered.", submit(signUp, "Bob", "Brown", "bob", "Annie@mail.example", "secret1", "secret1"));
		assertFalse(signUp.isFinishing());
		assertFalse(prefs().isLogin());
	}
}
