/*
 * Callback that gets a PersonalStuff item together with the ClickOptions value picked for it.
 */
package com.dorvorio.eatbyapp.listener;

import com.dorvorio.eatbyapp.constants.ClickOptions;
import com.dorvorio.eatbyapp.model.PersonalStuff;

public interface OnOptionClickListener {
	void onOptionClick(PersonalStuff item, ClickOptions option);
}
