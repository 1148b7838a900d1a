/*
 * Robolectric tests of adding a product to the EatBy list, run against the test web API server.
 * Each test seeds catalogue products on the server, opens the add screen from Home through the
 * EatBy list, and drives it by typing, tag taps, day taps, scans and photos. It then checks what
 * reached the server and what the local database lists.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.model.Products;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webapi.WebApiServer;

/** Add a product to the EatBy list. */
public class AddProductTest extends AppTestCase {

	/**
	 * Kept as a controller, not only as an activity, so a test can recreate the screen as a turned
	 * phone does.
	 */
	private ActivityController<AvailableProductsActivity> screen;

	private Activity addScreen() {
		Activity list = tapTo(home("Ann"), R.id.relLater);
		tap(list, R.id.ivAdd);
		// Built from the intent the list screen started instead of through follow(), so that the
		// controller is kept.
		screen = Robolectric.buildActivity(AvailableProductsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		// The screen loads its catalogue behind a progress dialog; typing before that ends would
		// filter an empty list.
		waitForDialog();
		return screen.get();
	}

	private static int shown(Activity add, String typed) {
		((EditText) add.findViewById(R.id.etSearch)).setText(typed);
		// No idle() runs between the typing and the count, so the count shows the filter applied
		// as the text changed.
		return ((ListView) add.findViewById(R.id.lvProducts)).getAdapter().getCount();
	}

	private static String save(Activity add) {
		tap(add, R.id.relSave);
		return ShadowToast.getTextOfLatestToast();
	}

	private Products listed(String name) {
		for (Products p : db().getProductList(false)) if (p.getName().equals(name)) return p;
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void newProductWithPhotoIsUploadedAndListed() throws Exception {
		seed("Milk", Tag.FRIDGE, "", false);
		seed("Mild Cheese", Tag.FRIDGE, "", false);
		seed("Soap", Tag.PERSONAL, "", false);
		Activity add = addScreen();
		// Search ignores case: "MIL" keeps Milk and Mild Cheese.
		assertEquals(2, shown(add, "MIL"));
		// Soap is tagged PERSONAL, and even its exact name shows no row, so this screen leaves
		// that tag out.
		assertEquals(0, shown(add, "Soap"));
		tap(add, R.id.linFridge); // the tag is picked before the name is typed
		assertEquals(0, shown(add, "Yogurt"));
		// Each tap adds a day, so three taps give today plus 3, as checked below.
		for (int i = 0; i < 3; i++) tap(add, R.id.tvAddDay);
		add = screen.recreate().get(); // the phone is turned
		// The recreated screen loads its catalogue again, and the name, tag and three days are not
		// entered again, so they must survive the turn.
		waitForDialog();
		takePhoto(add, R.id.ivCamera, 0);
		tap(add, R.id.relSave);
		// The upload runs in the background, and the screen finishes only when it is done.
		waitUntil(add::isFinishing);

		JSONObject uploaded = serverProducts().get("Yogurt");
		assertEquals("1", uploaded.getString("QuickTag"));
		int id = uploaded.getInt("EatID");
		Products yogurt = listed("Yogurt");
		assertEquals(LocalDate.now().plusDays(3).toString(), yogurt.getConsume_date());
		assertEquals(Tag.FRIDGE, yogurt.getTag());
		// The EatID the server gave is kept locally as server_id, and the picture file is named
		// after it, for example 12.jpg.
		assertEquals(id, yogurt.getServer_id());
		File image = new File(yogurt.getImage_link());
		assertEquals(id + ".jpg", image.getName());
		// The local picture holds the same bytes as the server's copy under ImageName.
		assertArrayEquals(Files.readAllBytes(image.toPath()), download("http://www.food-service.example/API/Images/" + uploaded.getString("ImageName")));
		assertEquals(image.getPath(), db().getPersonalStuffWithServerID(id).getImage_link());
		Activity list = follow(add);
		assertTrue(list instanceof EatByListActivity);
		assertEquals(1, ((ListView) list.findViewById(R.id.lvEatBy)).getAdapter().getCount());
	}

	@Test
	public void serverDownAndSaveChecksAreToldToTheUser() throws Exception {
		Activity add;
		// Stopping the server makes the catalogue load fail; the finally block restarts it so that
		// later tests find it running.
		server.stop();
		try {
			add = addScreen();
		} finally {
			server = WebApiServer.start(80);
		}
		assertEquals("Could not get data from the server.", ShadowToast.getTextOfLatestToast());
		// Save checks run in this order: name, then date, then tag, and each failing check shows
		// its own toast.
		assertEquals("Please enter a product name or select a product from the list.", save(add));
		((EditText) add.findViewById(R.id.etSearch)).setText("Yogurt");
		assertEquals("Please select a valid date.", save(add));
		tap(add, R.id.tvAddDay);
		assertEquals("Please select a suitable tag.", save(add));
		// A second tap on the same tag unselects it, so again no tag is picked.
		tap(add, R.id.linOpen);
		tap(add, R.id.linOpen);
		assertEquals("Please select a suitable tag.", save(add));
		assertFalse(add.isFinishing());
		assertTrue(db().getProductList(false).isEmpty());
	}

	@Test
	public void pickedKnownProductGoesStraightToTheList() throws Exception {
		seed("Butter", Tag.FRIDGE, "", false);
		int milk = seed("Milk", Tag.FRIDGE, "", false);
		seed("Milk Shake", Tag.FRIDGE, "", false);
		// Milk also exists locally as PersonalStuff, with its own picture path and linked by its
		// EatID.
		knownStuff("Milk", "/pictures/milk.jpg", milk);
		Activity add = addScreen();
		ListView products = add.findViewById(R.id.lvProducts);
		assertEquals(2, shown(add, "milk")); // the exact name and a longer one
		assertEquals(2, shown(add, "mil"));
		products.performItemClick(null, 0, 0);
		assertEquals("Milk", ((EditText) add.findViewById(R.id.etSearch)).getText().toString());
		tap(add, R.id.tvAddDay);
		tap(add, R.id.relSave);
		// The screen finishes with no waiting, because a known product is stored without an
		// upload.
		assertTrue(add.isFinishing());

		Products listed = listed("Milk");
		assertEquals(milk, listed.getServer_id());
		assertEquals(Tag.FRIDGE, listed.getTag());
		// The picture path comes from the PersonalStuff row, not from a download.
		assertEquals("/pictures/milk.jpg", listed.getImage_link());
		assertEquals(LocalDate.now().plusDays(1).toString(), listed.getConsume_date());
		assertTrue(follow(add) instanceof EatByListActivity);
	}

	@Test
	public void anUnknownScanOffersTheProductsWithoutABarcode() throws Exception {
		seed("Milk", Tag.FRIDGE, "", false);
		seed("Butter", Tag.FRIDGE, "", false);
		seed("Cheese", Tag.FROZEN, "4006381333931", false);
		Activity add = addScreen();
		scan(add, R.id.relScan, "4006381333931");
		// The first code belongs to Cheese and opens a dialog, which is dismissed here before the
		// second scan.
		ShadowDialog.getLatestDialog().dismiss();
		scan(add, R.id.relScan, "5000112637922");
		// The second code is unknown, so the barcode bar shows and the list holds only the
		// products without a barcode, Milk and Butter.
		assertEquals(View.VISIBLE, add.findViewById(R.id.linBarcode).getVisibility());
		ListView products = add.findViewById(R.id.lvProducts);
		assertEquals(2, products.getAdapter().getCount());
		products.performItemClick(null, 0, 0);
		assertEquals("Milk", ((EditText) add.findViewById(R.id.etSearch)).getText().toString());
	}

	@Test
	public void scannedCatalogueProductIsUpdatedAndItsImageFetched() throws Exception {
		seed("Milk", Tag.FRIDGE, "", false);
		int cheese = seed("Cheese", Tag.FROZEN, "4006381333931", true);
		Activity add = addScreen();
		scan(add, R.id.relScan, "4006381333931");
		EditText name = add.findViewById(R.id.etSearch);
		assertEquals("Cheese", name.getText().toString());
		assertFalse(name.isEnabled());
		LocalDate date = LocalDate.now().plusDays(5);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog counts months from 0, hence the minus one.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("5 Days", ((TextView) add.findViewById(R.id.tvDate)).getText().toString());
		tap(add, R.id.linCupboard);
		tap(add, R.id.relSave);
		waitUntil(add::isFinishing);

		// There are still two products: Cheese was updated in place, and its QuickTag is now "3".
		assertEquals(2, serverProducts().size());
		assertEquals("3", serverProducts().get("Cheese").getString("QuickTag"));
		Products listed = listed("Cheese");
		assertEquals(cheese, listed.getServer_id());
		assertEquals(date.toString(), listed.getConsume_date());
		File image = new File(listed.getImage_link());
		assertEquals(cheese + ".jpg", image.getName());
		assertTrue(image.length() > 0);
		assertEquals(listed.getImage_link(), db().getPersonalStuffWithServerID(cheese).getImage_link());
	}
}
