/*
 * Shows the user's EatBy product list, read from DatabaseHelper on every resume, with a greeting,
 * today's date, a banner ad unless the app is upgraded, and a settings menu. The activity listens
 * for its own clicks, item clicks and long presses, and receives purchase results and fetched user
 * details through callbacks. InAppPurchaseUtil is created in onResume and stopped in onPause, and
 * onActivityResult hands billing results to it first. Most navigation starts another screen and
 * finishes this one. Long press deletes a product after confirmation, and logout clears cookies,
 * the social provider session and the stored user preferences.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorvorio.eatbyapp.adapter.EatByProductsAdapter;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.listener.OnGetUserListener;
import com.dorvorio.eatbyapp.listener.OnPurchaseCompletedListener;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.model.UserDetails;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;
import com.dorvorio.eatbyapp.util.AsyncGetUserUtil;
import com.dorvorio.eatbyapp.util.InAppPurchaseUtil;
import com.dorvorio.eatbyapp.util.InternetConnectionUtil;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.brickred.socialauth.SocialAuthManager;

/**
 * One instance serves as the click, item-click and long-click listener for its own views, as the
 * purchase listener for InAppPurchaseUtil and as the user listener for AsyncGetUserUtil.
 */
public class EatByListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,OnPurchaseCompletedListener, OnGetUserListener{
	private Context context;
	private TextView tvToday;
	private TextView tvShopping;
	private ListView lvEatBy;
	private AdView adView;
	private ImageView ivAdd;
	private RelativeLayout relShopping;
	private RelativeLayout relAddItem;
	private RelativeLayout relUser;
	private ImageView ivLogout;
	private ImageView ivUser;
	private TextView tvName;
	private TextView tvCancel;
	private LinearLayout linSettings;

	//Models
	private List<Products> list;
	private EatByAppPreferences prefs;

	//Utils
	private InAppPurchaseUtil iapUtil;
	private DatabaseHelper dbHelper;

