/*
 * Broadcast receiver that, on any intent it receives, sets the stored upgrade flag to false, so
 * isUpgraded then reports false.
 */
package com.dorvorio.eatbyapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;

public class ResetUpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		EatByAppPreferences.getInstance(context).setUpgraded(false);
	}
}
