package com.dorvorio.eatbyapp.constants;

/**
 * Whether a product is new to the server (InsertWebService.php) or updates one (UpdateProduct.php).
 */
public enum ProductUploadOptions {
	INSERT, UPDATE
}
