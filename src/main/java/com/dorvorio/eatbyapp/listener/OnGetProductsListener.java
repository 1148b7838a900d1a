/*
 * Callback interface whose one method is handed a list of Products.
 */
package com.dorvorio.eatbyapp.listener;

import com.dorvorio.eatbyapp.model.Products;

import java.util.List;

public interface OnGetProductsListener {
	void onProductsGot(List<Products> list);
}
