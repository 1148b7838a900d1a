package com.dorvorio.eatbyapp.listener;

/**
 * Receives an item's id and tblID, plus the isMoved flag.
 */
public interface OnItemDeleteListener {
	void onDelete(int id, int tblID, boolean isMoved);
}
