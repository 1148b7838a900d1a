/*
 * Robolectric tests of adding a shopping item from the shopping assistant screen, run against the
 * test web API server. A new name is uploaded and then kept locally as a PersonalStuff row and a
 * ShoppingItem row that point at each other. A name already stored as PersonalStuff is linked in
 * with no upload.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.ShoppingItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import webapi.WebApiServer;

/** Add a shopping item. */
public class AddShoppingTest extends AppTestCase {

	private static Activity addScreen(Activity shopAssist) {
		Activity add = tapTo(shopAssist, R.id.ivAdd);
		// Waits out the progress dialog that the add screen shows while it loads its catalogue.
		waitForDialog();
		return add;
	}

	private static void type(Activity add, String text) {
		((EditText) add.findViewById(R.id.etAddItem)).setText(text);
	}

	private static String save(Activity add) {
		tap(add, R.id.relSave);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * A picked tag shows as an underlined label: this is true when the label text is Spanned and
	 * holds at least one UnderlineSpan.
	 */
	private static boolean underlined(Activity add, int id) {
		CharSequence text = ((TextView) add.findViewById(id)).getText();
		return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), UnderlineSpan.class).length > 0;
	}

	@Test
	public void newItemIsUploadedThenKeptAsStuffAndShoppingItem() throws Exception {
		seed("Soap", Tag.PERSONAL, "", false);
		seed("Bleach", Tag.HOUSEHOLD, "", false);
		seed("Milk", Tag.FRIDGE, "", false);
		Activity add = addScreen(tapTo(home("Ann"), R.id.relShopping));
		type(add, "");
		// An empty search lists all three seeds, so Soap and Bleach are offered on this screen.
		assertEquals(3, ((ListView) add.findViewById(R.id.lvProducts)).getAdapter().getCount());
		type(add, "Toothpaste");
		tap(add, R.id.linPersonal);
		tap(add, R.id.relSave);
		waitUntil(add::isFinishing);

		JSONObject uploaded = serverProducts().get("Toothpaste");
		// PERSONAL is uploaded as QuickTag "5".
		assertEquals("5", uploaded.getString("QuickTag"));
		int id = uploaded.getInt("EatID");
		PersonalStuff stuff = db().getPersonalStuffWithServerID(id);
		ShoppingItem item = db().getShoppingItemWithServerID(id);
		assertEquals(Tag.PERSONAL, stuff.getTag());
		assertEquals(Tag.PERSONAL, item.getTag());
		// The two rows link both ways: the item's base_id is the stuff's id, and the stuff's
		// child_id is the item's id.
		assertEquals(stuff.getId(), item.getBase_id());
		assertEquals(item.getId(), stuff.getChild_id());
		// A newly uploaded item starts at quantity 1 with adding disabled.
		assertEquals(1, item.getQty());
		assertTrue(item.isAddDisabled());
		assertTrue(follow(add) instanceof ShopAssistActivity);
	}

	@Test
	public void knownStuffIsLinkedStraightInButOnlyOnce() throws Exception {
		int milk = seed("Milk", Tag.FRIDGE, "", false);
		knownStuff("Milk", "/pictures/milk.jpg", milk);
		Activity add = addScreen(tapTo(home("Ann"), R.id.relShopping));
		tap(add, R.id.linPersonal);
		tap(add, R.id.linFridge);
		type(add, "Milk"); // its catalogue tag is the one picked
		tap(add, R.id.relSave);
		// No waiting is needed, because the known Milk is linked without an upload.
		assertTrue(add.isFinishing());

		ShoppingItem item = db().getShoppingItemWithServerID(milk);
		assertEquals(Tag.FRIDGE, item.getTag());
		// A linked item keeps adding enabled, unlike an uploaded one.
		assertFalse(item.isAddDisabled());
		assertEquals("/pictures/milk.jpg", item.getImage_link());
		assertEquals(item.getId(), db().getPersonalStuffWithServerID(milk).getChild_id());
		assertEquals(db().getPersonalStuffWithServerID(milk).getId(), item.getBase_id());
		Activity again = addScreen(follow(add));
		type(again, "Milk");
		// The second save of Milk is refused, and the list keeps its one item.
		assertEquals("Selected item already exists in your shopping list.", save(again));
		assertFalse(again.isFinishing());
		assertEquals(1, db().getShoppingItemList().size());
	}

	@Test
	public void saveAsksForNameAndTag() throws Exception {
		Activity add = addScreen(tapTo(home("Ann"), R.id.relShopping));
		assertEquals("Please enter a product name or select a product from the list.", save(add));
		tap(add, R.id.linFridge);
		type(add, "Toothpaste");
		assertTrue(underlined(add, R.id.tvFridge));
		// Picking Household drops Fridge, and the second tap drops Household, so no tag is left
		// and the save below asks for one.
		tap(add, R.id.linHousehold);
		tap(add, R.id.linHousehold);
		assertFalse(underlined(add, R.id.tvHousehold));
		assertEquals("Please select a tag for the product.", save(add));
		tap(add, R.id.linFridge);
		// With the server down the upload fails and the screen stays open; the finally block
		// restarts the server for later tests.
		server.stop();
		try {
			tap(add, R.id.relSave);
			waitForDialog(); // the failed upload closes its progress dialog
		} finally {
			server = WebApiServer.start(80);
		}
		assertFalse(add.isFinishing());
	}

	@Test
	public void anUnknownScanOffersTheProductsWithoutABarcode() throws Exception {
		seed("Milk", Tag.FRIDGE, "", false);
		seed("Butter", Tag.FRIDGE, "", false);
		seed("Cheese", Tag.FROZEN, "4006381333931", false);
		Activity add = addScreen(tapTo(home("Ann"), R.id.relShopping));
		scan(add, R.id.relScan, "4006381333931");
		scan(add, R.id.relScan, "5000112637922");
		// The unknown second code shows the barcode bar and lists only the products without a
		// barcode, Milk and Butter, with Milk first.
		assertEquals(View.VISIBLE, add.findViewById(R.id.linBarcode).getVisibility());
		ListView products = add.findViewById(R.id.lvProducts);
		assertEquals(2, products.getAdapter().getCount());
		products.performItemClick(null, 0, 0);
		assertEquals("Milk", ((EditText) add.findViewById(R.id.etAddItem)).getText().toString());
	}
}
