package com.dorvorio.eatbyapp.listener;

/**
 * Called when a products upload ends, with whether it succeeded.
 */
public interface OnUploadProductsListener {
	void onProductsUpload(boolean success);
}
