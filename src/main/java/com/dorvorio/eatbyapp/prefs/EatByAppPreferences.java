/*
 * Process-wide wrapper over the app's default SharedPreferences that keeps login, user, provider,
 * image path, upgrade and notification settings under fixed string keys. getInstance builds the
 * single object from the first Context it is given, and later contexts are ignored. Each setter
 * writes through one shared editor and commits at once. Each getter returns a fixed default when
 * its key is absent.
 */
package com.dorvorio.eatbyapp.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EatByAppPreferences {

	private static EatByAppPreferences instance;
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefs_editor;

	/**
	 * Private so that getInstance is the only way to get an object.
	 */
	private EatByAppPreferences(Context c) {

		this.context = c;
		initialize();
	}
	
	private void initialize() {

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs_editor = prefs.edit();
	}

	/**
	 * The Context from the first call is held for the life of the process.
	 */
	public static EatByAppPreferences getInstance(Context c) {

		if (instance == null) {
			instance = new EatByAppPreferences(c);
		}
		return instance;
	}
	
	public boolean isUpgraded() {
		return prefs.getBoolean("upgrade", false);
	}
	
	public void setUpgraded(boolean upgrade) {
		prefs_editor.putBoolean("upgrade", upgrade);
		// commit() saves synchronously and blocks the calling thread until the write is done;
		// every setter here does the same.
		prefs_editor.commit();
	}

	public void setUserID(int id) {
		prefs_editor.putInt("user_id", id);
		prefs_editor.commit();
	}

	public int getUserID() {
		// 0 is returned when no user id has been stored yet.
		return prefs.getInt("user_id", 0);
	}

	public void setLogin(boolean isLogin) {
		prefs_editor.putBoolean("login", isLogin);
		prefs_editor.commit();
	}

	public boolean isLogin() {
		return prefs.getBoolean("login", false);
	}

	public void setProvider(String name) {
		prefs_editor.putString("provider", name);
		prefs_editor.commit();
	}

	public String getProvider() {
		// null means no provider has been saved; name and image path work the same way.
		return prefs.getString("provider", null);
	}

	public void setName(String name) {
		prefs_editor.putString("name", name);
		prefs_editor.commit();
	}

	public String getName() {
		return prefs.getString("name", null);
	}

	public void setUserImage(String path) {
		prefs_editor.putString("user_image_path", path);
		prefs_editor.commit();
	}

	public String getUserImage() {
		return prefs.getString("user_image_path", null);
	}
	
	public void setNotify(boolean notify) {
		prefs_editor.putBoolean("notify", notify);
		prefs_editor.commit();
	}
	
	public boolean getNotify() {
		return prefs.getBoolean("notify", false);
	}
}
