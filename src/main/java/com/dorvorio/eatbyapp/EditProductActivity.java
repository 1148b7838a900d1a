/*
 * Lets the user edit a saved product and upload the change. initialize binds the views and
 * listeners, then setData fills the screen from the product held in saved state or passed in the
 * launching intent. Clicks go through onClick: the tag rows toggle a storage tag, the day buttons
 * and a date picker move the consume date, and the photo and barcode flows come back through
 * onActivityResult under request codes 1 to 4. The fields days, today and consumeDate are shared
 * state, and a watcher on tvDate copies them into product. Save checks the input, then hands
 * product to AsyncUploadProductsUtil, whose callback returns to the list on success.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.client.android.ScanBarcodeActivity;
import com.dorvorio.eatbyapp.constants.DatabaseSaveOptions;
import com.dorvorio.eatbyapp.constants.ProductUploadOptions;
import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.listener.OnUploadProductsListener;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;
import com.dorvorio.eatbyapp.util.AsyncUploadProductsUtil;
import com.dorvorio.eatbyapp.util.InternetConnectionUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;

public class EditProductActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, OnUploadProductsListener {

	/**
	 * Scratch image file in the app's external files directory, shared by the camera output, the
	 * gallery copy, the crop input and the final decode.
	 */
	private File temp_file;
	private Products product;
	/**
	 * Last tag applied by setTag; a tap on the same tag is compared against it to clear the tag.
	 */
	private Tag prev_tag;
	/**
	 * Becomes true only when a crop result arrives, and is passed to the uploader on Save.
	 */
	private boolean isImageSet;
	/**
	 * Signed day count from today to consumeDate; every path that changes one sets the other with
	 * it.
	 */
	private int days;
	private SpannableString content;
	private DateTime today, consumeDate;
	private LinearLayout linHeader, linFridge, linFrozen, linCupboard, linOpen;
	private EditText etSearch;
	private ImageView ivCamera, ivProduct, ivBarcode, ivTag;
	private TextView tvName, tvConsumeDate, tvEatBy, tvReduceDay, tvDate, tvAddDay, tvFridge, tvFrozen, tvCupboard, tvOpen;
	private Button btnSave, btnBarcode;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_product);
		if (savedInstanceState != null) {
			product = (Products) savedInstanceState.getSerializable("product");
		}
		initialize();
	}

	private void initialize() {
		linHeader = (LinearLayout) findViewById(R.id.linHeader);
		linFridge = (LinearLayout) findViewById(R.id.linFridge);
		linFrozen = (LinearLayout) findViewById(R.id.linFrozen);
		linCupboard = (LinearLayout) findViewById(R.id.linCupboard);
		linOpen = (LinearLayout) findViewById(R.id.linOpen);
		etSearch = (EditText) findViewById(R.id.etSearch);
		ivCamera = (ImageView) findViewById(R.id.ivCamera);
		ivProduct = (ImageView) findViewById(R.id.ivProduct);
		ivBarcode = (ImageView) findViewById(R.id.ivBarcode);
		ivTag = (ImageView) findViewById(R.id.ivTag);
		tvName = (TextView) findViewById(R.id.tvName);
		tvConsumeDate = (TextView) findViewById(R.id.tvConsumeDate);
		tvEatBy = (TextView) findViewById(R.id.tvEatBy);
		tvReduceDay = (TextView) findViewById(R.id.tvReduceDay);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvAddDay = (TextView) findViewById(R.id.tvAddDay);
		tvFridge = (TextView) findViewById(R.id.tvFridge);
		tvFrozen = (TextView) findViewById(R.id.tvFrozen);
		tvCupboard = (TextView) findViewById(R.id.tvCupboard);
		tvOpen = (TextView) findViewById(R.id.tvOpen);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnBarcode = (Button) findViewById(R.id.btnBarcode);
		adView = (AdView) findViewById(R.id.adView);
		
		// The name field cannot be edited here, but setting its text in setData still fires
		// SearchTextWatcher.
		etSearch.setEnabled(false);
		// A screen restored after rotation keeps its saved product with the user's edits.
		if (product == null)
			product = (Products) getIntent().getSerializableExtra("product");
		temp_file = new File(getExternalFilesDir(null), "temp.jpg");

		linHeader.setOnClickListener(this);
		ivCamera.setOnClickListener(this);
		ivProduct.setOnClickListener(this);
		tvReduceDay.setOnClickListener(this);
		tvDate.setOnClickListener(this);
		tvAddDay.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnBarcode.setOnClickListener(this);
		linFridge.setOnClickListener(this);
		linFrozen.setOnClickListener(this);
		linCupboard.setOnClickListener(this);
		linOpen.setOnClickListener(this);

		etSearch.addTextChangedListener(new SearchTextWatcher());
		// Every change to tvDate copies days into tvEatBy and consumeDate into product and
		// tvConsumeDate. Callers must therefore set days and consumeDate before setting tvDate's
		// text.
		tvDate.addTextChangedListener(new DateTextWatcher());

		setData();
	}

	private void setData() {
		// Upgraded users get the ad view removed from the layout; all others trigger an ad load.
		if (EatByAppPreferences.getInstance(getApplicationContext()).isUpgraded()) {
			adView.setVisibility(View.GONE);
		} else {
			AdRequest.Builder adBuilder = new AdRequest.Builder();
			AdRequest adRequest = adBuilder.build();
			adView.loadAd(adRequest);
		}

		// prev_tag is still null at this point, so the stored tag is applied rather than toggled
		// off, and prev_tag then holds it.
		if (product.getTag() != null) {
			setTag(product.getTag());
		}

		// A stored image path is decoded and shown on both image views; without one, the camera
		// placeholder appears.
		if (product.getImage_link() != null && !product.getImage_link().isEmpty()) {
			Bitmap image = BitmapFactory.decodeFile(product.getImage_link());
			ivProduct.setImageBitmap(image);
			ivCamera.setImageBitmap(image);
		} else {
			ivCamera.setImageResource(R.drawable.camera);
		}
		
		// The barcode icon only signals that a code is stored; INVISIBLE keeps its layout space.
		if (product.getBarcode() == null || product.getBarcode().length() == 0) {
			ivBarcode.setVisibility(View.INVISIBLE);
		} else {
			ivBarcode.setVisibility(View.VISIBLE);
		}

		// Order matters: consumeDate is set before tvDate's text, which fires DateTextWatcher, and
		// before etSearch's text, whose watcher also formats consumeDate. Example: today 10 March
		// and a stored date of 15 March give days = 5 and "5 Days".
		today = DateTime.today(TimeZone.getDefault());
		consumeDate = new DateTime(product.getConsume_date());
		days = today.numDaysFrom(consumeDate);
		tvDate.setText(days + " Days");
		etSearch.setText(product.getName());
	}

	/**
	 * Shows the icon for the given tag next to the name, or hides it when the tag is null.
	 */
	private void setTagImage(Tag tag) {
		if (tag == null) {
			ivTag.setVisibility(View.INVISIBLE);
		} else {
			switch (tag) {
			case FRIDGE:
				ivTag.setImageResource(R.drawable.fridge);
				break;
			case FROZEN:
				ivTag.setImageResource(R.drawable.frozen);
				break;
			case CUPBOARD:
				ivTag.setImageResource(R.drawable.cupboard);
				break;
			case OPEN:
				ivTag.setImageResource(R.drawable.open);
				break;
			}
			ivTag.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the storage tag. Example: with FRIDGE current, tapping Fridge again resets all four
	 * labels to plain text, clears the tag on product and hides the icon. Tapping Frozen instead
	 * underlines Frozen and sets the other three labels to plain text.
	 */
	private void setTag(Tag tag) {
		if (prev_tag != null && prev_tag == tag) {
			tvFridge.setText("Fridge");
			tvFrozen.setText("Frozen");
			tvCupboard.setText("Kitchen");
			tvOpen.setText("Open");
			tag = null;
		} else {
			switch (tag) {
			case FRIDGE:
				// Rebuilding from the label's plain string drops any older span before the whole
				// label is underlined.
				content = new SpannableString(tvFridge.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvFridge.setText(content);
				tvFrozen.setText("Frozen");
				tvCupboard.setText("Kitchen");
				tvOpen.setText("Open");
				break;
			case FROZEN:
				content = new SpannableString(tvFrozen.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvFrozen.setText(content);
				tvFridge.setText("Fridge");
				tvCupboard.setText("Kitchen");
				tvOpen.setText("Open");
				break;
			case CUPBOARD:
				content = new SpannableString(tvCupboard.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvCupboard.setText(content);
				tvFridge.setText("Fridge");
				tvFrozen.setText("Frozen");
				tvOpen.setText("Open");
				break;
			case OPEN:
				content = new SpannableString(tvOpen.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvOpen.setText(content);
				tvFridge.setText("Fridge");
				tvCupboard.setText("Kitchen");
				tvFrozen.setText("Frozen");
				break;
			}
		}
		// The toggle state and the product are both updated, so the next tap compares against this
		// value.
		prev_tag = tag;
		product.setTag(tag);
		setTagImage(tag);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.linHeader:
			onBackPressed();
			break;
		case R.id.ivCamera:
			showImageDialog();
			break;
		case R.id.linFridge:
			setTag(Tag.FRIDGE);
			break;
		case R.id.linFrozen:
			setTag(Tag.FROZEN);
			break;
		case R.id.linCupboard:
			setTag(Tag.CUPBOARD);
			break;
		case R.id.linOpen:
			setTag(Tag.OPEN);
			break;
		case R.id.btnSave:
			// Checks run in the order name, date, tag, connection, and only the first failure is
			// shown; days of zero, a consume date of today, is rejected.
			if (product.getName().isEmpty()) {
				Toast.makeText(this, "Please enter a product name.", Toast.LENGTH_LONG).show();
			} else if (days == 0) {
				Toast.makeText(this, "Please select a valid date.", Toast.LENGTH_LONG).show();
			} else if (product.getTag() == null) {
				Toast.makeText(this, "Please select a suitable tag.", Toast.LENGTH_LONG).show();
			} else {
				InternetConnectionUtil connection = new InternetConnectionUtil(getApplicationContext());
				if (connection.isConnected()) {
					// The result comes back through onProductsUpload, because this activity is
					// passed as the listener.
					new AsyncUploadProductsUtil(this, product, ProductUploadOptions.UPDATE, DatabaseSaveOptions.UPDATE, isImageSet, this).execute();
				} else {
					Toast.makeText(this, "Please check you are connected to the internet.", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.tvReduceDay:
			// This button never takes days below zero; recomputing from today keeps consumeDate
			// exact.
			if (days > 0) {
				days--;
				// the date watcher reads consumeDate, so it is updated before the text
				consumeDate = today.plusDays(days);
				tvDate.setText(days + " Days");
			}
			break;
		case R.id.tvDate:
			showDatePicker();
			break;
		case R.id.tvAddDay:
			// No upper bound here; for example, days 5 becomes 6 and consumeDate becomes today
			// plus six days.
			days++;
			consumeDate = today.plusDays(days);
			tvDate.setText(days + " Days");
			break;
		case R.id.ivProduct:
			showImageDialog();
			break;
		case R.id.btnBarcode:
			// Request code 4; the scan result arrives in onActivityResult as the SCAN_RESULT
			// extra.
			startActivityForResult(new Intent(this, ScanBarcodeActivity.class), 4);
			break;
		}
	}

	private void executeCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image into temp_file, and request code 1 then starts the crop
		// on that file.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp_file));
		cameraIntent.putExtra("return-data", true);
		startActivityForResult(cameraIntent, 1);
	}

	private void executeGalleryIntent() {
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_PICK);
		// Request code 2; the picked item's content URI is copied into temp_file before cropping.
		startActivityForResult(galleryIntent, 2);
	}

	private void executeCropImageIntent() {
		// Request code 3; asks for a square crop of temp_file, scaled to 200 by 200 pixels.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", temp_file.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 1 camera, 2 gallery, 3 crop, 4 barcode scan. Cancelled results match no
		// branch and change nothing.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			executeCropImageIntent();
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				inputStream = getContentResolver().openInputStream(data.getData());
				// Copies the content stream into temp_file in 1 KB chunks, because the crop screen
				// takes a file path.
				fileOutputStream = new FileOutputStream(temp_file);
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, bytesRead);
				}
				inputStream.close();
				fileOutputStream.close();
				executeCropImageIntent();
				// Returning right after the crop is launched skips the later branches. On
				// IOException the streams are closed, the user is told and no crop starts.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "The picture could not be read.", Toast.LENGTH_LONG).show();
				try {
					if (inputStream != null)
						inputStream.close();
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException closing) {
				}
			}
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			// Decodes temp_file after the crop and shows it in both image views.
			Bitmap image = BitmapFactory.decodeFile(temp_file.getPath());
			ivCamera.setImageBitmap(image);
			ivProduct.setImageBitmap(image);
			isImageSet = true;
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			// Stores the scanned code on product so the next Save uploads it, and shows the
			// barcode icon.
			product.setBarcode(data.getStringExtra("SCAN_RESULT"));
			ivBarcode.setVisibility(View.VISIBLE);
		}
	}

	private void showDatePicker() {
		// Android's picker counts months from 0 and date4j counts from 1, hence the minus one here
		// and the plus one in onDateSet.
		DatePickerDialog datePicker = new DatePickerDialog(this, this, today.getYear(), today.getMonth() - 1, today.getDay());
		// The earliest selectable moment is one second before the start of today in the default
		// time zone.
		datePicker.getDatePicker().setMinDate(today.getMilliseconds(TimeZone.getDefault()) - 1000);
		datePicker.getDatePicker().setCalendarViewShown(false);
		datePicker.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// For example, picking 20 March when today is 10 March gives days = 10.
		consumeDate = DateTime.forDateOnly(year, monthOfYear + 1, dayOfMonth);
		days = today.numDaysFrom(consumeDate);
		tvDate.setText(days + " Days");
	}

	private void setConsumeDate() {
		// Appends an English ordinal suffix to the two-digit day. Example: "March 21" ends in "21"
		// and becomes "March 21st", and "March 02" becomes "March 02nd". "March 12" matches none
		// of the listed values and gets "th".
		String strConsumeDate = consumeDate.format("MMMM DD", Locale.getDefault());
		String date = strConsumeDate.substring(strConsumeDate.length() - 2, strConsumeDate.length());
		if (date.equals("01") || date.equals("21") || date.equals("31")) {
			strConsumeDate += "st";
		} else if (date.equals("02") || date.equals("22")) {
			strConsumeDate += "nd";
		} else if (date.equals("03") || date.equals("23")) {
			strConsumeDate += "rd";
		} else {
			strConsumeDate += "th";
		}
		tvConsumeDate.setText(strConsumeDate);
	}

	private void showImageDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Select Image");

		// Item index 0 opens the camera; any other index opens the gallery.
		String[] items = { "Camera", "Gallery" };
		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					executeCameraIntent();
				} else {
					executeGalleryIntent();
				}
			}
		});
		alert.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the product with its unsaved edits so that onCreate can restore it.
		outState.putSerializable("product", product);
	}

	@Override
	public void onProductsUpload(boolean success) {
		// A failed upload shows no message here, and the screen stays open.
		if (success) {
			Log.i("Success", "True");
			Toast.makeText(this, "Saved successfully.", Toast.LENGTH_LONG).show();
			onBackPressed();
		}
	}

	class DateTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every tvDate change, so the label, the formatted date and product's
			// consume date in YYYY-MM-DD form stay in step with days and consumeDate.
			tvEatBy.setText(days + " Days to go");
			setConsumeDate();
			product.setConsume_date(consumeDate.format("YYYY-MM-DD"));
		}
	}

	class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Keeps the title and the product name matching the field. It also refreshes the
			// consume date label, so consumeDate must already be set whenever the field text
			// changes.
			tvName.setText(s.toString());
			setConsumeDate();
			product.setName(s.toString());
		}
	}

	@Override
	public void onBackPressed() {
		// The header and a successful save both route here, returning to the list screen and
		// finishing this one.
		startActivity(new Intent(EditProductActivity.this, EatByListActivity.class));
		finish();
	}
}