	private ImageView ivShopping;
	private ImageView ivSettings;
	/**
	 * Read from the launching intent and false when absent; onBackPressed uses it to decide
	 * whether to reopen ShopAssistActivity.
	 */
	private boolean shop_assist;
	/**
	 * Stays null unless a provider is stored in prefs; non-null means a social login, which
	 * changes what Edit Profile and logout do.
	 */
	private String providerName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eat_by_list);
		initialize();
	}

	/**
	 * Initialize the GUI controls and set the custom operations accordingly
	 */
	private void initialize() {
		// The application context is used for intents, adapters and utilities, while dialogs and
		// toasts are built with the activity itself.
		context=getApplicationContext();
		shop_assist=getIntent().getBooleanExtra("shop_assist",false);
		adView =(AdView) findViewById(R.id.adView);
		tvToday=(TextView) findViewById(R.id.tvToday);
		tvShopping=(TextView) findViewById(R.id.tvShopping);
		lvEatBy=(ListView) findViewById(R.id.lvEatBy);
		ivAdd=(ImageView)findViewById(R.id.ivAdd);
		ivLogout=(ImageView) findViewById(R.id.ivLogout);
		ivUser=(ImageView)findViewById(R.id.ivUser);
		tvName=(TextView) findViewById(R.id.tvName);
		tvCancel=(TextView) findViewById(R.id.tvCancel);

		relAddItem=(RelativeLayout)findViewById(R.id.relAddItem);
		relShopping=(RelativeLayout) findViewById(R.id.relShopping);
		relUser=(RelativeLayout) findViewById(R.id.relUser);
		linSettings=(LinearLayout)findViewById(R.id.linSettings);

		ivShopping=(ImageView)findViewById(R.id.ivShopping);
		ivSettings=(ImageView)findViewById(R.id.ivSettings);
		//Define Utilities
		prefs=EatByAppPreferences.getInstance(context);
		dbHelper=DatabaseHelper.getInstance(context);
		if(prefs.getProvider()!=null){
			providerName=prefs.getProvider();
		}
		tvName.setText("Welcome "+prefs.getName()+"!");
		if(prefs.getUserImage()!=null){
			// The stored user image is treated as a file path and decoded from disk each time the
			// screen is created.
			Bitmap image=BitmapFactory.decodeFile(prefs.getUserImage());
			ivUser.setImageBitmap(image);
		}
		else{
			ivUser.setImageResource(R.drawable.user);
		}

		//Set listener to the controls
		ivAdd.setOnClickListener(this);
		relShopping.setOnClickListener(this);
		relAddItem.setOnClickListener(this);
		relUser.setOnClickListener(this);
		lvEatBy.setOnItemClickListener(this);
		lvEatBy.setOnItemLongClickListener(this);
		ivLogout.setOnClickListener(this);
		ivSettings.setOnClickListener(this);
		tvCancel.setOnClickListener(this);

		//Perform operations
		checkUpgrade();
		setDate();
	}
	/**
	 * Check whether the EatBy application is upgraded or not and set view accordingly
	 */
	private void checkUpgrade(){
		// The label and colour are set on every call, so running this again after a purchase
		// leaves them unchanged.
		tvShopping.setText("Shopping List");
		relShopping.setBackgroundColor(getResources().getColor(R.color.eatby_green));
		// Upgraded users get the ad view hidden; everyone else gets a fresh ad request built and
		// loaded on each call.
		if(prefs.isUpgraded()){
			adView.setVisibility(View.GONE);
		}else{
			AdRequest.Builder adBuilder =new AdRequest.Builder();
			AdRequest adRequest=adBuilder.build();
			adView.loadAd(adRequest);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Initialiaze billing service
		iapUtil=new InAppPurchaseUtil(this, this);
		
		// The list is reloaded on each resume so edits made on other screens show up; the same
		// list backs the adapter, so click positions index into it directly.
		list=dbHelper.getProductList(false);
		lvEatBy.setAdapter(new EatByProductsAdapter(context, list));
	}
	/**
	 * Set live date
	 */
	private void setDate(){
		// The pattern ends in a zero-padded day of month, for example "Today is: Tue Mar 05", so
		// the last two characters are always the day.
		String strTodayDate="Today is: "+new SimpleDateFormat("EEE MMM dd").format(new Date());
		// Example: a day of "21" ends with "st", "22" with "nd", "05" with "th"; "11", "12" and
		// "13" are not listed, so they correctly get "th".
		String date=strTodayDate.substring(strTodayDate.length()-2,strTodayDate.length());
		if(date.equals("01")||date.equals("21")||date.equals("31")){
			strTodayDate+="st";
		}else if(date.equals("02")||date.equals("22")){
			strTodayDate+="nd";
		}else if(date.equals("03")||date.equals("23")){
			strTodayDate+="rd";
		}else
			strTodayDate+="th";
		tvToday.setText(strTodayDate);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAdd:
			startActivity(new Intent(context,AvailableProductsActivity.class));
			finish();
			break;
		case R.id.ivSettings:
			toggleSettingsMenu(true);
			break;
		case R.id.relAddItem:
			startActivity(new Intent(context,AvailableProductsActivity.class));
			finish();
			break;
		case R.id.relShopping:
			// The "activity" extra tells ShopAssistActivity that this screen launched it.
			startActivity(new Intent(this,ShopAssistActivity.class).putExtra("activity", "eatby"));
			finish();
			break;
		case R.id.linGuide:
			startActivity(new Intent(this,GuideActivity.class).putExtra("caller", "eatby"));
			finish();
			break;
		case R.id.linTerms:
			startActivity(new Intent(this,TermsConditionsActivity.class).putExtra("caller","eatby"));
			finish();
			break;
		case R.id.linEditProfile:
			// Social-login users are told to edit their profile at the provider; native users have
			// their details fetched online, and the result arrives in onUserGot.
			if(providerName!=null){
				Toast.makeText(this, "You're logged in using "+providerName + ". Please visit your " + providerName + " profile to update and re-login.", Toast.LENGTH_LONG).show();
			}else{
				if(new InternetConnectionUtil(context).isConnected()){
					new AsyncGetUserUtil(this,this).execute();
				}
				else
					Toast.makeText(this, "Please check you are connected to the internet.", Toast.LENGTH_LONG).show();
			}
			
			break;
		// The menu is closed before the purchase starts; the outcome comes back through
		// onActivityResult and then onPurchaseCompleted.
		case R.id.linRemoveAds:
			toggleSettingsMenu(false);
			iapUtil.makePurchase("sku_upgrade");
			break;
		// The logout icon and the menu entry share the same confirmation dialog, and the logout
		// runs only when "Yes" is pressed.
		case R.id.ivLogout:
		case R.id.linLogout:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Message");
			alert.setMessage("Are you sure you want to logout?");
			alert.setPositiveButton("Yes",new DialogInterface.OnClickListener() {

				@Override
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
		default:
			break;
		}
	}

	/**
	 * Show/hide settings menu
	 * @param show true to show the settings menu, false to hide it
	 */
	private void toggleSettingsMenu(boolean show){
		if(show){
			ivAdd.setVisibility(View.INVISIBLE);
			linSettings.setVisibility(View.VISIBLE);
		}else{
			linSettings.setVisibility(View.GONE);
			ivAdd.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Creates upgrade dialog detailing the upgrade process.
	 */
	private void showUpgradeDialog() {
		// Asks for confirmation before starting the same "sku_upgrade" purchase that the Remove
		// Ads entry starts directly.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Upgrade Now?");
		alert.setMessage("Unlock the super EatBy App shopping list feature. It also effortlessly adds your regular items between your Shopping list and EatBy list!");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				iapUtil.makePurchase("sku_upgrade");
			}
		});
		alert.setNegativeButton("No", null);
		alert.show();
	}
	/**
	 * Completely logout the user. Clear all user sessions and preferences and redirect to the login screen
	 */
	
	
	private void logoutUser(){
		// Delete cookie from the webView for the provider
		CookieSyncManager.createInstance(this);
		// This removes every WebView cookie, not only the provider's.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		
		// Delete shared preference created for the SocialAuth(storage of Access Token and Secret key)
		if(providerName!=null){
			SocialAuthManager socialAuthManager=new SocialAuthManager();
			// The provider is disconnected only if SocialAuth reports it as connected, and its
			// saved "<provider> key" entry is then removed from the default shared preferences.
			if(socialAuthManager.getConnectedProvidersIds().contains(providerName))
				socialAuthManager.disconnectProvider(providerName);
			
			SharedPreferences prefsShare=PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor=prefsShare.edit();
			editor.remove(providerName+" key");
			editor.commit();
			Log.d("SocialAuthAdapter", "Disconnecting Provider");
		}
		
		//Reset all EatBy preferences
		prefs.setLogin(false);
		prefs.setUserID(0);
		prefs.setProvider(null);
		prefs.setName(null);
		prefs.setUserImage(null);
		
		//Redirect to login page
		startActivity(new Intent(this,SelectLoginActivity.class));
		finish();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The Products object at the clicked position is passed to the edit screen; this depends
		// on list matching the adapter's order.
		startActivity(new Intent(this,EditProductActivity.class).putExtra("product", list.get(position)));
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first, and only results it does not handle go to the
		// default handling.
		if(!iapUtil.handleIntentResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onBackPressed() {
		// This screen always finishes on back; ShopAssistActivity is reopened only when this
		// screen was launched with shop_assist true.
		if(shop_assist)
			startActivity(new Intent(this, ShopAssistActivity.class));
		finish();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// onResume always runs before onPause, so iapUtil is already set here.
		iapUtil.stopBillingService();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// The product's local id and server id are captured before the dialog opens, so the
		// confirmation handler deletes the item that was pressed.
		final int product_id =list.get(position).getId();
		final int server_id=list.get(position).getServer_id();
		Log.i("ServerID",""+server_id);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Message");
		alert.setMessage("Are you sure you want to delete this product?");
		alert.setPositiveButton("Yes",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				//Load personal stuff to set purchase as deleted
				PersonalStuff personalStuff = dbHelper.getPersonalStuffWithServerID(server_id);
				if(personalStuff!=null){
					personalStuff.setConsume_date(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss.fff"));
					dbHelper.update(personalStuff);
				}
				
				dbHelper.deleteProduct(product_id);
				// The item is removed from the in-memory list and the adapter is rebuilt, keeping
				// list positions aligned with the rows shown.
				list.remove(position);
				lvEatBy.setAdapter(new EatByProductsAdapter(context, list));
			}
		});
		alert.setNegativeButton("No", null);
		alert.show();
		// Returning true consumes the long press, so no item click fires after it.
		return true;
	}
	@Override
	public void onPurchaseCompleted(String product_sku) {
		// A null SKU means the purchase failed; otherwise the upgrade is saved and checkUpgrade
		// hides the ad right away.
		if(product_sku!=null){
			prefs.setUpgraded(true);
			checkUpgrade();
			Toast.makeText(this,"You've successfully upgraded EatByApp!",Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this,"Transaction failed. Please try again later.",Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onUserGot(UserDetails user) {
		// The fetched user is passed to the sign-up screen, with caller "eatby_list" identifying
		// this screen, and this activity then finishes.
		startActivity(new Intent(context,NativeSignUpActivity.class).putExtra("user", user).putExtra("caller", "eatby_list"));
		finish();
	}
}
