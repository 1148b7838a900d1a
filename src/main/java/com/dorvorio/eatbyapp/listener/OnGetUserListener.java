/*
 * Callback interface whose one method is handed a single UserDetails object.
 */
package com.dorvorio.eatbyapp.listener;

import com.dorvorio.eatbyapp.model.UserDetails;

public interface OnGetUserListener {
	void onUserGot(UserDetails user);
}
