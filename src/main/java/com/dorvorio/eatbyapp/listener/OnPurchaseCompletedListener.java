/*
 * Callback interface whose one method gets a data signature string.
 */
package com.dorvorio.eatbyapp.listener;

public interface OnPurchaseCompletedListener {
	void onPurchaseCompleted(String dataSignature);
}
