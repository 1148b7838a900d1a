/*
 * Screen for adding a product to the eat-by list. The user picks or types a product, sets how many
 * days until it should be eaten, chooses a storage tag, and can add a photo (camera or gallery,
 * then crop) or scan a barcode. Products are fetched asynchronously into list, narrowed into
 * working_list, and the typed text filters that into temp_list, which onItemClick must index in
 * step with the adapter shown. Activity results are told apart by request code: 1 camera, 2
 * gallery, 3 crop, 4 barcode scan. Saving stores the product locally when it already exists there,
 * otherwise it uploads it and returns through onProductsUpload.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.client.android.ScanBarcodeActivity;
import com.dorvorio.eatbyapp.adapter.AvailableProductsAdapter;
import com.dorvorio.eatbyapp.constants.DatabaseSaveOptions;
import com.dorvorio.eatbyapp.constants.ProductUploadOptions;
import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.listener.OnGetProductsListener;
import com.dorvorio.eatbyapp.listener.OnUploadProductsListener;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;
import com.dorvorio.eatbyapp.util.AsyncGetProductsUtil;
import com.dorvorio.eatbyapp.util.AsyncUploadProductsUtil;
import com.dorvorio.eatbyapp.util.InternetConnectionUtil;
import com.squareup.picasso.Picasso;

import eu.janmuller.android.simplecropimage.CropImage;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AvailableProductsActivity extends Activity implements
		OnGetProductsListener, TextWatcher, View.OnClickListener,
		DatePickerDialog.OnDateSetListener, AdapterView.OnItemClickListener,
		OnUploadProductsListener {

	/**
	 * search holds the text restored from a saved state; it is null only on a fresh start, which
	 * decides the branch taken in initialize.
	 */
	private String search, barcode, filepath;
	private Context context;
	/**
	 * today is fixed once in initialize, and consumeDate is always kept as today plus days.
	 */
	private DateTime today, consumeDate;
	private DatabaseHelper dbHelper;
	private AdView adView;
	private InternetConnectionUtil internet;
	private File temp_file;
	/**
	 * isImageSet is true once a cropped photo is in temp_file; barcodeExists records whether the
	 * last scan matched a fetched product.
	 */
	private boolean isSelected, isImageSet, barcodeExists;
	/**
	 * list is the full fetched set, working_list is the base the search filters (all products, or
	 * only the barcode-free ones after an unmatched scan), and temp_list is the current filter
	 * result.
	 */
	private List<Products> list, temp_list, working_list;
	/**
	 * select_product is the existing product the entry refers to, or null for a new one; product
	 * is the object being saved.
	 */
	private Products select_product, product;
	/**
	 * tag is the tag that gets saved, user_tag is re-applied whenever the text changes, and
	 * prev_tag is the last applied tag, so that a second tap can toggle it off.
	 */
	private Tag tag, user_tag, prev_tag;
	private ProgressDialog progressDialog;
	/**
	 * Days from today until consumption; 0 means no date has been chosen yet, and saveProduct
	 * rejects it.
	 */
	private int days;

	private LinearLayout linHeader, linFridge, linFrozen, linCupboard, linOpen,
			linFront, linBarcode;
	private ListView lvProducts;
	private EditText etSearch;
	private TextView tvReduceDay, tvDate, tvAddDay, tvFridge, tvFrozen,
			tvCupboard, tvOpen, tvInfo;
	private ImageView ivCamera, ivClear, ivSaveScan;
	private RelativeLayout relSave, relScan, relSaveScan;
	private Button btnOK;
	private SpannableString content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_available_products);
		// A saved state always carries the search text, possibly empty, so search is non-null on
		// every restore.
		if (savedInstanceState != null) {
			search = savedInstanceState.getString("search");
			working_list = (ArrayList<Products>) savedInstanceState
					.getSerializable("list");
			isSelected = savedInstanceState.getBoolean("isSelected");
			days = savedInstanceState.getInt("days");
			tag = (Tag) savedInstanceState.getSerializable("tag");
		}
		initialize();
	}

	/*
	 * Call all the initial methods and set click listeners.
	 */
	private void initialize() {
		context = getApplicationContext();
		etSearch = (EditText) findViewById(R.id.etSearch);
		ivClear = (ImageView) findViewById(R.id.ivClear);
		ivCamera = (ImageView) findViewById(R.id.ivCamera);
		ivSaveScan = (ImageView) findViewById(R.id.ivSaveScan);
		tvReduceDay = (TextView) findViewById(R.id.tvReduceDay);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvAddDay = (TextView) findViewById(R.id.tvAddDay);
		tvFridge = (TextView) findViewById(R.id.tvFridge);
		tvFrozen = (TextView) findViewById(R.id.tvFrozen);
		tvCupboard = (TextView) findViewById(R.id.tvCupboard);
		tvOpen = (TextView) findViewById(R.id.tvOpen);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		relScan = (RelativeLayout) findViewById(R.id.relScan);
		relSave = (RelativeLayout) findViewById(R.id.relSave);
		relSaveScan = (RelativeLayout) findViewById(R.id.relSaveScan);
		adView = (AdView) findViewById(R.id.adView);
		btnOK = (Button) findViewById(R.id.btnOK);
		linHeader = (LinearLayout) findViewById(R.id.linHeader);
		linFridge = (LinearLayout) findViewById(R.id.linFridge);
		linFrozen = (LinearLayout) findViewById(R.id.linFrozen);
		linFront = (LinearLayout) findViewById(R.id.linFront);
		linCupboard = (LinearLayout) findViewById(R.id.linCupboard);
		linOpen = (LinearLayout) findViewById(R.id.linOpen);
		linBarcode = (LinearLayout) findViewById(R.id.linBarcode);
		lvProducts = (ListView) findViewById(R.id.lvProducts);
		today = DateTime.today(TimeZone.getDefault());
		// The camera writes to this file, gallery picks are copied into it, and the crop screen
		// reads from and writes back to it.
		temp_file = new File(getExternalFilesDir(null), "temp.jpg");
		filepath = temp_file.getPath();
		internet = new InternetConnectionUtil(context);
		linFront.setVisibility(View.VISIBLE);
		relSaveScan.setVisibility(View.GONE);
		relSaveScan.setOnClickListener(this);
		ivClear.setOnClickListener(this);
		ivCamera.setOnClickListener(this);
		tvReduceDay.setOnClickListener(this);
		tvDate.setOnClickListener(this);
		tvAddDay.setOnClickListener(this);
		relScan.setOnClickListener(this);
		relSave.setOnClickListener(this);
		linHeader.setOnClickListener(this);
		linFridge.setOnClickListener(this);
		linFrozen.setOnClickListener(this);
		linCupboard.setOnClickListener(this);
		linOpen.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		lvProducts.setOnItemClickListener(this);
		// Upgraded users get the keyboard shown and no ad; everyone else starts with the keyboard
		// hidden and an ad request.
		if (EatByAppPreferences.getInstance(context).isUpgraded()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			adView.setVisibility(View.GONE);
		} else {
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			AdRequest.Builder adBuilder = new AdRequest.Builder();
			AdRequest adRequest = adBuilder.build();
			adView.loadAd(adRequest);
		}
		// Restore path: the watcher is added before setText so later edits keep filtering.
		if (search != null) {
			etSearch.addTextChangedListener(this);
			etSearch.setText(search);
			tvInfo.setVisibility(View.INVISIBLE);
			if (isSelected) {
				etSearch.setEnabled(false);
			}
			// consumeDate is not saved, so it is rebuilt from the restored days count.
			consumeDate = today.plusDays(days);
			tvDate.setText(days + " Days");
			if (tag != null) {
				setTag(tag);
			}
		} else {
			resetData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetch again unless a restored entry already has a selected product. On a fresh start
		// resetData has already begun one fetch as well.
		if (select_product == null || search == null) {
			if (internet.isConnected()) {
				new AsyncGetProductsUtil(this, true, this)
						.execute();
			} else {
				Toast.makeText(this,
						"Please check you are connected to the internet.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/*
	 * When products are fetched, set as working list and add as an adapter to
	 * list view.
	 */
	@Override
	public void onProductsGot(List<Products> list) {
		this.list = list;
		// working_list is built only from the first result after it was cleared; later fetches
		// update list alone.
		if (working_list == null) {
			working_list = new ArrayList<Products>(list);
			// The list is shown here only once tvInfo is hidden (after typing, a restore or a
			// scan); otherwise afterTextChanged sets the adapter.
			if (tvInfo.getVisibility() != View.VISIBLE) {
				lvProducts.setAdapter(new AvailableProductsAdapter(context,
						working_list));
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/*
	 * When text is entered, filter the working list by the entered characters.
	 * If a product name matches exactly, select it and change the image to the
	 * saved product picture.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		Log.i("AfterTextChanged", "Called");
		// Typing before the products arrive filters nothing.
		if (list != null && !list.isEmpty()) {
			if (working_list == null) {
				working_list = new ArrayList<Products>(list);
			}
			if (user_tag != null) {
				// Applied again, not toggled off as a second tap on the tag is.
				prev_tag = null;
				setTag(user_tag);
			} else {
				// With no tag chosen by the user, underlines left by an earlier exact match are
				// removed.
				resetTags();
			}
			tvInfo.setVisibility(View.INVISIBLE);
			String value = s.toString();
			temp_list = new ArrayList<Products>();
			// Matching is case-insensitive: "mil" keeps both "Milk" and "Milk Chocolate", and only
			// an exact name such as "milk" selects one.
			if (value.length() > 0) {
				// After the first exact name match, the later products are only filtered.
				boolean matched = false;
				for (Products product : working_list) {
					if (product.getName().toLowerCase()
							.contains(value.toLowerCase()))
						temp_list.add(product);
					if (product.getName().equalsIgnoreCase(value)) {
						// The first exact match wins; an earlier selection is kept.
						if (select_product == null) {
							select_product = product;
						}
						Log.i("ProductID_2", select_product.getServer_id()
								+ "");
						if (product.getTag() != null) {
							// prev_tag is cleared so that setTag applies the product's tag instead
							// of toggling it off.
							prev_tag = null;
							setTag(product.getTag());
						}
						Picasso.with(context).load(product.getImage_link())
								.placeholder(R.drawable.camera)
								.into(ivCamera);
						matched = true;
					} else if (!matched) {
						select_product = null;
						if (isImageSet) {
							Bitmap image = BitmapFactory.decodeFile(filepath);
							ivCamera.setImageBitmap(image);
						} else {
							ivCamera.setImageResource(R.drawable.camera);
						}
					}
				}
				// When nothing matches and no date has been set, the date label is reset to 0
				// Days.
				if (temp_list.isEmpty() && days == 0) {
					tvDate.setText("0 Days");
				}
				lvProducts.setAdapter(new AvailableProductsAdapter(context,
						temp_list));
			} else {
				lvProducts.setAdapter(new AvailableProductsAdapter(context,
						working_list));
			}
		}
	}

	/*
	 * All click events used by the activity are handled here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linHeader:
			onBackPressed();
			break;
		// The four tag rows go through setTag, so tapping the same tag twice removes it.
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
		case R.id.tvReduceDay:
			// Days never go below 0; going from 3 to 2 moves consumeDate to today plus 2.
			if (days > 0) {
				days--;
				tvDate.setText(days + " Days");
				consumeDate = today.plusDays(days);
			}
			break;
		case R.id.tvAddDay:
			days++;
			tvDate.setText(days + " Days");
			consumeDate = today.plusDays(days);
			break;
		case R.id.tvDate:
			showDatePicker();
			break;
		case R.id.ivCamera:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Select Image");
			alert.setItems(new String[] { "Camera", "Gallery" },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								executeCameraIntent();
							} else {
								executeGalleryIntent();
							}
						}
					});
			alert.show();
			break;
		case R.id.ivClear:
			tvDate.setText("0 Days");
			// With no scanned barcode everything is reset and refetched. After a scan only the
			// text is cleared, which keeps the barcode and the barcode-free working_list.
			if (barcode == null) {
				resetData();
			} else {
				etSearch.setText("");
			}
			break;
		case R.id.relSave:
			saveProduct();
			break;
		case R.id.relSaveScan:
			saveProduct();
			break;
		case R.id.relScan:
			// The old barcode is dropped before scanning; the result comes back as request code 4.
			barcode = null;
			startActivityForResult(new Intent(this, ScanBarcodeActivity.class),
					4);
			break;
		case R.id.btnOK:
			// Closes the barcode panel and hides the keyboard, then after 200 ms starts the scan
			// animation, which must be an AnimationDrawable for the cast to hold.
			linBarcode.setVisibility(View.GONE);
			InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			input.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ivSaveScan.setImageResource(R.drawable.scan_animation);
					AnimationDrawable drawable = (AnimationDrawable) ivSaveScan
							.getDrawable();
					drawable.start();
				}
			}, 200);
			break;
		default:
			break;
		}
	}

	/*
	 * If the product is already stored locally, add it to the Eat by list;
	 * otherwise upload the product to the server.
	 */
	private void saveProduct() {
		// The checks run in order, name, then date, then tag, and only the first failure is
		// reported.
		String name = etSearch.getText().toString();
		if (name.length() == 0) {
			Toast.makeText(this,
					"Please enter a product name or select a product from the list.",
					Toast.LENGTH_LONG).show();
		} else if (days == 0) {
			Toast.makeText(this, "Please select a valid date.",
					Toast.LENGTH_LONG).show();
			// After the warning the date picker opens 201 ms later.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showDatePicker();
				}
			}, 201);
		} else if (tag == null) {
			Toast.makeText(this, "Please select a suitable tag.",
					Toast.LENGTH_LONG).show();
		} else {
			dbHelper = DatabaseHelper.getInstance(getApplicationContext());
			ProductUploadOptions options;
			// An existing product is updated, and it takes the scanned barcode only if it has
			// none. Otherwise a new product is inserted with the barcode, which may be null.
			if (select_product != null) {
				product = select_product;
				options = ProductUploadOptions.UPDATE;
				if (barcode != null && product.getBarcode().length() == 0) {
					product.setBarcode(barcode);
				}
				Log.i("Upload_Options", "Update");
			} else {
				product = new Products();
				options = ProductUploadOptions.INSERT;
				product.setBarcode(barcode);
				Log.i("Upload_Options", "Insert");
			}
			// The typed name and the chosen date and tag overwrite the product's fields; the date
			// is formatted as year-month-day.
			product.setName(etSearch.getText().toString());
			product.setConsume_date(consumeDate.format("YYYY-MM-DD"));
			product.setTag(tag);
			// If the product is already stored locally it is added to the list at once; otherwise
			// it needs a connection to upload, and the progress dialog stays up until
			// onProductsUpload.
			if (dbHelper.isStuffExists(product.getServer_id())) {
				addItemEatByList(product);
			} else if (internet.isConnected()) {
				progressDialog = ProgressDialog.show(this, "", "Loading...");
				new AsyncUploadProductsUtil(this, product, options,
						DatabaseSaveOptions.INSERT, isImageSet, this)
						.execute();
			} else {
				Toast.makeText(this,
						"Please check you are connected to the internet.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/*
	 * Add product details to local database.
	 */
	private void addItemEatByList(Products product) {
		// Copies the image link held in the local store onto the product before inserting it, then
		// leaves the screen.
		product.setImage_link(dbHelper
				.getStuffImageLink(product.getServer_id()));
		dbHelper.insert(product);
		onBackPressed();
	}

	/*
	 * Open camera app to capture image and save to mentioned path.
	 */
	private void executeCameraIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo goes to temp_file, so result code 1 only needs to start cropping the same
		// path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp_file));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 1);
	}

	/*
	 * Open mentioned gallery of user and browse to select the image from there.
	 */
	private void executeGalleryIntent() {
		// Result code 2 returns the chosen image's URI, which is copied into temp_file before
		// cropping.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, 2);
	}

	/*
	 * After captured or selected an image, pass the image in to the crop image
	 * activity.
	 */
	private void executeCropImageIntent() {
		// Crops the image at filepath to a square, scaled to 200 by 200; result code 3 reads the
		// cropped image back from filepath.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", filepath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		startActivityForResult(intent, 3);
	}

	/*
	 * Get results after camera, scan, gallery,crop image activities for further
	 * procedures.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			executeCropImageIntent();
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			// Copies the picked image in 1024-byte chunks into temp_file, so the crop step always
			// reads a single known path.
			try {
				inputStream = getContentResolver()
						.openInputStream(data.getData());
				fileOutputStream = new FileOutputStream(
						temp_file);
				byte[] buffer = new byte[1024];
				int bufferLength;
				while ((bufferLength = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, bufferLength);
				}
				inputStream.close();
				fileOutputStream.close();
				executeCropImageIntent();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "The picture could not be read.",
						Toast.LENGTH_LONG).show();
				try {
					if (inputStream != null)
						inputStream.close();
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException closing) {
				}
			}
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			Bitmap image = BitmapFactory.decodeFile(filepath);
			ivCamera.setImageBitmap(image);
			// Marks a photo as set; afterTextChanged falls back to it, and it is passed to the
			// upload.
			isImageSet = true;
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			if (tvInfo.getVisibility() == View.VISIBLE) {
				tvInfo.setVisibility(View.INVISIBLE);
			}
			// SCAN_RESULT carries the scanned code.
			barcode = data.getStringExtra("SCAN_RESULT");
			barcodeExists = false;
			if (list != null && !list.isEmpty()) {
				// The first product in the full list with the same barcode is shown and the date
				// is asked for. setProduct does not set select_product; its setText runs
				// afterTextChanged, which sets it on an exact name match in working_list.
				for (Products product : list) {
					if (product.getBarcode().equals(barcode)) {
						setProduct(product);
						showDatePicker();
						barcodeExists = true;
						break;
					}
				}
				// With no match, the choice is narrowed to products without a barcode, so saving a
				// selected one attaches the scanned code to it.
				if (!barcodeExists) {
					working_list = new ArrayList<Products>();
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getBarcode().length() == 0) {
							working_list.add(list.get(i));
						}
					}
					lvProducts.setAdapter(new AvailableProductsAdapter(context,
							working_list));
					// The list shown is working_list now, so row taps index it.
					temp_list = null;
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					linBarcode.setVisibility(View.VISIBLE);
					linFront.setVisibility(View.GONE);
					relSaveScan.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/*
	 * Initialize the variables and data set for reuse.
	 */
	private void resetData() {
		etSearch.setText("");
		etSearch.setEnabled(true);
		etSearch.setTextColor(Color.BLACK);
		// Removing before adding keeps exactly one registration of the watcher.
		etSearch.removeTextChangedListener(this);
		etSearch.addTextChangedListener(this);
		ivCamera.setImageResource(R.drawable.camera);
		if (temp_list != null) {
			temp_list.clear();
		}
		days = 0;
		isImageSet = false;
		barcodeExists = false;
		barcode = null;
		select_product = null;
		working_list = null;
		// The restart also clears the tag underlines and fetches the products again.
		resetTags();
		if (internet.isConnected()) {
			new AsyncGetProductsUtil(this, true, this).execute();
		} else {
			Toast.makeText(this,
					"Please check you are connected to the internet.",
					Toast.LENGTH_LONG).show();
		}
		isSelected = false;
	}

	/*
	 * Remove already selected undeline effects and replace with initial text.
	 */
	private void resetTags() {
		// CUPBOARD is labelled "Kitchen".
		tvFridge.setText("Fridge");
		tvFrozen.setText("Frozen");
		tvCupboard.setText("Kitchen");
		tvOpen.setText("Open");
	}

	/*
	 * Apply a suitable underline effect to selected tag and remove effects from
	 * other tags.
	 */
	private void setTag(Tag tag) {
		// Applying the same tag twice in a row toggles it off: tapping Fridge underlines it and
		// sets FRIDGE, and a second tap clears the underlines and sets null.
		if (prev_tag != null && prev_tag == tag) {
			resetTags();
			tag = null;
		} else {
			switch (tag) {
			case FRIDGE:
				// The chosen label is rebuilt as an underlined span of its own text, and the other
				// three labels are set back to plain text.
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
			default:
				break;
			}
		}
		// All three fields take the result, so the next call with the same tag toggles it off
		// unless prev_tag is cleared first.
		this.tag = tag;
		user_tag = tag;
		prev_tag = tag;
	}

	/*
	 * Set selected product to the relevant views.
	 */
	private void setProduct(Products product) {
		etSearch.setText(product.getName());
		// The field is greyed and locked so the chosen name cannot be edited; resetData unlocks
		// it.
		etSearch.setTextColor(context.getResources().getColor(R.color.grey));
		etSearch.setEnabled(false);
		Picasso.with(context).load(product.getImage_link())
				.placeholder(R.drawable.camera).into(ivCamera);
		isSelected = true;
	}

	/*
	 * Show simple date picker to select the date of consumption.
	 */
	private void showDatePicker() {
		// date4j months start at 1 and the picker's at 0, hence the minus one here and the plus
		// one in onDateSet.
		DatePickerDialog datePicker = new DatePickerDialog(this, this, today
				.getYear(), today.getMonth() - 1, today.getDay());
		// The earliest date allowed is tomorrow, so a date picked here always gives days of at
		// least 1.
		datePicker.getDatePicker().setMinDate(
				today.plusDays(1).getMilliseconds(TimeZone.getDefault()));
		datePicker.getDatePicker().setCalendarViewShown(false);
		datePicker.show();
	}

	/*
	 * When date selected, set the selected date to views and variables for
	 * further use.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		consumeDate = DateTime.forDateOnly(year, monthOfYear + 1, dayOfMonth);
		// Picking the day three days after today gives days 3 and the label "3 Days".
		days = today.numDaysFrom(consumeDate);
		tvDate.setText(days + " Days");
	}

	/*
	 * Save instance in case of user rotate the device or screen change.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The text is saved even when empty, which makes search non-null on restore.
		outState.putString("search", etSearch.getText().toString());
		// working_list is always created as an ArrayList in this class, which makes the cast
		// valid.
		outState.putSerializable("list", (ArrayList<Products>) working_list);
		outState.putBoolean("isSelected", isSelected);
		outState.putSerializable("tag", tag);
		outState.putInt("days", days);
	}

	/*
	 * Finish the activity and navigate to EatByListActivity.
	 */
	@Override
	public void onBackPressed() {
		// Always opens the eat-by list screen and finishes this one; both save paths use it too.
		startActivity(new Intent(context, EatByListActivity.class));
		finish();
	}

	/*
	 * When a product is selected from the ListView, show it and ask for the
	 * date of consumption.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Products product;
		// The adapter shown is built from temp_list when it has items, and from working_list
		// otherwise, so the same rule picks the tapped product.
		if (temp_list != null && !temp_list.isEmpty()) {
			product = temp_list.get(position);
		} else {
			product = working_list.get(position);
		}
		select_product = product;
		Log.i("ProductID_1", select_product.getServer_id() + "");
		setProduct(product);
		showDatePicker();
	}

	/*
	 * After upload product to server, output will be received here for further
	 * uses.
	 */
	@Override
	public void onProductsUpload(boolean success) {
		// On failure the dialog just closes and the screen stays open with no message.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		if (success) {
			Toast.makeText(this, "Saved successfully.", Toast.LENGTH_LONG)
					.show();
			onBackPressed();
		}
	}

}
