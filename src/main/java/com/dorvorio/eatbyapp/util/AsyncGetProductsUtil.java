/*
 * Fetches the full product list from the server on a background thread and marks each product
 * already stored locally by a case-insensitive name match. It then hands the resulting list to the
 * listener on the UI thread. A progress dialog is shown in onPreExecute and cancelled in
 * onPostExecute before the response is parsed. The network call and the local name query both run
 * in doInBackground, so onPostExecute only parses and filters.
 */
package com.dorvorio.eatbyapp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.listener.OnGetProductsListener;
import com.dorvorio.eatbyapp.model.Products;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncGetProductsUtil extends AsyncTask<Void, Void, Void> {

	private ProgressDialog progressDialog;
	private String response;
	private List<String> names;
	private Activity context;
	private OnGetProductsListener listener;
	private boolean skipShoppingItems;

	public AsyncGetProductsUtil(Activity context, boolean skipShoppingItems, OnGetProductsListener listener) {
		this.context = context;
		this.skipShoppingItems = skipShoppingItems;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(context, "", "Fetching...");
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Passing null parameters makes ServerConnectUtil send a POST with no request body.
		response = new ServerConnectUtil("GetAllProducts.php", null).connect();
		// Loaded here so the comparison in onPostExecute needs no further database access on the
		// UI thread.
		names = DatabaseHelper.getInstance(context).getProductNames();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.cancel();

		// A null response means the request threw inside ServerConnectUtil, and in that case the
		// listener is not called.
		if (response == null) {
			Toast.makeText(context, "Could not get data from the server.", Toast.LENGTH_LONG).show();
		}
		else {
			Log.i("response", response);

			try {
				JSONObject jsonObject = new JSONObject(response);
				List<Products> products = new ArrayList<Products>();

				// When isThere is not 1, the listener still receives an empty list.
				if (jsonObject.getInt("isThere") == 1) {
					JSONArray productArray = jsonObject.getJSONArray("products");

					for (int i=0; i<productArray.length(); i++) {
						jsonObject = productArray.getJSONObject(i);
						String s_tag = jsonObject.getString("QuickTag");

						Products product = new Products();

						product.setName(jsonObject.getString("ProductName"));
						product.setImage_link("http://www.food-service.example/API/Thumbnails/" + jsonObject.getString("ImageName"));
						if (jsonObject.getInt("EditAllowed") == 1) product.setEditable(true);
						else product.setEditable(false);
						product.setBarcode(jsonObject.getString("Barcode"));
						product.setServer_id(jsonObject.getInt("EatID"));

						// The match ignores case, so a local "Milk" marks a server "MILK" as
						// existing, and the first match ends the scan.
						for (String name : names) {
							if (name.equalsIgnoreCase(product.getName())) {
								product.setExists(true);
								break;
							}
						}

						// Quick tags "5" and "6" map to PERSONAL and HOUSEHOLD in setTag, so with
						// skipShoppingItems those products are left out of the list entirely.
						if (skipShoppingItems) {
							if (!s_tag.equals("5") && !s_tag.equals("6")) {
								setTag(product, s_tag);
								products.add(product);
							}
						}
						else {
							setTag(product, s_tag);
							products.add(product);
						}
					}
				}

				listener.onProductsGot(products);
			}
			catch (JSONException error) {
				error.printStackTrace();
				Toast.makeText(context, "Could not get data from the server.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps the quick tag string to a Tag constant. Values outside 1 to 6 leave the product's tag
	 * untouched, and a non-numeric string makes parseInt throw NumberFormatException.
	 */
	private void setTag(Products product, String s_tag) {
		int tag = Integer.parseInt(s_tag);

		switch (tag) {

		case 1:
			product.setTag(Tag.FRIDGE);
			break;

		case 2:
			product.setTag(Tag.FROZEN);
			break;

		case 3:
			product.setTag(Tag.CUPBOARD);
			break;

		case 4:
			product.setTag(Tag.OPEN);
			break;

		case 5:
			product.setTag(Tag.PERSONAL);
			break;

		case 6:
			product.setTag(Tag.HOUSEHOLD);
			break;

		}
	}

}
