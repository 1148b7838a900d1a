/*
 * Asks the system ConnectivityManager for the active network and reports whether one exists and is
 * connected; this checks the link only, not whether a server answers.
 */
package com.dorvorio.eatbyapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a network connection right now.
 */
public class InternetConnectionUtil {

	private Context context;

	public InternetConnectionUtil(Context context) {
		this.context = context;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so null counts as offline.
		return info != null && info.isConnected();
	}
}
