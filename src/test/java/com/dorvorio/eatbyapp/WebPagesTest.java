/*
 * Checks that each web page loads its URL in the expected web view and that back returns to the
 * screen that opened it. Sign-up keeps its typed fields across the privacy page. The guide's web
 * view survives a trip to the background. Shop info and its how-to page go back to the assistant.
 * assertPage also taps the page's web back and refresh buttons, and backHome waits until Home has
 * filled its title.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Privacy policy, terms, guide, shop info and how-to pages. */
public class WebPagesTest extends AppTestCase {

	@Test
	public void privacyPolicyFromSignUpGoesBackWithTheForm() {
		Activity signUp = tapTo(launch(), R.id.btnSignUp);
		((EditText) signUp.findViewById(R.id.etFirstName)).setText("Anna");
		((EditText) signUp.findViewById(R.id.etConfirmPassword)).setText("secret1");
		Activity privacy = tapTo(signUp, R.id.tvPrivacy);
		assertPage(privacy, R.id.wvPrivacy, "http://www.app-server.example/privacy.html");

		// Tapping the header leaves the privacy page, and the sign-up form keeps both typed
		// fields.
		tap(privacy, R.id.linHeader);
		signUp = follow(privacy);
		assertTrue(signUp instanceof NativeSignUpActivity);
		assertEquals("Anna", ((EditText) signUp.findViewById(R.id.etFirstName)).getText().toString());
		assertEquals("secret1", ((EditText) signUp.findViewById(R.id.etConfirmPassword)).getText().toString());
		signUp.onBackPressed();
		assertTrue(follow(signUp) instanceof SelectLoginActivity);
	}

	@Test
	public void termsGuideAndShopInfoGoBackToTheirCallers() {
		HomeActivity home = home("Anna");
		tap(home, R.id.ivSettings);
		Activity terms = tapTo(home, R.id.linTerms);
		assertEquals("http://www.pantrysite.example/app-terms.html", loaded(terms, R.id.wvTerms));
		home = backHome(terms);

		tap(home, R.id.linGuide);
		ActivityController<GuideActivity> screen = Robolectric.buildActivity(GuideActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// Pause, save, stop, restart and resume, as on a trip to the background. The web view must
		// not be destroyed and must keep its URL.
		screen.pause().saveInstanceState(new Bundle()).stop().restart().start().resume(); // to the background and back
		Activity guide = screen.get();
		assertFalse(shadowOf((WebView) guide.findViewById(R.id.wvTerms)).wasDestroyCalled());
		assertEquals("http://www.sample-host.example/terms.html", loaded(guide, R.id.wvTerms));
		home = backHome(guide);

		// From the assistant's info page to how-to, then back twice. The assistant still carries
		// the extra it was opened with from home.
		Activity info = tapTo(tapTo(home, R.id.relShopping), R.id.ivInfo);
		Activity howTo = tapTo(info, R.id.linGuide);
		assertEquals("http://www.pantrysite.example/how-to-use-2.html", loaded(howTo, R.id.wvEatBy));
		howTo.onBackPressed();
		info = follow(howTo);
		assertTrue(info instanceof ShopInfoActivity);
		info.onBackPressed();
		Activity assist = follow(info);
		assertTrue(assist instanceof ShopAssistActivity);
		assertEquals("home", assist.getIntent().getStringExtra("activity"));
	}

	private static String loaded(Activity page, int webViewId) {
		return shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl();
	}

	/** The page is loaded, and web back and refresh reach it. */
	private static void assertPage(Activity page, int webViewId, String url) {
		ShadowWebView shadow = shadowOf((WebView) page.findViewById(webViewId));
		assertEquals(url, shadow.getLastLoadedUrl());
		// Marks the view as having history, so the back tap can reach goBack exactly once.
		shadow.setCanGoBack(true);
		tap(page, R.id.ivWVBack);
		assertEquals(1, shadow.getGoBackInvocations());
		tap(page, R.id.ivWVRefresh);
		assertEquals(1, shadow.getReloadInvocations());
	}

	private static HomeActivity backHome(Activity page) {
		page.onBackPressed();
		HomeActivity home = (HomeActivity) follow(page);
		// Home's title is empty until it has loaded, so this wait keeps the next tap from racing
		// that load.
		waitUntil(() -> ((TextView) home.findViewById(R.id.tvTitle)).length() > 0);
		return home;
	}
}
