/*
 * Tests ad removal through in-app billing. With no billing stub set, each purchase attempt gives
 * the refusal toast and the banner ad stays. With a stub that reports sku_upgrade as owned, Home
 * hides its ads and sets the upgraded flag. After the flag is reset, the later list screen shows
 * its ad again and upgrades again through its own settings.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Remove ads (upgrade). */
public class UpgradeTest extends AppTestCase {

	@Test
	public void unpaidPurchaseIsRefusedAndTheAdsStay() {
		// Home shows the remove-ads offer as soon as it opens.
		HomeActivity home = home("Anna");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to remove the adverts?", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The count is cumulative: the dialog gives the first toast, and the settings entry gives
		// the second.
		assertRefused(home, 1);

		tap(home, R.id.ivSettings);
		tap(home, R.id.linRemoveAds);
		assertRefused(home, 2);
	}

	@Test
	public void paidPurchaseUpgradesAndHidesTheAds() {
		// getBuyIntent throws, so the test fails if the app tries to buy what getPurchases already
		// reports as owned.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"),
				new IInAppBillingService.Stub() {
					public Bundle getPurchases(int version, String packageName, String type, String token) {
						Bundle owned = new Bundle();
						owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("sku_upgrade")));
						return owned;
					}

					public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
						throw new AssertionError("owned already");
					}
				});
		HomeActivity home = home("Anna");
		tap(home, R.id.ivSettings);
		tap(home, R.id.linRemoveAds);
		assertUpgraded(home);

		// The flag is cleared so the list screen opens with its ad, one child in the AdView, and
		// must upgrade again.
		prefs().setUpgraded(false);
		Activity list = tapTo(home, R.id.relLater);
		assertEquals(1, ((AdView) list.findViewById(R.id.adView)).getChildCount());
		tap(list, R.id.ivSettings);
		tap(list, R.id.linRemoveAds);
		assertUpgraded(list);
	}

	/**
	 * toasts is the total shown since the test began, not only those from this screen.
	 */
	private void assertRefused(Activity screen, int toasts) {
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("Could not purchase the product at the moment.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().isUpgraded());
		AdView ads = screen.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertEquals(1, ads.getChildCount());
	}

	private void assertUpgraded(Activity screen) {
		assertTrue(prefs().isUpgraded());
		assertEquals("You've successfully upgraded EatByApp!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());
	}
}
