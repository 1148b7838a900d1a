package com.dorvorio.eatbyapp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvorio.eatbyapp.library.IOUtils;
import com.dorvorio.eatbyapp.model.TipsDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tips of the day from the database shipped in the assets (tips.db, table tips: id,
 * title, description, image). The file is copied to the app's databases folder on first use,
 * since SQLite cannot open an asset directly.
 */
public class AssetsDatabaseHelper {

	private static final String DB_NAME = "tips.db";
	private static AssetsDatabaseHelper instance;
	private SQLiteDatabase database;

	private AssetsDatabaseHelper(Context context) {
		File file = context.getDatabasePath(DB_NAME);

		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				InputStream input = context.getAssets().open(DB_NAME);
				FileOutputStream output = new FileOutputStream(file);
				output.write(IOUtils.readBytes(input));
				output.close();
			}
		}
		catch (IOException error) {
			error.printStackTrace();
		}

		database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	public static AssetsDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AssetsDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the tip with this id, or null when there is none.
	 */
	public TipsDetails getTips(int id) {
		TipsDetails tips = null;
		Cursor cursor = database.rawQuery("SELECT title, description, image FROM tips WHERE id=?",
				new String[] { String.valueOf(id) });

		if (cursor.moveToNext()) {
			tips = new TipsDetails();
			tips.setTitle(cursor.getString(0));
			tips.setDesc(cursor.getString(1));
			tips.setImgUrl(cursor.getString(2));
		}
		cursor.close();

		return tips;
	}
}
