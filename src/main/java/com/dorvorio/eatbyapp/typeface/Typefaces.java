package com.dorvorio.eatbyapp.typeface;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads a font from the assets, fonts/<name>.ttf, once per name and keeps it for later calls.
 */
public class Typefaces {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface get(Context context, String name) {
		if (!cache.containsKey(name)) {
			cache.put(name, Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf"));
		}
		return cache.get(name);
	}
}
