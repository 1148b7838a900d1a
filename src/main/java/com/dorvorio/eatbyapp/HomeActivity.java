/*
 * Runs the home screen shown after login: it greets the user, shows today's date with an ordinal
 * suffix and a daily tip, and routes to the lists, guide, terms, profile editing, ad removal and
 * logout. onCreate wires the views, then AsyncLoadTips maps today's date to a tip id in a 95-day
 * date table on a background thread; its completion shows the tip and applies the upgrade state.
 * The billing helper is created in onResume and stopped in onPause, and purchase results come back
 * through onActivityResult and onPurchaseCompleted. Most navigation actions start another activity
 * and finish this one.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorvorio.eatbyapp.database.AssetsDatabaseHelper;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.listener.OnGetUserListener;
import com.dorvorio.eatbyapp.listener.OnPurchaseCompletedListener;
import com.dorvorio.eatbyapp.model.TipsDetails;
import com.dorvorio.eatbyapp.model.UserDetails;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;
import com.dorvorio.eatbyapp.util.AsyncGetUserUtil;
import com.dorvorio.eatbyapp.util.InAppPurchaseUtil;
import com.dorvorio.eatbyapp.util.InternetConnectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.brickred.socialauth.SocialAuthManager;

public class HomeActivity extends Activity implements
		View.OnClickListener,
		OnPurchaseCompletedListener,
		OnGetUserListener {

	private AdView adView;
	private AssetsDatabaseHelper assetDBHelper;
	private Calendar cal;
	private Context context;
	private DatabaseHelper dbHelper;
	private LinearLayout linSettings;
	private EatByAppPreferences prefs;
	private InAppPurchaseUtil iapUtil;
	private ImageView ivLater, ivShopping, ivTip, ivUser, ivSettings, ivLogout;
	private RelativeLayout relShopping, relUser, relLater;
	/**
	 * providerName stays null for users without a stored social provider, and that null decides
	 * both the profile-editing route and whether logout disconnects a provider.
	 */
	private String todayDate, providerName;
	private TextView tvCancel, tvIntro, tvName, tvLater, tvShopping, tvTip,
			tvToday, tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Initialize views and variables
		initialize();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initialize() {
		context = getApplicationContext();
		dbHelper = DatabaseHelper.getInstance(context);
		assetDBHelper = AssetsDatabaseHelper.getInstance(this);
		// Must use the same dd-MM-yyyy layout that AsyncLoadTips writes into the date table, or
		// the lookup for today never matches; for example, day 7 of the third month becomes
		// "07-03-" plus the four-digit year.
		todayDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		// This Calendar is shared with AsyncLoadTips, whose insert branch advances it one day per
		// row starting from this moment.
		cal = Calendar.getInstance();
		tvName = (TextView) findViewById(R.id.tvName);
		tvToday = (TextView) findViewById(R.id.tvToday);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTip = (TextView) findViewById(R.id.tvTip);
		tvLater = (TextView) findViewById(R.id.tvLater);
		tvShopping = (TextView) findViewById(R.id.tvShopping);
		tvIntro = (TextView) findViewById(R.id.tvIntro);
		tvCancel = (TextView) findViewById(R.id.tvCancel);
		adView = (AdView) findViewById(R.id.adView);
		relLater = (RelativeLayout) findViewById(R.id.relLater);
		relShopping = (RelativeLayout) findViewById(R.id.relShopping);
		relUser = (RelativeLayout) findViewById(R.id.relUser);
		linSettings = (LinearLayout) findViewById(R.id.linSettings);
		ivLogout = (ImageView) findViewById(R.id.ivLogout);
		ivUser = (ImageView) findViewById(R.id.ivUser);
		ivTip = (ImageView) findViewById(R.id.ivTip);
		ivShopping = (ImageView) findViewById(R.id.ivShopping);
		ivLater = (ImageView) findViewById(R.id.ivLater);
		ivSettings = (ImageView) findViewById(R.id.ivSettings);
		prefs = EatByAppPreferences.getInstance(context);

		// Get Social provider name
		if (prefs.getProvider() != null) {

			providerName = prefs.getProvider();
		}

		relLater.setOnClickListener(this);
		relShopping.setOnClickListener(this);
		relUser.setOnClickListener(this);
		ivLogout.setOnClickListener(this);
		ivSettings.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		tvName.setText("Welcome " + prefs.getName() + "!");

		// If user image is set, set it
		if (prefs.getUserImage() != null) {

			// The preference holds a file path, and the decoded bitmap is shown directly.
			Bitmap image = BitmapFactory.decodeFile(prefs.getUserImage());
			ivUser.setImageBitmap(image);

			// Else set the default
		} else {

			ivUser.setImageResource(R.drawable.user);
		}

		setDate();

		// Load tips
		new AsyncLoadTips().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Initialize in-app billing
		iapUtil = new InAppPurchaseUtil(this, this);
	}

	/**
	 * Sets the list labels and upgrade text, then either hides the ad banner for upgraded users or
	 * loads an ad and offers removal.
	 */
	private void checkUpgrade() {

		tvLater.setText("My EatBy List");
		ivLater.setImageResource(R.drawable.eat_by_icon);
		tvShopping.setText("Shopping List");
		tvIntro.setText(Html.fromHtml(getString(R.string.text_upgrade)));

		// If user has upgraded, hide ads
		if (prefs.isUpgraded()) {

			adView.setVisibility(View.GONE);

			// Else show ads
		} else {

			AdRequest.Builder adBuilder = new AdRequest.Builder();
			AdRequest adRequest = adBuilder.build();
			adView.loadAd(adRequest);

			// Non-upgraded users get this prompt every time checkUpgrade runs without an upgrade,
			// which includes every tip load.
			showRemoveAdDialog();
		}
	}

	private void showRemoveAdDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Message");
		alert.setMessage("Would you like to remove the adverts?");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Uses the helper created in onResume, and the result arrives in
				// onPurchaseCompleted.
				iapUtil.makePurchase("sku_upgrade");
			}
		});

		alert.setNegativeButton("Later", null);

		alert.show();
	}

	private void setDate() {

		// The ordinal is picked from the last two characters of the formatted text, which are the
		// zero-padded day of month. Day 22 ends in "22" and gets "nd", while day 12 matches no
		// listed value and falls through to "th".
		String strTodayDate = "Today is: "
				+ new SimpleDateFormat("EEE MMM dd").format(new Date());
		String date = strTodayDate
				.substring(strTodayDate.length() - 2, strTodayDate.length());

		if (date.equals("01") || date.equals("21") || date.equals("31")) {

			strTodayDate = strTodayDate + "st";

		} else if (date.equals("02") || date.equals("22")) {

			strTodayDate = strTodayDate + "nd";

		} else if (date.equals("03") || date.equals("23")) {

			strTodayDate = strTodayDate + "rd";

		} else {

			strTodayDate = strTodayDate + "th";
		}

		tvToday.setText(strTodayDate);
	}

	/**
	 * Reads the tip with the given id from the assets database, then shows its image, title and
	 * description. For two known phrases it turns text in the description into a link.
	 */
	public void setTips(int id) {

		TipsDetails tips = assetDBHelper.getTips(id);

		loadDataFromAsset(tips.getImgUrl());

		tvTitle.setText(tips.getTitle());
		tvTip.setText(tips.getDesc());

		// If description contains the word "EatByApp.com", add the url as a
		// link
		if (tips.getDesc().contains("EatByApp.com")) {

			Pattern pattern = Pattern.compile("[a-zA-Z]+.com");
			// Linkify adds the scheme string as a prefix to each match that does not already start
			// with it.
			Linkify.addLinks(tvTip, pattern, "http://www.my.site.example/");

			// Else if description contains the word "@EatByApp", add the url as
			// a link
		} else if (tips.getDesc().contains("@EatByApp")) {

			Pattern pattern = Pattern.compile("@EatByApp");
			Linkify.addLinks(tvTip, pattern,
					"https://twitter.com/example_account");
		}
	}

	/**
	 * Decodes the tip image from the assets and shows it
	 */
	public void loadDataFromAsset(String imgurl) {

		try {

			// Try opening asset input stream
			InputStream stream = getAssets().open(imgurl);
			Bitmap image = BitmapFactory.decodeStream(stream);
			stream.close();
			ivTip.setImageBitmap(image);

			// Ignore a missing asset
		} catch (IOException ex) {
		}
	}

	public void onClick(View v) {

		// Each navigation case starts its target and finishes this activity, so Back from the
		// target does not return here.
		switch (v.getId()) {

		case R.id.ivSettings:

			toggleSettingsMenu(true);

			break;

		case R.id.relShopping:

			startActivity(new Intent(this, ShopAssistActivity.class).putExtra(
					"activity", "home"));
			finish();

			break;

		case R.id.linGuide:

			startActivity(new Intent(this, GuideActivity.class).putExtra(
					"caller", "home"));
			finish();

			break;

		case R.id.linTerms:

			startActivity(new Intent(this, TermsConditionsActivity.class)
					.putExtra("caller", "home"));
			finish();

			break;

		case R.id.linEditProfile:

			// Social logins are only told to edit the profile on the provider, because the profile
			// data comes from there.
			if (providerName != null) {

				Toast.makeText(
						this,
						"You're logged in using "
								+ providerName
								+ ". Please visit your "
								+ providerName + " profile to update and re-login.",
						Toast.LENGTH_LONG).show();

			} else {

				if (new InternetConnectionUtil(context).isConnected()) {

					// Loads the user's details in the background and calls onUserGot when they are
					// ready.
					new AsyncGetUserUtil(this, this).execute();

				} else {

					Toast.makeText(this,
							"Please check you are connected to the internet.",
							Toast.LENGTH_LONG).show();
				}
			}

			break;

		case R.id.linRemoveAds:

			toggleSettingsMenu(false);
			// Hides the menu before the purchase flow opens.
			iapUtil.makePurchase("sku_upgrade");
			break;

		case R.id.ivLogout:
		case R.id.linLogout:

			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Message");
			alert.setMessage("Are you sure you want to logout?");

			alert.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							logoutUser();
						}
					});

			alert.setNegativeButton("No", null);

			alert.show();

			break;

		case R.id.tvCancel:

			toggleSettingsMenu(false);

			break;

		case R.id.relHome:

			startActivity(new Intent(context, GuideActivity.class).putExtra(
					"caller", "home"));
			finish();

			break;

		case R.id.relLater:

			startActivity(new Intent(context, EatByListActivity.class).putExtra(
					"providerName", providerName));
			finish();

			break;

		default:

			break;
		}
	}

	private void toggleSettingsMenu(boolean show) {

		if (show) {

			linSettings.setVisibility(View.VISIBLE);

		} else {

			linSettings.setVisibility(View.GONE);
		}

	}

	/**
	 * Offers the same "sku_upgrade" purchase as the remove-ads prompt, worded around the shopping
	 * list feature.
	 */
	private void showUpgradeDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Upgrade Now?");
		alert.setMessage("Unlock the super EatBy App shopping list feature. It also effortlessly adds your regular items between your Shopping list and EatBy list!");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				iapUtil.makePurchase("sku_upgrade");
			}
		});

		alert.setNegativeButton("No", null);

		alert.show();
	}

	/**
	 * Clears WebView cookies and any social provider session, wipes the stored user fields, and
	 * returns to the login choice screen. The stored preferences have to be cleared before
	 * SelectLoginActivity opens so it finds no logged-in user.
	 */
	private void logoutUser() {

		// createInstance has to be called before CookieManager is used on older platform versions.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		// If user logged in using a social network, disconnect from it
		if (providerName != null) {

			SocialAuthManager socialAuthManager = new SocialAuthManager();

			// Check if the provider is connected
			if (socialAuthManager.getConnectedProvidersIds()
					.contains(providerName)) {

				// Disconnect from provider
				socialAuthManager.disconnectProvider(providerName);
			}

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			// Removes the token entry SocialAuth saved under "<provider> key" in the default
			// shared preferences.
			editor.remove(providerName + " key");
			editor.commit();

			Log.d("SocialAuthAdapter", "Disconnecting Provider");
		}

		// Reset variables
		prefs.setName(null);
		prefs.setLogin(false);
		prefs.setUserID(0);
		prefs.setProvider(null);
		prefs.setUserImage(null);

		startActivity(new Intent(this, SelectLoginActivity.class));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The billing helper consumes its own request codes and returns false for any other code,
		// which then goes to the default handling.
		if (!iapUtil.handleIntentResult(requestCode, resultCode, data)) {

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {

		// Close in-app billing service
		iapUtil.stopBillingService();

		super.onPause();
	}

	@Override
	public void onPurchaseCompleted(String product_sku) {

		// If transaction is successful
		if (product_sku != null) {

			prefs.setUpgraded(true);

			// Update UI
			checkUpgrade();

			Toast.makeText(this, "You've successfully upgraded EatByApp!",
					Toast.LENGTH_LONG).show();

			// Else show error message
		} else {

			Toast.makeText(this,
					"Transaction failed. Please try again later.",
					Toast.LENGTH_LONG).show();
		}
	}

	// Callback when the user details are loaded; opens profile editing
	@Override
	public void onUserGot(UserDetails user) {

		// The caller extra "home" tells the sign-up screen where it was opened from.
		startActivity(
				new Intent(context, NativeSignUpActivity.class).putExtra(
						"user", user).putExtra("caller", "home"));
		finish();
	}

	/**
	 * Asynchronously finds today's tip id, filling the date table if needed
	 */
	class AsyncLoadTips extends AsyncTask<Void, Void, Void> {

		int id;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(HomeActivity.this, "",
					"Loading...");
		}

		@Override
		protected Void doInBackground(Void... params) {

			// If today's date is in db, retrieve its id
			if (dbHelper.getDate(todayDate).equals(todayDate)) {

				id = dbHelper.getid(todayDate);

				// Else if date table is empty, insert the next 95 dates
			} else if (dbHelper.getLastDate().equals("")) {

				// Insert dates starting today
				for (int i = 1; i < 96; i++) {

					String strDate = String.format("%02d",
							cal.get(Calendar.DAY_OF_MONTH))
							+ "-"
							+ String.format("%02d",
									(cal.get(Calendar.MONTH) + 1)) + "-"
							+ cal.get(Calendar.YEAR);
					dbHelper.insertDate(strDate);

					// The lenient Calendar rolls past month and year ends, so day 31 of the first
					// month plus one becomes 01-02 of that year.
					cal.set(Calendar.DAY_OF_MONTH,
							cal.get(Calendar.DAY_OF_MONTH) + 1);
				}

				// Today is always the first row written, so its tip id is 1.
				id = 1;

				// Else stored dates are out of date, update them starting today
			} else {

				// A fresh Calendar restarts the sequence from today, because the stored dates no
				// longer include today.
				cal = Calendar.getInstance();

				// Update date
				for (int i = 1; i < 96; i++) {

					String strDate = String.format("%02d",
							cal.get(Calendar.DAY_OF_MONTH))
							+ "-"
							+ String.format("%02d",
									(cal.get(Calendar.MONTH) + 1)) + "-"
							+ cal.get(Calendar.YEAR);
					// Overwrites rows 1 through 95 in place, so row i holds today plus i-1 days
					// and tip 1 shows today again.
					dbHelper.updateDate(strDate, i);

					cal.set(Calendar.DAY_OF_MONTH,
							cal.get(Calendar.DAY_OF_MONTH) + 1);
				}

				id = 1;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The progress dialog is dismissed on the UI thread before the views are updated.
			progressDialog.cancel();
			setTips(id);
			checkUpgrade();
		}
	}
}
