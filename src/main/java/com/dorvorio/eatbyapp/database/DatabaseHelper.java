/*
 * Keeps an app's products, shopping items, personal items and saved tip dates in one local SQLite
 * file, "eatby.db", and maps rows to and from the model objects. Callers get the single shared
 * helper through getInstance and must call createTables before anything else, because onCreate
 * builds no tables. Every public method follows the same pattern: open() fetches the writable
 * database into a shared field, one query or write runs, then close() shuts it again. Tag codes
 * are stored as text and turned back into Tag values by setTag when rows are read.
 */
package com.dorvorio.eatbyapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.model.ShoppingItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class responsible for CRUD operations in the database
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {
   /**
    * Set again by each open(); it is only meaningful between a method's open() and close() calls.
    */
   private SQLiteDatabase database;
   /**
    * Shared scratch holder that each insert and update call replaces with a fresh object before
    * filling it.
    */
   private ContentValues values;
   /**
    * Shared by the read methods, and each of them closes it before returning; the tip-date methods
    * use a local cursor instead.
    */
   private Cursor cursor;
   /**
    * Created lazily by getInstance; open() reads the database through this instance rather than
    * through this.
    */
   private static DatabaseHelper instance;

   /**
    * Schema version 1 is passed here, so onUpgrade runs only when this number is raised.
    */
   private DatabaseHelper(Context context) {
      super(context, "eatby.db", null, 1);
   }

   /**
    * Returns the shared instance, creating it on first use.
    */
   public static DatabaseHelper getInstance(Context context) {
      // Only the first call's context builds the helper; contexts passed on later calls are
      // ignored.
      if(instance == null)
         instance = new DatabaseHelper(context);

      return instance;
   }

   /**
    * Called at the start of every data method and paired with close() at its end, so no connection
    * stays open between calls.
    */
   private void open() {
      database = instance.getWritableDatabase();
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
   }

   /**
    * Drops all four tables without recreating them; the next createTables call rebuilds them empty
    * because each CREATE uses IF NOT EXISTS.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      db.execSQL("DROP TABLE IF EXISTS products");
      db.execSQL("DROP TABLE IF EXISTS tipdate");
      db.execSQL("DROP TABLE IF EXISTS shopping_items");
      db.execSQL("DROP TABLE IF EXISTS personal_stuff");
   }

   /**
    * Must run before any query, since a query on a table that does not exist throws
    * SQLiteException; calling it again does not touch existing data.
    */
   public void createTables() {
      open();
      database
         .execSQL("CREATE TABLE IF NOT EXISTS products (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, image_link VARCHAR, tag VARCHAR, barcode VARCHAR, consume_date VARCHAR, editable INTEGER, server_id INTEGER)");
      database
         .execSQL("CREATE TABLE IF NOT EXISTS tipdate(id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT);");
      database
         .execSQL("CREATE TABLE IF NOT EXISTS shopping_items (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, image_link VARCHAR, tag VARCHAR, barcode VARCHAR, selected INTEGER, add_disabled INTEGER, add_eatby INTEGER, qty INTEGER, base_id INTEGER, server_id INTEGER)");
      database
         .execSQL("CREATE TABLE IF NOT EXISTS personal_stuff (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, image_link VARCHAR, tag VARCHAR, barcode VARCHAR, consume_date INTEGER, child_id INTEGER, server_id INTEGER)");
      close();
   }

   /**
    * Abstracted insert method
    */
   private long insert(String table_name, ContentValues contentValues) {
      // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
      open();
      long row_id = database.insert(table_name, null, contentValues);
      close();
      return row_id;
   }

   /**
    * Abstracted update method
    */
   private long update(String table_name, ContentValues values, String where_claus) {
      open();
      // SQLiteDatabase.update returns the number of rows changed, so row_id holds a count (0 or 1
      // for an id match), not an id.
      long row_id = database.update(table_name, values, where_claus, null);
      close();
      return row_id;
   }

   /**
    * Abstracted delete method
    */
   private int delete(String table_name, String where_claus) {
      open();
      // Returns how many rows matched the where clause; 0 means nothing was deleted.
      int rows = database.delete(table_name, where_claus, null);
      close();
      return rows;
   }

   /**
    * A null tag or barcode leaves that column NULL, which setTag later skips, so the read-back
    * product has no tag.
    */
   public long insert(Products product) {
      values = new ContentValues();
      values.put("name", product.getName());
      values.put("image_link", product.getImage_link());
      if(product.getTag() != null)
         values.put("tag", product.getTag().getValue());
      if(product.getBarcode() != null)
         values.put("barcode", product.getBarcode());

      values.put("consume_date", product.getConsume_date());
      if(product.isEditable())
         values.put("editable", 1);
      else
         values.put("editable", 0);

      values.put("server_id", product.getServer_id());

      return insert("products", values);
   }

   /**
    * Null fields and a server_id of 0 or less are left out, so the stored values stay as they
    * were; editable is always written, so a false value clears a stored 1.
    */
   public long update(Products newProduct) {
      values = new ContentValues();
      if(newProduct.getName() != null)
         values.put("name", newProduct.getName());
      if(newProduct.getImage_link() != null)
         values.put("image_link", newProduct.getImage_link());
      if(newProduct.getTag() != null)
         values.put("tag", newProduct.getTag().getValue());
      if(newProduct.getBarcode() != null)
         values.put("barcode", newProduct.getBarcode());

      if(newProduct.isEditable())
         values.put("editable", 1);
      else
         values.put("editable", 0);

      if(newProduct.getConsume_date() != null)
         values.put("consume_date", newProduct.getConsume_date());
      if(newProduct.getServer_id() > 0)
         values.put("server_id", newProduct.getServer_id());

      // Matches on the local row id, so a product whose id was never set from the database updates
      // nothing and returns 0.
      return update("products", values, "id=" + newProduct.getId());
   }

   /**
    * Fetch a product list from database depending on parameter unique_names
    */
   public List<Products> getProductList(boolean unique_names) {
      List<Products> list = new ArrayList<>();

      // Dates are compared as text; with zero-padded yyyy-MM-dd values text order matches date
      // order, so stored consume_date values need the same format for the filter and sort to hold.
      String today_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
      open();
      // With unique_names true the rows are grouped by name, giving one row per distinct name;
      // which member of each group supplies the other columns is not fixed by the query. Rows are
      // sorted by consume_date, soonest first.
      cursor =
         database.query("products", new String[] {
            "id", "name", "image_link", "tag", "barcode", "consume_date", "editable", "server_id"
         }, "consume_date >= '" + today_date + "'", null,
            (unique_names ? "name" : null), null, "consume_date");
      while(cursor.moveToNext()) {
         Products product = new Products();
         product.setId(cursor.getInt(0));
         product.setName(cursor.getString(1));
         product.setImage_link(cursor.getString(2));
         setTag(cursor.getString(3), product);
         product.setBarcode(cursor.getString(4));
         product.setConsume_date(cursor.getString(5));
         // Only a stored 1 becomes true; 0, NULL (read as 0) or any other number becomes false.
         if(cursor.getInt(6) == 1)
            product.setEditable(true);
         else
            product.setEditable(false);
         product.setServer_id(cursor.getInt(7));

         list.add(product);
      }

      cursor.close();
      close();

      return list;
   }

   /**
    * Get the instances of products that are about to expire on passed date. Not the number of different products, by product name.
    */
   public int getExpiringProductsCount(String date) {
      open();
      // LIKE with no wildcard in date acts as an equality test that ignores ASCII case; a caller
      // may pass % or _ to match a range. The count is of rows, so two rows with the same name
      // count as 2.
      cursor =
         database.query("products", new String[] {
            "id"
         }, "consume_date LIKE ?", new String[] {
            date
         }, null, null, null);
      int count = cursor.getCount();
      cursor.close();
      close();
      return count;
   }

   /**
    * Fetch a product with specified id
    */
   public Products getProduct(int id) {
      Products product = null;
      open();
      cursor =
         database.query("products", new String[] {
            "id", "name", "image_link", "tag", "barcode", "consume_date", "editable", "server_id"
         }, "id=" + id, null, null, null,
            "consume_date");
      // Returns null when no row has this id.
      if(cursor.moveToNext()) {
         product = new Products();
         product.setId(cursor.getInt(0));
         product.setName(cursor.getString(1));
         product.setImage_link(cursor.getString(2));
         setTag(cursor.getString(3), product);
         product.setBarcode(cursor.getString(4));
         product.setConsume_date(cursor.getString(5));
         if(cursor.getInt(6) == 1)
            product.setEditable(true);
         else
            product.setEditable(false);
         product.setServer_id(cursor.getInt(7));
      }
      cursor.close();
      close();

      return product;
   }

   public List<String> getProductNames() {
      List<String> names = new ArrayList<>();

      String today_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
      open();
      // Names are returned as stored, so repeats appear once per row; unlike getProductList there
      // is no grouping or sort.
      cursor =
         database.query("products", new String[] {
            "name"
         }, "consume_date >= '" + today_date + "'", null, null, null, null);
      while(cursor.moveToNext()) {
         names.add(cursor.getString(0));
      }
      cursor.close();
      close();

      return names;
   }

   private void setTag(String value, Products product) {
      if(value != null) {
         // A non-numeric stored value makes Integer.parseInt throw NumberFormatException; codes
         // outside 1 to 6, such as the "0" written for items without a tag, leave the tag unset.
         switch(Integer.parseInt(value)) {
            case 1:
               product.setTag(Tag.FRIDGE);
               break;
            case 2:
               product.setTag(Tag.FROZEN);
               break;
            case 3:
               product.setTag(Tag.CUPBOARD);
               break;
            case 4:
               product.setTag(Tag.OPEN);
               break;
            case 5:
               product.setTag(Tag.PERSONAL);
               break;
            case 6:
               product.setTag(Tag.HOUSEHOLD);
               break;
         }
      }
   }

   public int deleteProduct(int row_id) {
      return delete("products", "id=" + row_id);
   }

   public void updateDate(String date, int id) {
      open();
      // This local ContentValues hides the shared field, so the shared holder is left unchanged.
      ContentValues values = new ContentValues();
      values.put("date", date);
      database.update("tipdate", values, "id=" + id, null);
      close();
   }

   public void insertDate(String date) {
      open();
      ContentValues values = new ContentValues();
      values.put("date", date);
      // The result of insert is not returned, so a failed insert (-1) is not reported to the
      // caller.
      database.insert("tipdate", null, values);
      close();
   }

   /**
    * Returns the date passed in when at least one row stores it, and an empty string when none
    * does.
    */
   public String getDate(String date) {
      String lastDate = "";
      open();
      Cursor cursor = database.query("tipdate", null, "date=?", new String[] {date}, null, null, null);
      while(cursor.moveToNext()) {
         lastDate = cursor.getString(cursor.getColumnIndex("date"));
      }
      cursor.close();
      close();
      return lastDate;
   }

   public String getLastDate() {
      String lastDate = "";
      open();
      // Reads only the row whose id is 95; if that row is missing the result is an empty string.
      Cursor cursor = database.query("tipdate", null, "id=95", null, null, null, null);
      while(cursor.moveToNext()) {
         lastDate = cursor.getString(cursor.getColumnIndex("date"));
      }
      cursor.close();
      close();
      return lastDate;
   }

   /**
    * With several matching rows the id of the last one the cursor returns wins; 0 means no match.
    */
   public int getid(String date) {
      int id = 0;
      open();
      Cursor cursor = database.query("tipdate", null, "date=?", new String[] {date}, null, null, null);
      while(cursor.moveToNext()) {
         id = cursor.getInt(cursor.getColumnIndex("id"));
      }
      cursor.close();
      close();
      return id;
   }

   /**
    * A null tag is stored as "0", which setTag reads back as no tag; the three flags are stored as
    * 1 or 0.
    */
   public long insert(ShoppingItem item) {
      values = new ContentValues();
      values.put("name", item.getName());
      values.put("image_link", item.getImage_link());
      values.put("barcode", item.getBarcode());
      if(item.getTag() != null)
         values.put("tag", item.getTag().getValue());
      else
         values.put("tag", "0");

      if(item.isSelected())
         values.put("selected", 1);
      else
         values.put("selected", 0);

      if(item.isAddDisabled())
         values.put("add_disabled", 1);
      else
         values.put("add_disabled", 0);

      if(item.isAddToEatby())
         values.put("add_eatby", 1);
      else
         values.put("add_eatby", 0);

      values.put("qty", item.getQty());
      values.put("base_id", item.getBase_id());
      values.put("server_id", item.getServer_id());

      return insert("shopping_items", values);
   }

   /**
    * Tag and base_id are never written here, so they keep their inserted values; qty, server_id
    * and the three flags are always overwritten, while name, image_link and barcode change only
    * when non-null.
    */
   public long update(ShoppingItem newItem) {
      values = new ContentValues();
      if(newItem.getName() != null)
         values.put("name", newItem.getName());
      if(newItem.getImage_link() != null)
         values.put("image_link", newItem.getImage_link());
      if(newItem.getBarcode() != null)
         values.put("barcode", newItem.getBarcode());

      if(newItem.isSelected())
         values.put("selected", 1);
      else
         values.put("selected", 0);

      if(newItem.isAddDisabled())
         values.put("add_disabled", 1);
      else
         values.put("add_disabled", 0);

      if(newItem.isAddToEatby())
         values.put("add_eatby", 1);
      else
         values.put("add_eatby", 0);

      values.put("qty", newItem.getQty());
      values.put("server_id", newItem.getServer_id());

      return update("shopping_items", values, "id=" + newItem.getId());
   }

   public List<ShoppingItem> getShoppingItemList() {
      List<ShoppingItem> list = new ArrayList<>();

      open();
      // The tag column is VARCHAR, so ordering compares text: "0" items come first, and a
      // multi-digit code would sort by its first character.
      cursor =
         database.query("shopping_items", new String[] {
            "id", "name", "image_link", "barcode", "tag", "selected", "add_disabled", "add_eatby", "qty", "base_id", "server_id"
         }, null, null, null, null, "tag");
      while(cursor.moveToNext()) {
         ShoppingItem item = new ShoppingItem();
         item.setId(cursor.getInt(0));
         item.setName(cursor.getString(1));
         item.setImage_link(cursor.getString(2));
         item.setBarcode(cursor.getString(3));
         // Here the tag is the fifth selected column, unlike the products queries, so the index
         // follows this projection.
         setTag(cursor.getString(4), item);

         if(cursor.getInt(5) == 1)
            item.setSelected(true);
         else
            item.setSelected(false);

         if(cursor.getInt(6) == 1)
            item.setAddDisabled(true);
         else
            item.setAddDisabled(false);

         if(cursor.getInt(7) == 1)
            item.setAddToEatby(true);
         else
            item.setAddToEatby(false);

         item.setQty(cursor.getInt(8));
         item.setBase_id(cursor.getInt(9));
         item.setServer_id(cursor.getInt(10));

         list.add(item);
      }
      cursor.close();
      close();

      return list;
   }

   public ShoppingItem getShoppingItem(int rowId) {
      ShoppingItem item = null;

      open();
      cursor =
         database.query("shopping_items", new String[] {
            "id", "name", "image_link", "barcode", "tag", "selected", "add_disabled", "add_eatby", "qty", "base_id", "server_id"
         }, "id=" + rowId, null, null, null,
            "tag");
      if(cursor.moveToNext()) {
         item = new ShoppingItem();
         item.setId(cursor.getInt(0));
         item.setName(cursor.getString(1));
         item.setImage_link(cursor.getString(2));
         item.setBarcode(cursor.getString(3));
         setTag(cursor.getString(4), item);

         if(cursor.getInt(5) == 1)
            item.setSelected(true);
         else
            item.setSelected(false);

         if(cursor.getInt(6) == 1)
            item.setAddDisabled(true);
         else
            item.setAddDisabled(false);

         if(cursor.getInt(7) == 1)
            item.setAddToEatby(true);
         else
            item.setAddToEatby(false);

         item.setQty(cursor.getInt(8));
         item.setBase_id(cursor.getInt(9));
         item.setServer_id(cursor.getInt(10));
      }
      cursor.close();
      close();

      return item;
   }

   public ShoppingItem getShoppingItemWithServerID(int serverID) {
      ShoppingItem item = null;

      open();
      cursor =
         database.query("shopping_items", new String[] {
            "id", "name", "image_link", "barcode", "tag", "selected", "add_disabled", "add_eatby", "qty", "base_id", "server_id"
         }, "server_id=" + serverID, null, null, null,
            "tag");
      // If several rows share a server id, the first in tag order is returned; null when none
      // match.
      if(cursor.moveToNext()) {
         item = new ShoppingItem();
         item.setId(cursor.getInt(0));
         item.setName(cursor.getString(1));
         item.setImage_link(cursor.getString(2));
         item.setBarcode(cursor.getString(3));
         setTag(cursor.getString(4), item);

         if(cursor.getInt(5) == 1)
            item.setSelected(true);
         else
            item.setSelected(false);

         if(cursor.getInt(6) == 1)
            item.setAddDisabled(true);
         else
            item.setAddDisabled(false);

         if(cursor.getInt(7) == 1)
            item.setAddToEatby(true);
         else
            item.setAddToEatby(false);

         item.setQty(cursor.getInt(8));
         item.setBase_id(cursor.getInt(9));
         item.setServer_id(cursor.getInt(10));
      }
      cursor.close();
      close();

      return item;
   }

   public int getLastShoppingItemID() {
      int rowId = 0;

      open();
      // MAX on an empty table still yields one row holding NULL, which getInt reads as 0, so 0
      // means the table is empty.
      cursor = database.rawQuery("SELECT MAX(id) FROM shopping_items", null);
      if(cursor.moveToNext()) {
         rowId = cursor.getInt(0);
      }
      cursor.close();
      close();

      return rowId;
   }

   public int deleteShoppingItem(int rowId) {
      return delete("shopping_items", "id=" + rowId);
   }

   public long insert(PersonalStuff item) {
      values = new ContentValues();
      values.put("name", item.getName());
      values.put("image_link", item.getImage_link());
      if(item.getTag() == null)
         values.put("tag", "0");
      else
         values.put("tag", item.getTag().getValue());

      values.put("barcode", item.getBarcode());
      values.put("consume_date", item.getConsume_date());
      values.put("child_id", item.getChild_id());
      values.put("server_id", item.getServer_id());

      return insert("personal_stuff", values);
   }

   /**
    * Every column is written, including nulls, so unlike the other update methods a null field
    * here clears the stored value.
    */
   public long update(PersonalStuff newItem) {
      values = new ContentValues();
      values.put("name", newItem.getName());
      values.put("image_link", newItem.getImage_link());
      if(newItem.getTag() == null)
         values.put("tag", "0");
      else
         values.put("tag", newItem.getTag().getValue());
      values.put("barcode", newItem.getBarcode());
      values.put("consume_date", newItem.getConsume_date());
      values.put("child_id", newItem.getChild_id());
      values.put("server_id", newItem.getServer_id());

      return update("personal_stuff", values, "id=" + newItem.getId());
   }

   public int deletePersonalStuff(int rowId) {
      return delete("personal_stuff", "id=" + rowId);
   }

   public List<PersonalStuff> getPersonalStuffList() {
      List<PersonalStuff> list = new ArrayList<>();

      open();
      cursor =
         database.rawQuery("SELECT * FROM personal_stuff ORDER BY consume_date DESC", null);
      while(cursor.moveToNext()) {
         PersonalStuff item = new PersonalStuff();
         item.setId(cursor.getInt(0));
         item.setName(cursor.getString(1));
         item.setImage_link(cursor.getString(2));
         setTag(cursor.getString(3), item);
         item.setBarcode(cursor.getString(4));
         // consume_date is declared INTEGER for this table but read as a string, so the caller
         // gets the stored value in text form.
         item.setConsume_date(cursor.getString(5));
         item.setChild_id(cursor.getInt(6));
         item.setServer_id(cursor.getInt(7));

         list.add(item);
      }
      cursor.close();
      close();

      return list;
   }

   public PersonalStuff getPersonalStuff(int rowId) {
      PersonalStuff item = null;

      open();
      // Returns null when no row has this id; the column indexes follow the same SELECT * order as
      // getPersonalStuffList.
      cursor = database.rawQuery("SELECT * FROM personal_stuff WHERE id=" + rowId, null);
      if(cursor.moveToNext()) {
         item = new PersonalStuff();
         item.setId(cursor.getInt(0));
         item.setName(cursor.getString(1));
         item.setImage_link(cursor.getString(2));
         setTag(cursor.getString(3), item);
         item.setBarcode(cursor.getString(4));
         item.setConsume_date(cursor.getString(5));
         item.setChild_id(cursor.getInt(6));
         item.setServer_id(cursor.getInt(7));
      }
      cursor.close();
      close();

      return item;
   }

   public PersonalStuff getPersonalStuffWithServerID(int serverID) {
      PersonalStuff item = null;

      open();
      cursor = database.rawQuery("SELECT * FROM personal_stuff WHERE server_id=" + serverID, null);
      if(cursor.moveToNext()) {
         item = new PersonalStuff();
         item.setId(cursor.getInt(0));
         item.setName(cursor.getString(1));
         item.setImage_link(cursor.getString(2));
         setTag(cursor.getString(3), item);
         item.setBarcode(cursor.getString(4));
         item.setConsume_date(cursor.getString(5));
         item.setChild_id(cursor.getInt(6));
         item.setServer_id(cursor.getInt(7));
      }
      cursor.close();
      close();

      return item;
   }

   /**
    * moveToFirst is true exactly when at least one row has this server id.
    */
   public boolean isStuffExists(int server_id) {
      open();
      cursor = database.rawQuery("SELECT id FROM personal_stuff WHERE server_id=" + server_id, null);
      boolean exists = cursor.moveToFirst();
      cursor.close();
      close();
      return exists;
   }

   /**
    * Returns null both when no row matches and when the matching row's image_link is NULL, so the
    * two cases cannot be told apart.
    */
   public String getStuffImageLink(int server_id) {
      String image_link = null;

      open();
      cursor = database.query("personal_stuff", new String[]{"image_link"},
                                   "server_id=" + server_id, null,
                                   null, null, null);
      if(cursor.moveToNext()) {
         image_link = cursor.getString(0);
      }
      cursor.close();
      close();

      return image_link;
   }

}
