/*
 * Opens the edit screen for one seeded product by tapping its EatBy row, then checks what the
 * screen shows, what its controls change and what Save writes. editScreen seeds the server item,
 * the personal stuff row, the shopping item and the product, all sharing serverId. That lets one
 * save be checked in the products table, in both linked rows, in the server copy and in the saved
 * image. editScreen returns the controller so a test can recreate the activity in the middle of an
 * edit. The second test drives the day count to zero and clears the tag to reach the two messages
 * Save gives instead of finishing.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.model.ShoppingItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** View and edit a product. */
public class EditProductTest extends AppTestCase {

	/**
	 * The id that seed returns in editScreen; every seeded row and every later lookup uses it.
	 */
	private int serverId;
	/** Yogurt's date: a 22nd, so the label needs "nd". */
	private final LocalDate date = LocalDate.now().plusMonths(1).withDayOfMonth(22);
	/**
	 * Days from today to date; for example, from the 10th of a 30-day month to the 22nd of the
	 * next month gives 20 + 22 = 42.
	 */
	private final int days = (int) (date.toEpochDay() - LocalDate.now().toEpochDay());

	/** Yogurt (Fridge, on that date) in the EatBy list, its personal stuff and shopping item; opened by a tap on its row. */
	private ActivityController<EditProductActivity> editScreen() throws Exception {
		serverId = seed("Yogurt", Tag.FRIDGE, "", false);
		db().createTables();
		// the item's fields make its personal stuff row too, which the shopping item points at
		ShoppingItem item = new ShoppingItem();
		item.setName("Yogurt");
		item.setServer_id(serverId);
		// Inserting the item as PersonalStuff yields the row id that becomes the shopping item's
		// base id.
		item.setBase_id((int) db().insert((PersonalStuff) item));
		db().insert(item);
		Products product = new Products();
		product.setName("Yogurt");
		product.setTag(Tag.FRIDGE);
		product.setConsume_date(date.toString());
		product.setServer_id(serverId);
		db().insert(product);
		Activity list = tapTo(home("Ann"), R.id.relLater);
		ListView rows = list.findViewById(R.id.lvEatBy);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// Builds the edit activity from the intent the list started, instead of following it, so
		// the controller can recreate the activity later.
		return Robolectric.buildActivity(EditProductActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void productIsShownEditedAndUploaded() throws Exception {
		ActivityController<EditProductActivity> screen = editScreen();
		Activity edit = screen.get();
		assertEquals("Yogurt", text(edit, R.id.tvName));
		// The count equals days, and the date label gets "nd" for the 22nd.
		assertEquals(days + " Days to go", text(edit, R.id.tvEatBy));
		assertEquals(date.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " 22nd", text(edit, R.id.tvConsumeDate));
		assertEquals(R.drawable.fridge, shadowOf(((ImageView) edit.findViewById(R.id.ivTag)).getDrawable()).getCreatedFromResId());

		tap(edit, R.id.tvAddDay);
		// One added day moves both labels: the count becomes days + 1 and the date becomes the
		// 23rd, with "rd".
		assertEquals(days + 1 + " Days to go", text(edit, R.id.tvEatBy));
		assertEquals(date.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " 23rd", text(edit, R.id.tvConsumeDate));
		tap(edit, R.id.linFrozen);
		edit = screen.recreate().get(); // the phone is turned: the edits stay
		// The barcode mark stays hidden until a scan returns a code.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.ivBarcode).getVisibility());
		scan(edit, R.id.btnBarcode, "5000112637922");
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ivBarcode).getVisibility());
		takePhoto(edit, R.id.ivCamera, 1);
		tap(edit, R.id.btnSave);
		waitUntil(edit::isFinishing);

		JSONObject uploaded = serverProducts().get("Yogurt");
		// Frozen was tapped, and the server copy holds it as QuickTag "2".
		assertEquals("2", uploaded.getString("QuickTag"));
		assertEquals("5000112637922", uploaded.getString("Barcode"));
		Products saved = db().getProductList(false).get(0);
		assertEquals(date.plusDays(1).toString(), saved.getConsume_date());
		assertEquals(Tag.FROZEN, saved.getTag());
		assertEquals("5000112637922", saved.getBarcode());
		// The barcode reaches all three linked rows, each found by serverId.
		assertEquals("5000112637922", db().getPersonalStuffWithServerID(serverId).getBarcode());
		assertEquals("5000112637922", db().getShoppingItemWithServerID(serverId).getBarcode());
		// The photo is stored in the app's external files directory under the server id, and the
		// uploaded image must match its bytes exactly.
		assertEquals(new File(edit.getExternalFilesDir(null), serverId + ".jpg").getPath(), saved.getImage_link());
		assertArrayEquals(Files.readAllBytes(Paths.get(saved.getImage_link())), download("http://www.food-service.example/API/Images/" + uploaded.getString("ImageName")));
		assertTrue(follow(edit) instanceof EatByListActivity);
	}

	@Test
	public void saveChecksDaysAndTag() throws Exception {
		Activity edit = editScreen().get();
		// Taps days + 1 times, one more than needed, and the count still reads 0, so it never
		// drops below zero.
		for (int i = 0; i <= days; i++) tap(edit, R.id.tvReduceDay);
		assertEquals("0 Days", text(edit, R.id.tvDate));
		tap(edit, R.id.btnSave);
		assertEquals("Please select a valid date.", ShadowToast.getTextOfLatestToast());
		tap(edit, R.id.tvAddDay);
		// Tapping Fridge on a product already tagged Fridge hides the icon, so the tag is cleared,
		// and Save then refuses for the tag.
		tap(edit, R.id.linFridge);
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.ivTag).getVisibility());
		tap(edit, R.id.btnSave);
		assertEquals("Please select a suitable tag.", ShadowToast.getTextOfLatestToast());
		// Neither refused save finishes the screen.
		assertFalse(edit.isFinishing());
	}
}
