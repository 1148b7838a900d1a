package com.dorvorio.eatbyapp.listener;

/**
 * Receives a row's id, the id of its linked row in the other table, and whether the row is a
 * shopping item.
 */
public interface OnItemDeleteListener {
	void onDelete(int primary_id, int secondary_id, boolean isShoppingItem);
}
