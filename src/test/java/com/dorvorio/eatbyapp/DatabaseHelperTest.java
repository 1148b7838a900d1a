package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.model.ShoppingItem;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The DatabaseHelper rules that the EatBy list and the shopping assistant rest on. */
public class DatabaseHelperTest extends AppTestCase {

	private DatabaseHelper db;

	private int product(String name, int days) {
		Products p = new Products();
		p.setName(name);
		p.setConsume_date(LocalDate.now().plusDays(days).toString());
		return (int) db.insert(p);
	}

	private PersonalStuff stuff(String name, int serverId, String image) {
		PersonalStuff s = new PersonalStuff();
		s.setName(name);
		s.setServer_id(serverId);
		s.setImage_link(image);
		s.setId((int) db.insert(s));
		return s;
	}

	@Test
	public void tagsSurviveTheRoundTrip() {
		db = db();
		db.createTables();
		for (Tag tag : Tag.values()) {
			Products p = new Products();
			p.setTag(tag);
			assertEquals(tag, db.getProduct((int) db.insert(p)).getTag());
			PersonalStuff s = new PersonalStuff();
			s.setTag(tag);
			assertEquals(tag, db.getPersonalStuff((int) db.insert(s)).getTag());
		}
		assertNull(db.getProduct(product("Milk", 0)).getTag());
		int id = (int) db.insert(new ShoppingItem());
		Cursor c = db.getReadableDatabase().rawQuery("SELECT tag FROM shopping_items WHERE id=" + id, null);
		c.moveToFirst();
		assertEquals("0", c.getString(0));
		c.close();
		assertNull(db.getShoppingItem(id).getTag());
	}

	@Test
	public void productListDropsExpiredOrdersByDateAndGroupsNames() {
		db = db();
		db.createTables();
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
		for (Products p : db.getProductList(true)) names.add(p.getName());
		assertEquals(3, names.size());
		assertTrue(names.containsAll(List.of("Bread", "Milk", "Jam")));
		product("Eggs", 1);
		assertEquals(2, db.getExpiringProductsCount(t.plusDays(1).toString()));
		assertEquals(0, db.getExpiringProductsCount(t.plusDays(4).toString()));
	}

	@Test
	public void serverIdsLinkStuffAndShoppingItems() {
		db = db();
		db.createTables();
		assertEquals(0, db.getLastShoppingItemID());
		stuff("Jam", 4, "/jam.jpg");
		PersonalStuff milk = stuff("Milk", 7, "/milk.jpg");
		ShoppingItem item = new ShoppingItem();
		item.setName("Milk");
		item.setTag(Tag.FRIDGE);
		item.setBase_id(milk.getId());
		item.setServer_id(7);
		item.setQty(1);
		int id = (int) db.insert(item);
		milk.setChild_id(id);
		db.update(milk);
		assertEquals(id, db.getLastShoppingItemID());

		PersonalStuff found = db.getPersonalStuffWithServerID(7);
		assertEquals("Milk", found.getName());
		assertEquals(id, found.getChild_id());
		assertEquals(milk.getId(), db.getShoppingItemWithServerID(7).getBase_id());
		assertNull(db.getShoppingItemWithServerID(4));
		assertNull(db.getPersonalStuffWithServerID(9));
		assertTrue(db.isStuffExists(4));
		assertFalse(db.isStuffExists(9));
		assertEquals("/milk.jpg", db.getStuffImageLink(7));
		assertNull(db.getStuffImageLink(9));

		ShoppingItem change = new ShoppingItem();
		change.setId(id);
		change.setQty(3);
		change.setSelected(true);
		db.update(change);
		ShoppingItem read = db.getShoppingItem(id);
		assertEquals("Milk", read.getName());
		assertEquals(Tag.FRIDGE, read.getTag());
		assertEquals(milk.getId(), read.getBase_id());
		assertEquals(3, read.getQty());
		assertTrue(read.isSelected());
	}
}
