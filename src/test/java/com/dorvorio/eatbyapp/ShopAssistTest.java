/*
 * Drives the shopping-assistant screen end to end. Helpers seed the database with personal stuff
 * and shopping items, open the screen from home, then tap, hold or scroll rows of the stuff list
 * (linSelect) and the shopping list (linShopping), checking both the views and the stored records.
 * A shopping item points to its stuff by base_id, and the stuff points back by child_id. The tests
 * check that this link is set when an item is added and reset to 0 when it is removed. Dialog
 * answers go to the latest alert dialog, so each tap that opens one must be answered before the
 * next check.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.model.ShoppingItem;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The shopping assistant. */
public class ShopAssistTest extends AppTestCase {

	/**
	 * Set only by open(), so each test must call open() before using row, names or tapIn.
	 */
	private ShopAssistActivity sa;

	/**
	 * Stores one personal stuff record and returns its new id. A larger day gives a later consume
	 * date, which the recent sort shows first.
	 */
	private int stuff(String name, Tag tag, int day) {
		db().createTables();
		PersonalStuff s = new PersonalStuff();
		s.setName(name);
		s.setTag(tag);
		// The day is pasted in as one digit, so it must be 1 to 9. Day 3 gives "2024-01-03
		// 10:00:00.000", but day 10 would give "2024-01-010".
		s.setConsume_date("2024-01-0" + day + " 10:00:00.000");
		// The server id is the day plus 10, so day 2 gets server id 12.
		s.setServer_id(day + 10);
		return (int) db().insert(s);
	}

	/**
	 * Puts an existing stuff record on the shopping list, copying its name, tag and server id. The
	 * stuff id must already be stored, because its record is read first.
	 */
	private void shop(int stuffId, int qty, boolean selected, boolean added) {
		PersonalStuff s = db().getPersonalStuff(stuffId);
		ShoppingItem i = new ShoppingItem();
		i.setName(s.getName());
		i.setTag(s.getTag());
		i.setBase_id(stuffId);
		i.setServer_id(s.getServer_id());
		i.setQty(qty);
		i.setSelected(selected);
		i.setAddToEatby(added);
		// The item's id exists only after the insert, so the stuff's child_id can be written and
		// updated only after that.
		s.setChild_id((int) db().insert(i));
		db().update(s);
	}

	/**
	 * Home is opened for Ann, whose name the header shows as "Ann's Stuff". The cast fails if
	 * tapping relShopping does not lead to ShopAssistActivity.
	 */
	private void open() {
		HomeActivity home = home("Ann");
		sa = (ShopAssistActivity) tapTo(home, R.id.relShopping);
	}

	/**
	 * Row i is the i-th child of the list's container, in display order. It is null if i is past
	 * the last row.
	 */
	private View row(int list, int i) {
		return ((ViewGroup) sa.findViewById(list)).getChildAt(i);
	}

	private void tapIn(int list, int i, int id) {
		View v = row(list, i);
		(id == 0 ? v : v.findViewById(id)).performClick();
		idle();
	}

