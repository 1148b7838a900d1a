/*
 * Lets the user build one shopping-list entry from a name typed into a field that filters a
 * product catalog fetched asynchronously, a row picked from that list, or a product found by
 * scanning a barcode. The user also picks a storage tag and can add a camera or gallery image,
 * which is cropped to a square. The entry lives in item, and select_product records which catalog
 * product it matches, which decides between update and insert on save. Saving adds the entry
 * straight to the local database when personal stuff with its server id already exists; otherwise
 * it uploads the entry and waits for onProductsUpload.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.model.ShoppingItem;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;
import com.dorvorio.eatbyapp.util.AsyncGetProductsUtil;
import com.dorvorio.eatbyapp.util.AsyncUploadProductsUtil;
import com.dorvorio.eatbyapp.util.InternetConnectionUtil;
import com.squareup.picasso.Picasso;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own text watcher, catalog-fetch callback, upload callback and list click listener,
 * so results of the async utilities come back to this instance.
 */
public class AddShoppingActivity extends Activity implements TextWatcher,
		OnGetProductsListener, AdapterView.OnItemClickListener, OnUploadProductsListener {

	private EditText etAddItem;
	private TextView tvPersonal, tvHousehold, tvFridge, tvFrozen, tvCupboard,
			tvOpen, tvInfo;
	private ImageView ivCamera, ivSaveScan;
	private LinearLayout linBarcode, linFront;
	private RelativeLayout relSaveScan;
	/**
	 * The entry being built; it survives recreation through the saved-state bundle, unlike
	 * select_product, list and barcode.
	 */
	private ShoppingItem item;
	private AdView adView;
	/**
	 * Catalog product the entry matches, set by a row tap or an exact name match while typing;
	 * non-null makes saveProduct send an UPDATE under its server id.
	 */
	private Products select_product;
	/**
	 * list is the full fetched catalog; working_list is the base that typing filters (a copy of
	 * list, or only barcode-less products after an unknown scan); temp_list is the latest filter
	 * result and decides which list row taps index.
	 */
	private List<Products> temp_list, list, working_list;
	private ListView lvProducts;
	private SpannableString content;
	/**
	 * Extra received from the starting intent and handed back to ShopAssistActivity on leaving.
	 */
	private String activity;
	/**
	 * Single scratch file for the camera output, the gallery copy and the crop, read back once
	 * cropping succeeds.
	 */
	private File temp_image;
	/**
	 * prev_tag makes a second tap on the same tag clear it; user_tag is the last tag chosen and is
	 * re-applied on each text change.
	 */
	private Tag prev_tag, user_tag;
	/**
	 * isImageSet is true once a cropped image sits in temp_image; barcodeExists tells whether the
	 * last scan matched a catalog product; isSelected marks the name as locked by a chosen
	 * product.
	 */
	private boolean isImageSet, barcodeExists, isSelected;
	private InternetConnectionUtil internet;
	private EatByAppPreferences prefs;
	private ProgressDialog progressDialog;
	/**
	 * Last scanned code, null when none; ivClear keeps it and clears only the text.
	 */
	private String barcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_shopping);

		// Restores state before initialize, which branches on whether item came back.
		if (savedInstanceState != null) {
			item = (ShoppingItem) savedInstanceState.getSerializable("item");
			activity = savedInstanceState.getString("activity");
			working_list = (ArrayList<Products>) savedInstanceState
					.getSerializable("list");
			isSelected = savedInstanceState.getBoolean("isSelected");
		}
		initialize();
	}

	private void initialize() {
		etAddItem = (EditText) findViewById(R.id.etAddItem);
		tvPersonal = (TextView) findViewById(R.id.tvPersonal);
		tvHousehold = (TextView) findViewById(R.id.tvHousehold);
		tvFridge = (TextView) findViewById(R.id.tvFridge);
		tvFrozen = (TextView) findViewById(R.id.tvFrozen);
		tvCupboard = (TextView) findViewById(R.id.tvCupboard);
		tvOpen = (TextView) findViewById(R.id.tvOpen);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		ivCamera = (ImageView) findViewById(R.id.ivCamera);
		ivSaveScan = (ImageView) findViewById(R.id.ivSaveScan);
		lvProducts = (ListView) findViewById(R.id.lvProducts);
		linBarcode = (LinearLayout) findViewById(R.id.linBarcode);
		linFront = (LinearLayout) findViewById(R.id.linFront);
		relSaveScan = (RelativeLayout) findViewById(R.id.relSaveScan);
		internet = new InternetConnectionUtil(getApplicationContext());
		prefs = EatByAppPreferences.getInstance(getApplicationContext());
		adView = (AdView) findViewById(R.id.adView);

		// Initialize values.
		temp_image = new File(getExternalFilesDir(null), "temp.jpg");

		// Fresh start: resetData registers the text watcher and fetches the catalog. Restored: the
		// watcher is added before setText, but list is still null then, so afterTextChanged only
		// copies the name into item.
		if (item == null) {
			item = new ShoppingItem();
			resetData();
		} else {
			etAddItem.addTextChangedListener(this);
			if (item.getName() != null) {
				etAddItem.setText(item.getName());
			}
			// Hiding tvInfo lets onProductsGot put the list on screen.
			tvInfo.setVisibility(View.INVISIBLE);
			if (isSelected) {
				etAddItem.setEnabled(false);
			}
			// prev_tag is still null here, so the saved tag is underlined again rather than
			// toggled off.
			if (item.getTag() != null) {
				setTag(item.getTag());
			}
		}

		if (activity == null) {
			activity = getIntent().getStringExtra("activity");
		}

		lvProducts.setOnItemClickListener(this);
		linFront.setVisibility(View.VISIBLE);
		relSaveScan.setVisibility(View.GONE);
		checkUpgrade();
	}

	/**
	 * Upgraded users get the keyboard shown and no ad; others get the keyboard hidden and a banner
	 * ad loaded.
	 */
	private void checkUpgrade() {
		if (prefs.isUpgraded()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			adView.setVisibility(View.GONE);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			AdRequest.Builder adBuilder = new AdRequest.Builder();
			AdRequest adRequest = adBuilder.build();
			adView.loadAd(adRequest);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetches the catalog unless a named entry already matches a product; after recreation
		// select_product is always null because it is not saved, so the catalog is fetched again.
		if ((item.getName() == null) || (select_product == null)) {
			if (internet.isConnected()) {
				new AsyncGetProductsUtil(this, false, this).execute();
			} else {	
				Toast.makeText(this, "Please check you are connected to the internet.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	public void onProductsGot(List<Products> list) {
		this.list = list;
		if (working_list == null) {
			working_list = new ArrayList<Products>(list);
			if (tvInfo.getVisibility() != View.VISIBLE) {
				lvProducts.setAdapter(new AvailableProductsAdapter(
						getApplicationContext(), working_list));
			}
		}
	}

	/**
	 * Click handler for the layout's views, dispatched on view id. Request codes used with
	 * startActivityForResult: 1 camera, 2 gallery, 3 crop, 4 barcode scan.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.linHeader:
			onBackPressed();
			break;
		case R.id.ivCamera:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Select Image");
			alert.setItems(new String[] { "Camera", "Gallery" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which follows item order: 0 is "Camera", anything else "Gallery".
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
			// Without a scanned barcode the whole form resets and the catalog is fetched again;
			// with one, only the text is cleared, so the barcode and the barcode-less product list
			// stay.
			if (barcode == null) {
				resetData();
			} else {
				etAddItem.setText("");
			}
			break;
		case R.id.linPersonal:
			setTag(Tag.PERSONAL);
			break;
		case R.id.linHousehold:
			setTag(Tag.HOUSEHOLD);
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
		case R.id.relSaveScan:
			saveProduct();
			break;
		case R.id.relScan:
			// Cleared before scanning so a cancelled scan leaves no earlier code attached.
			barcode = null;
			startActivityForResult(
					new Intent(this, ScanBarcodeActivity.class),
					4);
			break;
		case R.id.relSave:
			saveProduct();
			break;
		case R.id.btnOK:
			// Closes the barcode panel, forces the keyboard open, and 200 ms later starts the scan
			// animation; the animation resource is set first so getDrawable can be cast to
			// AnimationDrawable.
			linBarcode.setVisibility(View.GONE);
			InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			input.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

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
		}
	}

	private void saveProduct() {
		// Requires a non-empty name and a tag before anything is stored.
		if ((item.getName() == null) || (item.getName().isEmpty())) {
			Toast.makeText(
					this,
					"Please enter a product name or select a product from the list.",
					Toast.LENGTH_LONG).show();
		} else if (item.getTag() == null) {
			Toast.makeText(this, "Please select a tag for the product.",
					Toast.LENGTH_LONG).show();
		} else {
			DatabaseHelper dbHelper = DatabaseHelper
					.getInstance(getApplicationContext());

			ProductUploadOptions options;

			// Matching product: UPDATE under its server id, with the scanned barcode attached only
			// when that product has none yet, such as after linking an unknown scan to a
			// barcode-less row. New product: INSERT with the barcode, which may be null.
			if (select_product != null) {
				options = ProductUploadOptions.UPDATE;
				if (barcode != null
						&& select_product.getBarcode().length() == 0) {
					item.setBarcode(barcode);
				}
				Log.i("Upload_Options", "Update");
				item.setServer_id(select_product.getServer_id());
			} else {
				options = ProductUploadOptions.INSERT;
				item.setBarcode(barcode);
				Log.i("Upload_Options", "Insert " + barcode);
			}

			// When local personal stuff already carries this server id, the entry is added offline
			// without uploading. Otherwise the upload runs with quantity 1, includes the image
			// only if isImageSet, and reports back through onProductsUpload.
			if (dbHelper.isStuffExists(item.getServer_id())) {
				addItemShoppingList();
			} else if (internet.isConnected()) {
				progressDialog = ProgressDialog.show(this, "", "Loading...");
				item.setQty(1);
				Log.i("Barcode_Add_Shopping", "Barcode: " + item.getBarcode());
				new AsyncUploadProductsUtil(this, item, options,
						DatabaseSaveOptions.INSERT, isImageSet, this).execute();
			} else {
				Toast.makeText(this, "Please check you are connected to the internet.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Adds the entry only if no shopping item has the same server id; the caller has checked that
	 * personal stuff with that id exists, so stuff is non-null here.
	 */
	private void addItemShoppingList() {
		DatabaseHelper dbHelper = DatabaseHelper
				.getInstance(getApplicationContext());
		if (dbHelper.getShoppingItemWithServerID(item.getServer_id()) == null) {
			PersonalStuff stuff = dbHelper.getPersonalStuffWithServerID(item
					.getServer_id());

			// Copies image link and base id from the stuff row, inserts the entry and stores the
			// new row id, cast to int, as the stuff's child id so the two rows point at each
			// other, then leaves the screen.
			item.setQty(1);
			item.setImage_link(stuff.getImage_link());
			item.setBase_id(stuff.getId());
			stuff.setChild_id((int) dbHelper.insert(item));
			dbHelper.update(stuff);
			onBackPressed();
		} else {
			Toast.makeText(this,
					"Selected item already exists in your shopping list.",
					Toast.LENGTH_LONG).show();
		}
	}

	private void executeCameraIntent() {
		// EXTRA_OUTPUT makes the camera write the full photo into temp_image, which request 1 then
		// sends to cropping.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp_image));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 1);
	}

	private void executeGalleryIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, 2);
	}

	private void executeCropImageIntent() {
		// Crops temp_image to a square scaled to 200 by 200 pixels; request 3 then decodes
		// temp_image.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", temp_image.getPath());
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
		// Each branch requires RESULT_OK; cancelled or failed results change nothing.
		if ((requestCode == 1) && (resultCode == RESULT_OK)) {
			executeCropImageIntent();
		} else if ((requestCode == 2)
				&& (resultCode == RESULT_OK)) {
			// Copies the picked image into temp_image in 1024-byte chunks so the crop screen gets
			// a file path; on IOException the user is told and both streams are closed quietly.
			InputStream input = null;
			FileOutputStream output = null;
			try {
				input = getContentResolver().openInputStream(
						data.getData());
				output = new FileOutputStream(temp_image);
				int bytesRead = 0;
				byte[] buffer = new byte[1024];
				while ((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
				input.close();
				output.close();
				executeCropImageIntent();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "The picture could not be read.",
						Toast.LENGTH_LONG).show();
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (IOException closing) {
				}
			}
		} else if ((requestCode == 3)
				&& (resultCode == RESULT_OK)) {
			// Shows the cropped image; isImageSet makes saving include it and makes typing restore
			// it instead of the placeholder.
			Bitmap image = BitmapFactory.decodeFile(temp_image
					.getAbsolutePath());
			ivCamera.setImageBitmap(image);
			isImageSet = true;
		} else if (requestCode == 4 && resultCode == RESULT_OK) {

			// Hiding tvInfo lets onProductsGot show the list.
			if (tvInfo.getVisibility() == View.VISIBLE) {
				tvInfo.setVisibility(View.INVISIBLE);
			}

			barcode = data.getStringExtra("SCAN_RESULT");
			Log.i("Barcode", "Value: " + barcode);
			barcodeExists = false;

			// An exact barcode match fills and locks the name through setProduct, whose setText
			// runs afterTextChanged and can set select_product by exact name match. With list null
			// or empty the code is only stored.
			if (list != null && !list.isEmpty()) {
				for (Products product : list) {
					if (product.getBarcode().equals(barcode)) {
						setProduct(product);
						barcodeExists = true;
						break;
					}
				}
				if (!barcodeExists) {
					// Unknown barcode: offer only products that have no barcode yet.
					working_list = new ArrayList<Products>();
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getBarcode().length() == 0) {
							working_list.add(list.get(i));
						}
					}
					lvProducts.setAdapter(new AvailableProductsAdapter(
							getApplicationContext(), working_list));
					// The list shown is working_list now, so row taps index it.
					temp_list = null;

					// Shows the barcode panel and the save-scan button in place of the front
					// panel.
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					linBarcode.setVisibility(View.VISIBLE);
					linFront.setVisibility(View.GONE);
					relSaveScan.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// No implementation.
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// No implementation.
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Filters only once the catalog is loaded; item's name is updated at the end in every
		// case.
		if ((list != null) && (!list.isEmpty())) {
			if (working_list == null) {
				working_list = new ArrayList<Products>(list);
			}
			if (user_tag != null) {
				// Applied again, not toggled off as a second tap on the tag is.
				prev_tag = null;
				setTag(user_tag);
			} else {
				// resetTags changes only the labels.
				resetTags();
			}

			tvInfo.setVisibility(View.INVISIBLE);
			String value = s.toString();
			temp_list = new ArrayList<Products>();
			// Filtering is a case-insensitive substring match. After the first exact name match,
			// the later products are only filtered.
			if (value.length() > 0) {
				// Until the first exact match, each non-matching product clears select_product and
				// restores the image; afterwards matched stops that. E.g. products "Milk powder"
				// then "Milk" with text "milk": the first clears, the second is selected, its tag
				// applied and its image loaded, and temp_list holds both.
				boolean matched = false;
				for (Products product : working_list) {
					if (product.getName().toLowerCase()
							.contains(value.toLowerCase())) {
						temp_list.add(product);
					}
					if (product.getName().equalsIgnoreCase(value)) {
						// An already set select_product is kept rather than replaced by this
						// match.
						if (select_product == null) {
							select_product = product;
						}
						Log.i("ProductID_2", select_product.getServer_id() + "");
						if (product.getTag() != null) {
							// prev_tag is cleared so the product's tag is applied, not toggled
							// off.
							prev_tag = null;
							setTag(product.getTag());
						}
						Picasso.with(getApplicationContext())
								.load(product.getImage_link())
								.placeholder(R.drawable.camera)
								.into(ivCamera);
						matched = true;
					} else if (!matched) {
						select_product = null;
						if (isImageSet) {
							Bitmap image = BitmapFactory
									.decodeFile(temp_image.getAbsolutePath());
							ivCamera.setImageBitmap(image);
						} else {
							ivCamera.setImageResource(R.drawable.camera);
						}
					}
				}
				lvProducts.setAdapter(new AvailableProductsAdapter(
						getApplicationContext(), temp_list));
			} else {
				// Empty text shows working_list; temp_list is then empty, so row taps index
				// working_list.
				lvProducts.setAdapter(new AvailableProductsAdapter(
						getApplicationContext(), working_list));
			}
		}
		item.setName(s.toString());
	}

	private void setTag(Tag tag) {
		// A tag equal to prev_tag is a second tap, so the labels reset and the tag becomes null.
		// Otherwise the chosen label is underlined and the rest return to plain text. A null tag
		// would throw in the switch, so callers pass a non-null one. CUPBOARD's label reads
		// "Kitchen".
		if (prev_tag != null && prev_tag == tag) {
			resetTags();
			tag = null;
		} else {
			switch (tag) {
			case PERSONAL:
				content = new SpannableString(tvPersonal.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvPersonal.setText(content);
				tvHousehold.setText("Household");
				tvFridge.setText("Fridge");
				tvFrozen.setText("Frozen");
				tvCupboard.setText("Kitchen");
				tvOpen.setText("Open");
				break;
			case HOUSEHOLD:
				content = new SpannableString(tvHousehold.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvHousehold.setText(content);
				tvPersonal.setText("Personal");
				tvFridge.setText("Fridge");
				tvFrozen.setText("Frozen");
				tvCupboard.setText("Kitchen");
				tvOpen.setText("Open");
				break;
			case FRIDGE:
				content = new SpannableString(tvFridge.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvFridge.setText(content);
				tvPersonal.setText("Personal");
				tvHousehold.setText("Household");
				tvFrozen.setText("Frozen");
				tvCupboard.setText("Kitchen");
				tvOpen.setText("Open");
				break;
			case FROZEN:
				content = new SpannableString(tvFrozen.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvFrozen.setText(content);
				tvPersonal.setText("Personal");
				tvHousehold.setText("Household");
				tvFridge.setText("Fridge");
				tvCupboard.setText("Kitchen");
				tvOpen.setText("Open");
				break;
			case CUPBOARD:
				content = new SpannableString(tvCupboard.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvCupboard.setText(content);
				tvPersonal.setText("Personal");
				tvHousehold.setText("Household");
				tvFridge.setText("Fridge");
				tvFrozen.setText("Frozen");
				tvOpen.setText("Open");
				break;
			case OPEN:
				content = new SpannableString(tvOpen.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvOpen.setText(content);
				tvPersonal.setText("Personal");
				tvHousehold.setText("Household");
				tvFridge.setText("Fridge");
				tvCupboard.setText("Kitchen");
				tvFrozen.setText("Frozen");
				break;
			default:
				break;
			}
		}
		// prev_tag, user_tag and item's tag end equal, all null after a toggle-off.
		prev_tag = tag;
		user_tag = tag;
		item.setTag(tag);

		// addDisabled follows the tag: on for PERSONAL and HOUSEHOLD, off for any other.
		item.setAddDisabled(tag != null
				&& (item.getTag() == Tag.PERSONAL || item.getTag() == Tag.HOUSEHOLD));
	}

	private void resetData() {
		// Returns the form to a fresh state and refetches the catalog; setting working_list to
		// null lets onProductsGot rebuild it from the full catalog, undoing a barcode filter.
		etAddItem.setText("");
		etAddItem.setEnabled(true);
		etAddItem.setTextColor(Color.BLACK);
		// Removing before adding keeps a single registration, since TextView accepts the same
		// watcher twice and would then fire it twice.
		etAddItem.removeTextChangedListener(this);
		etAddItem.addTextChangedListener(this);
		ivCamera.setImageResource(R.drawable.camera);
		if (temp_list != null) {
			temp_list.clear();
		}
		isImageSet = false;
		barcodeExists = false;
		barcode = null;
		select_product = null;
		working_list = null;
		isSelected = false;
		resetTags();
		if (internet.isConnected()) {
			new AsyncGetProductsUtil(this, false, this).execute();
		} else {
			Toast.makeText(this, "Please check you are connected to the internet.", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Only the labels change; item's tag, prev_tag and user_tag keep their values.
	 */
	private void resetTags() {
		tvPersonal.setText("Personal");
		tvHousehold.setText("Household");
		tvFridge.setText("Fridge");
		tvFrozen.setText("Frozen");
		tvCupboard.setText("Kitchen");
		tvOpen.setText("Open");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only item, activity, working_list and isSelected survive recreation; the cast holds
		// because working_list is only ever created as an ArrayList or is null.
		outState.putSerializable("item", item);
		outState.putSerializable("activity", activity);
		outState.putSerializable("list", (ArrayList<Products>) working_list);
		outState.putBoolean("isSelected", isSelected);
	}

	@Override
	public void onBackPressed() {
		// Also called after saving, so every exit path restarts ShopAssistActivity and finishes
		// this one.
		startActivity(new Intent(this, ShopAssistActivity.class).putExtra(
				"activity", activity));
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels a pending upload dialog so it is not left showing once the screen stops.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Products product;
		// The position must index the adapter on screen: a non-empty filter result in temp_list,
		// else working_list.
		if ((temp_list != null) && (!temp_list.isEmpty())) {
			product = temp_list.get(position);
		} else {
			product = working_list.get(position);
		}
		select_product = product;
		Log.i("ProductID_1", select_product.getServer_id() + "");

		setProduct(product);
	}

	private void setProduct(Products product) {
		// setText makes afterTextChanged filter on the chosen name; the field is greyed and
		// locked, and isSelected keeps it locked across recreation.
		etAddItem.setText(product.getName());
		etAddItem.setTextColor(getResources().getColor(R.color.grey));
		etAddItem.setEnabled(false);
		Picasso.with(getApplicationContext()).load(product.getImage_link())
				.placeholder(R.drawable.camera).into(ivCamera);
		isSelected = true;
	}

	@Override
	public void onProductsUpload(boolean success) {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		// On failure the dialog closes and the screen stays open.
		if (success) {
			// Success confirms and leaves through onBackPressed.
			Toast.makeText(this, "Saved successfully.", Toast.LENGTH_LONG)
					.show();
			onBackPressed();
		}
	}
}
