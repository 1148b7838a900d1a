/*
 * Drives the EatBy list screen, reached from home, after seeding products with db().insert.
 * product writes a row, open taps through to the list view, and rows reads one text view from each
 * adapter row, so the tests compare what the list shows rather than what the table holds. The
 * tests cover which products show and in what order, the date labels and tag icon, opening the
 * edit screen on a tap, deletion by long press with its confirm dialog, and back navigation to the
 * shop assistant.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.model.Products;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The EatBy list. */
public class EatByListTest extends AppTestCase {

	/**
	 * Dates the product days from today; serverId is the value later lookups such as
	 * getPersonalStuffWithServerID match on.
	 */
	private void product(String name, int days, Tag tag, int serverId) {
		Products p = new Products();
		p.setName(name);
		p.setTag(tag);
		p.setConsume_date(LocalDate.now().plusDays(days).toString());
		p.setServer_id(serverId);
		db().insert(p);
	}

	private ListView open() {
		HomeActivity home = home("Ann");
		return (ListView) tapTo(home, R.id.relLater).findViewById(R.id.lvEatBy);
	}

	/**
	 * Builds each row view fresh from the adapter, so the labels reflect the adapter's current
	 * data after any change.
	 */
	private static List<String> rows(ListView lv, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
		return out;
	}

	@Test
	public void listShowsUnexpiredProductsByDateAndOpensOne() {
		// Moves the far date onto a day from the 4th to the 20th, each of which takes the fixed
		// "th" in the expected pattern; a date on the 2nd, for example, is pushed to the 4th.
		LocalDate far = LocalDate.now().plusDays(5);
		while (far.getDayOfMonth() < 4 || far.getDayOfMonth() > 20) far = far.plusDays(1);
		db().createTables();
		product("Cheese", (int) (far.toEpochDay() - LocalDate.now().toEpochDay()), Tag.FRIDGE, 0);
		product("Milk", 1, null, 0);
		// Dated yesterday, so Bread must not show.
		product("Bread", -1, Tag.CUPBOARD, 0);
		product("Eggs", 0, Tag.FROZEN, 0);
		ListView lv = open();

		// The order follows the dates (today, tomorrow, far), not the order of insertion.
		assertEquals(List.of("Eggs", "Milk", "Cheese"), rows(lv, R.id.tvName));
		assertEquals(List.of("Today", "Tomorrow", far.format(DateTimeFormatter.ofPattern("MMM dd'th' yyyy"))), rows(lv, R.id.tvDate));
		assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivTag).getVisibility());
		// Milk has no tag, so its icon is hidden while the icon for Eggs shows.
		assertEquals(View.INVISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.ivTag).getVisibility());

		Activity list = (Activity) lv.getContext();
		// Row 2 is Cheese, the latest date, so the edit screen must receive Cheese.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		Activity edit = follow(list);
		assertTrue(edit instanceof EditProductActivity);
		assertEquals("Cheese", ((Products) edit.getIntent().getSerializableExtra("product")).getName());
	}

	@Test
	public void longPressDeletesOnYesAndStampsTheStuff() {
		db().createTables();
		product("Milk", 2, Tag.FRIDGE, 7);
		product("Eggs", 3, Tag.FRIDGE, 8);
		knownStuff("Eggs", null, 8);
		knownStuff("Milk", null, 7);
		ListView lv = open();

		// Position 0 is Milk, the earlier date; this first answer is No, so both products must
		// remain.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, db().getProductList(false).size());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(List.of("Eggs"), rows(lv, R.id.tvName));
		assertEquals("Eggs", db().getProductList(false).get(0).getName());
		// Deleting Milk stamps its personal stuff row (server id 7) with a consume date that
		// starts with today, while the row for Eggs keeps the value it was seeded with.
		assertTrue(db().getPersonalStuffWithServerID(7).getConsume_date().startsWith(LocalDate.now().toString()));
		assertEquals("0000-00-00 00:00:00", db().getPersonalStuffWithServerID(8).getConsume_date());
	}

	@Test
	public void backReturnsToTheShopAssistantThatOpenedIt() {
		HomeActivity home = home("Ann");
		// Opens the list from the shop assistant instead of from home, so the back press must
		// return there.
		Activity list = tapTo(tapTo(home, R.id.relShopping), R.id.relEatByList);
		list.onBackPressed();
		assertTrue(follow(list) instanceof ShopAssistActivity);
	}
}