	private List<String> names(int list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) sa.findViewById(list)).getChildCount(); i++)
			out.add(((TextView) row(list, i).findViewById(R.id.tvName)).getText().toString());
		return out;
	}

	/**
	 * Clicks the given button of the most recently created alert dialog, so the tap that opens the
	 * dialog must come just before this call.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * The first stored shopping item. The tests call this only when that item is the one under
	 * test.
	 */
	private ShoppingItem item() {
		return db().getShoppingItemList().get(0);
	}

	@Test
	public void stuffGoesOnAndOffTheListIsTickedAndCounted() {
		// Milk (day 2) is newer than Soap (day 1), so Milk is listed first.
		int milk = stuff("Milk", Tag.FRIDGE, 2);
		stuff("Soap", Tag.HOUSEHOLD, 1);
		open();
		assertEquals("Ann's Stuff", ((TextView) sa.findViewById(R.id.linSelectHeader).findViewById(R.id.tvEatByHeader)).getText().toString());
		assertEquals(List.of("Milk", "Soap"), names(R.id.linSelect));

		// The first tap on the option icon adds Milk with quantity 1 and links both records. The
		// second tap removes the item and clears the link.
		tapIn(R.id.linSelect, 0, R.id.ivOption);
		assertEquals(List.of("Milk"), names(R.id.linShopping));
		assertEquals(1, item().getQty());
		assertEquals(milk, item().getBase_id());
		assertEquals(item().getId(), db().getPersonalStuff(milk).getChild_id());
		tapIn(R.id.linSelect, 0, R.id.ivOption);
		assertEquals(0, db().getShoppingItemList().size());
		assertEquals(0, db().getPersonalStuff(milk).getChild_id());
		assertEquals(0, ((ViewGroup) sa.findViewById(R.id.linShopping)).getChildCount());

		tapIn(R.id.linSelect, 0, R.id.ivOption);
		tapIn(R.id.linShopping, 0, 0);
		assertTrue(item().isSelected());
		tapIn(R.id.linShopping, 0, 0);
		assertFalse(item().isSelected());
		// The quantity stops at 9: ten taps from 1 leave 9, not 11.
		for (int i = 0; i < 10; i++) tapIn(R.id.linShopping, 0, R.id.tvAddOne);
		assertEquals(9, item().getQty());
		for (int i = 0; i < 8; i++) tapIn(R.id.linShopping, 0, R.id.tvReduceOne);
		assertEquals(1, item().getQty());
		// Reducing from 1 asks for confirmation. No keeps the quantity at 1, and yes deletes the
		// item and unlinks Milk.
		tapIn(R.id.linShopping, 0, R.id.tvReduceOne);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, item().getQty());
		tapIn(R.id.linShopping, 0, R.id.tvReduceOne);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, db().getShoppingItemList().size());
		assertEquals(0, db().getPersonalStuff(milk).getChild_id());
		assertEquals(0, ((ViewGroup) sa.findViewById(R.id.linShopping)).getChildCount());
	}

	@Test
	public void rowsExpandMoveUnitsToTheEatByListAndDelete() {
		shop(stuff("Milk", Tag.FRIDGE, 3), 2, false, false);
		shop(stuff("Eggs", Tag.FROZEN, 2), 1, false, false);
		int soap = stuff("Soap", Tag.HOUSEHOLD, 1);
		shop(soap, 1, false, false);
		open();
		assertEquals(List.of("Milk", "Eggs", "Soap"), names(R.id.linShopping));

		// A long click expands a row. Long-clicking another row collapses the first, and the
		// one-second idle lets delayed looper work finish before visibility is read.
		row(R.id.linShopping, 0).performLongClick();
		assertEquals(View.VISIBLE, row(R.id.linShopping, 0).findViewById(R.id.linExpand).getVisibility());
		row(R.id.linShopping, 1).performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, row(R.id.linShopping, 0).findViewById(R.id.linExpand).getVisibility());
		assertEquals(View.VISIBLE, row(R.id.linShopping, 1).findViewById(R.id.linExpand).getVisibility());

		LocalDate day = LocalDate.now().plusDays(3);
		// Each confirmed date moves one unit of Milk to the EatBy list. Pass 1 leaves quantity 1
		// and one product with addToEatby false. Pass 2 leaves quantity 0 and two products with
		// addToEatby true.
		for (int n = 1; n <= 2; n++) {
			tapIn(R.id.linShopping, 0, R.id.ivOption);
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePickerDialog counts months from 0, hence the minus 1.
			picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
			answer(DialogInterface.BUTTON_POSITIVE);
			ShoppingItem milk = db().getShoppingItemList().get(0);
			assertEquals(2 - n, milk.getQty());
			assertEquals(n == 2, milk.isAddToEatby());
			List<Products> eatBy = db().getProductList(false);
			assertEquals(n, eatBy.size());
			assertEquals("Milk", eatBy.get(n - 1).getName());
			assertEquals(Tag.FRIDGE, eatBy.get(n - 1).getTag());
			// The product keeps only the picked date in yyyy-MM-dd form, without a time.
			assertEquals(day.toString(), eatBy.get(n - 1).getConsume_date());
		}
		// Once every unit has moved, the option icon shows the tick animation. Tapping it opens no
		// new picker, so the latest dialog is still the dismissed one.
		assertEquals(R.drawable.tick_animation, shadowOf(((ImageView) row(R.id.linShopping, 0).findViewById(R.id.ivOption)).getDrawable()).getCreatedFromResId());
		tapIn(R.id.linShopping, 0, R.id.ivOption);
		assertFalse("the tick opens no date picker", ShadowDialog.getLatestDialog().isShowing());
		// A tap on a row that is fully moved leaves it unselected.
		tapIn(R.id.linShopping, 0, 0);
		assertFalse(item().isSelected());

		// Row 2 is Soap. Deleting it clears Soap's child_id.
		row(R.id.linShopping, 2).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Milk", "Eggs"), names(R.id.linShopping));
		assertEquals(0, db().getPersonalStuff(soap).getChild_id());
		// The stuff list is in date order Milk, Eggs, Soap, so row 1 is Eggs. Deleting Eggs there
		// also removes its shopping item.
		row(R.id.linSelect, 1).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Milk"), names(R.id.linShopping));
		assertEquals(List.of("Milk", "Soap"), names(R.id.linSelect));
	}

	@Test
	public void sortsOrderTheStuff() {
		// The days run 1 to 7 in array order, so the recent order is the arrays reversed.
		String[] names = { "Egg", "Apple", "cherry", "banana", "Date", "fig", "Grape" };
		Tag[] tags = { Tag.HOUSEHOLD, Tag.OPEN, Tag.FRIDGE, Tag.FROZEN, Tag.FRIDGE, Tag.PERSONAL, Tag.CUPBOARD };
		for (int i = 0; i < names.length; i++) stuff(names[i], tags[i], i + 1);
		open();
		List<String> recent = List.of("Grape", "fig", "Date", "banana", "cherry", "Apple", "Egg");
		assertEquals(recent, names(R.id.linSelect));
		tap(sa, R.id.tvTags);
		// The expected order follows the tags: FRIDGE (cherry, Date), FROZEN, CUPBOARD, OPEN,
		// PERSONAL, HOUSEHOLD.
		List<String> byTag = List.of("cherry", "Date", "banana", "Grape", "Apple", "fig", "Egg");
		assertEquals(byTag, names(R.id.linSelect));
		tapIn(R.id.linSelect, 0, R.id.ivOption); // a change to the shopping list keeps the sort
		assertEquals(byTag, names(R.id.linSelect));
		tap(sa, R.id.tvABC);
		// Upper and lower case are sorted together: "banana" falls between "Apple" and "cherry",
		// where a plain string order would put every capital first.
		List<String> abc = List.of("Apple", "banana", "cherry", "Date", "Egg", "fig", "Grape");
		assertEquals(abc, names(R.id.linSelect));
		tapIn(R.id.linSelect, 0, R.id.ivOption);
		assertEquals(abc, names(R.id.linSelect));
		tap(sa, R.id.tvRecent);
		assertEquals(recent, names(R.id.linSelect));
	}

	@Test
	public void clearMarkedClearAllAndShare() {
		// Milk is selected, Eggs has quantity 0 and is marked as added to EatBy, and Jam is a
		// plain item with quantity 2.
		int milk = stuff("Milk", Tag.FRIDGE, 1), eggs = stuff("Eggs", Tag.FROZEN, 2), jam = stuff("Jam", Tag.CUPBOARD, 3);
		shop(milk, 1, true, false);
		shop(eggs, 0, false, true);
		shop(jam, 2, false, false);
		open();

		tap(sa, R.id.relShare);
		Intent send = shadowOf(sa).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("EatBy App Shopping List", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text is a header naming the user, then one "quantity name" line per item in
		// list order, including quantity 0.
		assertEquals("EatBy App Shopping List sent by Ann\n\n1 Milk\n0 Eggs\n2 Jam\n\n", send.getStringExtra(Intent.EXTRA_TEXT));

		tap(sa, R.id.ivSettings);
		assertEquals(View.VISIBLE, sa.findViewById(R.id.linSettings).getVisibility());
		// Clear marked removes both the selected item and the one added to EatBy, leaving only
		// Jam, and closes the settings panel.
		tap(sa, R.id.btnClearMarked);
		assertEquals(View.GONE, sa.findViewById(R.id.linSettings).getVisibility());
		assertEquals(List.of("Jam"), names(R.id.linShopping));
		assertEquals(0, db().getPersonalStuff(milk).getChild_id());
		assertEquals(0, db().getPersonalStuff(eggs).getChild_id());
		assertEquals(item().getId(), db().getPersonalStuff(jam).getChild_id());
		// Clear all empties the list, and the last link, Jam's child_id, is reset.
		tap(sa, R.id.btnClearShopping);
		assertEquals(0, db().getShoppingItemList().size());
		assertEquals(0, db().getPersonalStuff(jam).getChild_id());
		assertEquals(0, ((ViewGroup) sa.findViewById(R.id.linShopping)).getChildCount());
	}

	@Test
	public void headersFloatWhileTheStuffHeaderIsScrolledAway() {
		// Nine items in each list make the scroll view tall enough to scroll.
		for (int i = 1; i <= 9; i++) shop(stuff("Item" + i, Tag.FRIDGE, i), 1, false, false);
		for (int i = 1; i <= 9; i++) stuff("More" + i, Tag.OPEN, i);
		open();
		View sv = sa.findViewById(R.id.svShopping);
		// Each case is a scroll offset, then the expected visibility of floating header 1 and
		// floating header 2. At the top, only header 2 shows. Far down, only header 1 shows. At
		// the shopping list's height, neither shows.
		int[][] cases = { { 100000, View.VISIBLE, View.GONE }, { 0, View.GONE, View.VISIBLE }, { sa.findViewById(R.id.linShopping).getHeight(), View.GONE, View.GONE } };
		for (int[] c : cases) {
			sv.scrollTo(0, c[0]);
			idle();
			assertEquals(c[1], sa.findViewById(R.id.linHideHeader1).getVisibility());
			assertEquals(c[2], sa.findViewById(R.id.linHideHeader2).getVisibility());
		}
		assertEquals("Ann's Stuff", ((TextView) sa.findViewById(R.id.linHideHeader1).findViewById(R.id.tvEatByHeader)).getText().toString());
	}
}
