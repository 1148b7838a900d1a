/*
 * Checks DatabaseHelper rules directly on the database that db() returns, and each test calls
 * createTables first. The first test seeds products at day offsets from today and reads them back
 * through getProductList, then counts them with getExpiringProductsCount. The flag on
 * getProductList switches between every unexpired row in date order and one row per name. The
 * second test reads shopping items back both through raw SQL and through getShoppingItem.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.model.ShoppingItem;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The DatabaseHelper rules that the EatBy list and the shopping assistant rest on. */
public class DatabaseHelperTest extends AppTestCase {

	/**
	 * Assigned at the start of each test, so product() can only run after db = db().
	 */
	private DatabaseHelper db;

	/**
	 * Sets the consume date to today plus days in ISO form, so -1 gives yesterday, and returns the
	 * row id that insert reports.
	 */
	private int product(String name, int days) {
		Products p = new Products();
		p.setName(name);
		p.setConsume_date(LocalDate.now().plusDays(days).toString());
		return (int) db.insert(p);
	}

	@Test
	public void productListDropsExpiredOrdersByDateAndGroupsNames() {
		db = db();
		db.createTables();
		// Dated yesterday, so it must be missing from both lists.
		product("Old", -1);
		product("Jam", 3);
		product("Milk", 1);
		product("Bread", 0);
		product("Milk", 2);
		List<String> names = new ArrayList<>();
		for (Products p : db.getProductList(false)) names.add(p.getName() + p.getConsume_date());
		LocalDate t = LocalDate.now();
		assertEquals(List.of("Bread" + t, "Milk" + t.plusDays(1), "Milk" + t.plusDays(2), "Jam" + t.plusDays(3)), names);
		names.clear();
		// With true, the two Milk rows collapse into one, leaving three names from four unexpired
		// products.
		for (Products p : db.getProductList(true)) names.add(p.getName());
		assertEquals(3, names.size());
		assertTrue(names.containsAll(List.of("Bread", "Milk", "Jam")));
		product("Eggs", 1);
		// Eggs and one Milk both fall on today plus one, so the count is 2; the count matches that
		// exact date, and nothing falls on today plus four.
		assertEquals(2, db.getExpiringProductsCount(t.plusDays(1).toString()));
		assertEquals(0, db.getExpiringProductsCount(t.plusDays(4).toString()));
	}

	@Test
	public void shoppingItemKeepsNoTagAsZeroAndUpdateKeepsNameTagAndBase() {
		db = db();
		db.createTables();
		// An item with no tag set; the raw query shows that the column holds "0", while
		// getShoppingItem reads that back as a null tag.
		int untagged = (int) db.insert(new ShoppingItem());
		Cursor c = db.getReadableDatabase().rawQuery("SELECT tag FROM shopping_items WHERE id=?", new String[] { String.valueOf(untagged) });
		c.moveToFirst();
		assertEquals("0", c.getString(0));
		c.close();
		assertNull(db.getShoppingItem(untagged).getTag());

		ShoppingItem item = new ShoppingItem();
		item.setName("Milk");
		item.setTag(Tag.FRIDGE);
		item.setBase_id(5);
		int id = (int) db.insert(item);
		// The change carries only id, qty and selected, yet name, tag and base id read back
		// unchanged, so update does not overwrite them with unset values.
		ShoppingItem change = new ShoppingItem();
		change.setId(id);
		change.setQty(3);
		change.setSelected(true);
		db.update(change);
		ShoppingItem read = db.getShoppingItem(id);
		assertEquals("Milk", read.getName());
		assertEquals(Tag.FRIDGE, read.getTag());
		assertEquals(5, read.getBase_id());
		assertEquals(3, read.getQty());
		assertTrue(read.isSelected());
	}
}
