/*
 * Callback pair: one method gets a chosen ShoppingItem, the other an expanded flag.
 */
package com.dorvorio.eatbyapp.listener;

import com.dorvorio.eatbyapp.model.ShoppingItem;

public interface OnItemSelectListener {
	void onItemSelect(ShoppingItem item);
	void onItemExpanded(boolean isExpanded);
}
