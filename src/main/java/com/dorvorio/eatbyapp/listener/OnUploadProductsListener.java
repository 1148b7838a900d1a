package com.dorvorio.eatbyapp.listener;

/**
 * Called with one flag, isUpload, about a products upload.
 */
public interface OnUploadProductsListener {
	void onProductsUpload(boolean isUpload);
}
