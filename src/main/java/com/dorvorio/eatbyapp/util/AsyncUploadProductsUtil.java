/*
 * Sends a product to the server as a new entry or an update, then mirrors the server's answer into
 * the local database. The constructor builds the multipart form fields and, when an image was
 * picked, renames the temporary photo to a timestamped file. doInBackground adds the user field
 * and posts to the insert or update page. onPostExecute stores the returned server id and settles
 * the local image path by renaming the uploaded file, downloading the server image, or clearing
 * it. saveAndFinish then writes the local rows and reports success, while a missing or unparsable
 * response reports false.
 */
package com.dorvorio.eatbyapp.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dorvorio.eatbyapp.constants.DatabaseSaveOptions;
import com.dorvorio.eatbyapp.constants.ProductUploadOptions;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.listener.OnUploadProductsListener;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.model.ShoppingItem;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncUploadProductsUtil extends AsyncTask<Void, Void, Void> {

	private Activity context;
	/**
	 * Changed in place: its server id and image link are overwritten from the response before it
	 * is saved.
	 */
	private Products product;
	private ProductUploadOptions upload_opt;
	private DatabaseSaveOptions save_opt;
	private HashMap<String, String> paramsMap;
	private String response;
	/**
	 * file stays null when no image was set, and ServerConnectUtil then adds no file part.
	 */
	private File temp_file, file;
	private OnUploadProductsListener listener;
	private int user_id;
	private boolean isImageSet;

	public AsyncUploadProductsUtil(Activity context, Products product, ProductUploadOptions upload_opt, DatabaseSaveOptions save_opt, boolean isImageSet, OnUploadProductsListener listener) {
		this.context = context;
		this.product = product;
		this.upload_opt = upload_opt;	
		this.save_opt = save_opt;
		this.listener = listener;
		this.isImageSet = isImageSet;
		initialize();
	}

	private void initialize() {
		paramsMap = new HashMap<String, String>();

		paramsMap.put("ProductName", product.getName().trim());
		// A product without a tag is sent with QuickTag "0".
		if (product.getTag() != null) paramsMap.put("QuickTag", product.getTag().getValue());
		else paramsMap.put("QuickTag", "0");

		if (product.getBarcode() != null) paramsMap.put("Barcode", product.getBarcode());
		else paramsMap.put("Barcode", "");

		// The timestamp serves both as RegisterDate and as the image file name. It runs day,
		// month, year, then time down to milliseconds, giving a 17-digit name.
		String date = new SimpleDateFormat("ddMMyyyyHHmmssSSS").format(new Date());
		paramsMap.put("RegisterDate", date);
		Log.i("ImageSet", "" + isImageSet);

		if (isImageSet) {
			// Expects the picked photo to be already written as temp.jpg in the app's external
			// files directory.
			temp_file = new File(context.getExternalFilesDir(null), "temp.jpg");
			file = new File(context.getExternalFilesDir(null), date + ".jpg");
			temp_file.renameTo(file);

			// Insert requests flag the image with isImage and update requests with isImageChanged,
			// so each request carries exactly one of the two.
			if (upload_opt == ProductUploadOptions.INSERT) paramsMap.put("isImage", "1");
			else paramsMap.put("isImageChanged", "1");
		}
		else {
			if (upload_opt == ProductUploadOptions.INSERT) paramsMap.put("isImage", "0");
			else paramsMap.put("isImageChanged", "0");
		}

		// Only updates carry the existing server id as EatID.
		if (upload_opt == ProductUploadOptions.UPDATE) {
			paramsMap.put("EatID", String.valueOf(product.getServer_id()));
			Log.i("EatID", "" + product.getServer_id());
		}

		user_id = EatByAppPreferences.getInstance(context).getUserID();
	}

	@Override
	protected Void doInBackground(Void... params) {
		ServerConnectUtil serverConnectHelper;
		String page;

		if (upload_opt == ProductUploadOptions.INSERT) {
			page = "InsertWebService.php";
			// An insert records the user as AddByUser, and an update records the user as
			// LastEditByUser.
			paramsMap.put("AddByUser", String.valueOf(user_id));
		}
		else {
			page = "UpdateProduct.php";
			paramsMap.put("LastEditByUser", String.valueOf(user_id));
		}

		serverConnectHelper = new ServerConnectUtil(page, paramsMap, file);
		response = serverConnectHelper.connect();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		String imgName;
		Log.i("response", "" + response);

		// An empty body counts as failure, as does null from a failed request.
		if (response == null ||  response.length() == 0) {
			listener.onProductsUpload(false);
		}
		else {
			try {
				JSONObject jsonObject = new JSONObject(response);
				// The returned eatID replaces the product's server id and also names the local
				// image file.
				product.setServer_id(jsonObject.getInt("eatID"));
				imgName = jsonObject.getString("imageName");
				Log.i("image", "" + imgName);

				// The literal string "null" is treated like a missing image name, so the product
				// is saved with an empty link.
				if (imgName == null || imgName.isEmpty() || imgName.equals("null")) {
					product.setImage_link("");
					saveAndFinish();
				}
				else {
					// Local images are named by server id, e.g. 42.jpg for server id 42.
					File imgFile = new File(context.getExternalFilesDir(null) + File.separator + product.getServer_id() + ".jpg");

					// When this upload sent its own image, that file is renamed to the id-based
					// name instead of being downloaded again. Otherwise the server image is
					// fetched first, and saving waits for the download task to finish.
					if (file != null) {
						file.renameTo(imgFile);
						product.setImage_link(imgFile.getAbsolutePath());
						saveAndFinish();					
					}
					else new AsyncDownloadImage(imgName, imgFile).execute();
				}
			}
			catch (JSONException error) {
				error.printStackTrace();
				Toast.makeText(context, "Could not get data from the server.", Toast.LENGTH_LONG).show();
				listener.onProductsUpload(false);
			}
		}
	}

	/**
	 * Called on the UI thread from this task's onPostExecute or from the download task's
	 * onPostExecute, and it always ends by reporting true to the listener.
	 */
	private void saveAndFinish() {
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		PersonalStuff newStuff, stuff;
		ShoppingItem shoppingItem;

		// For an insert, a PersonalStuff row is created only if none exists yet for this server
		// id, so repeated inserts of the same product reuse one base row.
		if (save_opt == DatabaseSaveOptions.INSERT) {
			if(!db.isStuffExists(product.getServer_id())) {
				newStuff = new PersonalStuff();
				newStuff.setName(product.getName());
				newStuff.setImage_link(product.getImage_link());
				newStuff.setTag(product.getTag());
				newStuff.setBarcode(product.getBarcode());
				newStuff.setServer_id(product.getServer_id());

				db.insert(newStuff);
			}

			// A shopping item is linked both ways: it stores the base row's id, and the base row
			// stores the new shopping item's row id as its child.
			if (product instanceof ShoppingItem) {
				stuff = db.getPersonalStuffWithServerID(product.getServer_id());
				((ShoppingItem)product).setBase_id(stuff.getId());
				int childID = (int) db.insert((ShoppingItem)product);
				stuff.setChild_id(childID);
				db.update(stuff);
			}
			else db.insert(product);
		}
		else {
			// For an update, the barcode and image link are copied to the matching PersonalStuff
			// row and, if one exists, the matching ShoppingItem row.
			db.update(product);
			stuff = db.getPersonalStuffWithServerID(product.getServer_id());

			stuff.setBarcode(product.getBarcode());
			stuff.setImage_link(product.getImage_link());

			shoppingItem = db.getShoppingItemWithServerID(product.getServer_id());
			if (shoppingItem != null) {
				shoppingItem.setBarcode(product.getBarcode());
				shoppingItem.setImage_link(product.getImage_link());
				db.update(shoppingItem);
			}

			db.update(stuff);
		}

		listener.onProductsUpload(true);
	}

	/**
	 * Fetches the server's image, writes it as a JPEG into the id-based file, and only then saves.
	 * As an inner class it shares the outer task's context and product.
	 */
	class AsyncDownloadImage extends AsyncTask<Void, Void, Void> {

		private String imageName;
		private File image;

		public AsyncDownloadImage(String imageName, File image) {
			this.imageName = imageName;
			this.image = image;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.i("ImageName", imageName);
				Bitmap img = Picasso.with(context).load("http://www.food-service.example/API/Images/" + imageName).get();
				FileOutputStream output = new FileOutputStream(image);
				img.compress(Bitmap.CompressFormat.JPEG, 100, output);
				output.close();
				// The link is set only after the file is written, so an IOException leaves the
				// product's earlier link in place.
				product.setImage_link(image.getAbsolutePath());
			}
			catch (IOException error) {
				error.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Shows a toast only when the product has no link at all, and saving goes ahead either
			// way.
			if (product.getImage_link() == null) Toast.makeText(context, "Could not download product image.", Toast.LENGTH_LONG).show();

			saveAndFinish();
		}

	}

}
