/*
 * Shows the shopping list above the user's personal stuff list in one scroll view. Both lists come
 * from DatabaseHelper and are rebuilt as ShopItemView rows. Row callbacks for options, selection,
 * delete and expand write to the database, and most then call setData, which rereads both lists,
 * applies the active sort kept in content and redraws. A settings menu clears marked or all
 * shopping items, which also unlinks the matching personal stuff, or shares the list as plain
 * text. Scroll events choose which of three header copies shows the user's name, and the
 * "activity" extra is passed on so back navigation returns to the caller.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorvorio.eatbyapp.constants.ClickOptions;
import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.listener.OnItemDeleteListener;
import com.dorvorio.eatbyapp.listener.OnItemSelectListener;
import com.dorvorio.eatbyapp.listener.OnOptionClickListener;
import com.dorvorio.eatbyapp.listener.ScrollViewListener;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.model.ShoppingItem;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;
import com.dorvorio.eatbyapp.util.DropDownAnimationUtil;
import com.dorvorio.eatbyapp.view.ObservableScrollView;
import com.dorvorio.eatbyapp.view.ShopItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShopAssistActivity extends Activity implements View.OnClickListener, ScrollViewListener, OnOptionClickListener, OnItemSelectListener, OnItemDeleteListener{
	
	private ImageView ivInfo, ivSettings, ivAdd;
	private RelativeLayout relAddItem, relEatByList;
	private Button btnClearMarked, btnClearShopping, btnCancel;
	private LinearLayout linHideHeader1, linHideHeader2, linShopping, linSelect, linSelectHeader, linSettings;
	private ObservableScrollView svShopping;
	private TextView tvRecent, tvABC, tvEatByHeader, tvTap, tvTags; 
	private DatabaseHelper dbHelper;
	private List<PersonalStuff> personal_stuff_list;
	private List<ShoppingItem> shopping_item_list;
	private LayoutInflater inflater;
	/**
	 * Intent extra "activity" naming the calling screen; onBackPressed goes home when it is null
	 * or "home", to the eat-by list for "eatby", and otherwise only finishes.
	 */
	private String activity;
	/**
	 * Scratch holder for the personal stuff being unlinked in the clear and delete paths.
	 */
	private PersonalStuff stuff;
	private EatByAppPreferences prefs;
	private String user;
	/**
	 * Label of the active sort ("Most Recent", the ABC text or "Tags"). null means the default
	 * "Most Recent", which sortShoppingList fills in.
	 */
	private SpannableString content;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_assist);
		initialize();
	}
	
	private void initialize(){		
		ivInfo = (ImageView) findViewById(R.id.ivInfo);
		ivSettings = (ImageView) findViewById(R.id.ivSettings);
		ivAdd = (ImageView) findViewById(R.id.ivAdd);
		relAddItem = (RelativeLayout) findViewById(R.id.relAddItem);
		relEatByList = (RelativeLayout) findViewById(R.id.relEatByList);
		btnClearMarked = (Button) findViewById(R.id.btnClearMarked);
		btnClearShopping = (Button) findViewById(R.id.btnClearShopping);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		linHideHeader1 = (LinearLayout) findViewById(R.id.linHideHeader1);
		linHideHeader2 = (LinearLayout) findViewById(R.id.linHideHeader2);
		linShopping = (LinearLayout) findViewById(R.id.linShopping);
		linSelect = (LinearLayout) findViewById(R.id.linSelect);
		linSelectHeader = (LinearLayout) findViewById(R.id.linSelectHeader);
		linSettings = (LinearLayout) findViewById(R.id.linSettings);
		svShopping = (ObservableScrollView) findViewById(R.id.svShopping);
		tvRecent = (TextView) findViewById(R.id.tvRecent);
		tvABC = (TextView) findViewById(R.id.tvABC);	
		tvEatByHeader = (TextView) linSelectHeader.findViewById(R.id.tvEatByHeader);
		tvTap = (TextView) findViewById(R.id.tvTap);
		tvTags = (TextView) findViewById(R.id.tvTags);
		dbHelper = DatabaseHelper.getInstance(getApplicationContext());
		personal_stuff_list = dbHelper.getPersonalStuffList();				
		inflater = LayoutInflater.from(getApplicationContext());
		activity = getIntent().getStringExtra("activity");
		prefs = EatByAppPreferences.getInstance(getApplicationContext());
		adView = (AdView)findViewById(R.id.adView);
		
		ivInfo.setOnClickListener(this);
		ivSettings.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
		relAddItem.setOnClickListener(this);
		relEatByList.setOnClickListener(this);
		btnClearMarked.setOnClickListener(this);
		btnClearShopping.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		linSettings.setOnClickListener(this);
		tvRecent.setOnClickListener(this);
		tvABC.setOnClickListener(this);
		tvTags.setOnClickListener(this);						
		
		svShopping.setScrollViewListener(this);
		
		// The name is read once here and reused for every header copy that onScrollChanged
		// switches to.
		user = EatByAppPreferences.getInstance(getApplicationContext()).getName();
		tvEatByHeader.setText(user + "'s Stuff");
		
		// content is still null here, so true is required: it routes to sortShoppingList, which
		// defaults the sort to "Most Recent" before anything reads content.
		setData(true);
		checkUpgrade();
	}
	
	/**
	 * Upgraded users get the ad view removed from layout (GONE); everyone else gets a default ad
	 * request loaded.
	 */
	private void checkUpgrade() {
		if(prefs.isUpgraded()){
			adView.setVisibility(View.GONE);
		}else{
			AdRequest.Builder adBuilder = new AdRequest.Builder();
	        AdRequest adRequest = adBuilder.build();
	        adView.loadAd(adRequest);
		}		
	}

	/**
	 * Rereads both lists from the database and applies the active sort again, so a change to the
	 * lists keeps the shown order. The sort taps pass true; Tags, which sortShoppingList does not
	 * know, is applied again by arrangeList.
	 */
	private void setData(boolean fromUI){
		personal_stuff_list = dbHelper.getPersonalStuffList();
		shopping_item_list = dbHelper.getShoppingItemList();
		
		// The Tags order is not known to sortShoppingList, so it is redone by arrangeList, which
		// also redraws the rows itself.
		if(!fromUI && content.toString().equals("Tags"))
			arrangeList();
		else {
			sortShoppingList();
			arrangeListLayout();
		}
	}
	
	/**
	 * Clears both containers and inflates one row per item. Shopping rows also get the select
	 * listener and the activity reference, personal stuff rows only the options and delete
	 * listeners. Children of linShopping end up in the same order as shopping_item_list, which
	 * onItemExpanded relies on by index.
	 */
	private void arrangeListLayout(){		
		linShopping.removeAllViews();
		linSelect.removeAllViews();
		
		for(ShoppingItem item : shopping_item_list){
			final ShopItemView siv = (ShopItemView) inflater.inflate(R.layout.shop_item_row, null);
			siv.setContents(item);			
			siv.setOnOptionsClickListener(this);
			siv.setOnItemSelectListener(this);
			siv.setOnItemDeleteListener(this);
			siv.setActivity(this);
			linShopping.addView(siv);
		}
		
		for(PersonalStuff ps : personal_stuff_list){
			final ShopItemView siv = (ShopItemView) inflater.inflate(R.layout.shop_item_row, null);
			siv.setContents(ps);
			siv.setOnOptionsClickListener(this);
			siv.setOnItemDeleteListener(this);
			linSelect.addView(siv);			
		}
		
		// When the in-list header is hidden, its pinned copy is shown so the section title stays
		// on screen.
		if(linSelectHeader.getVisibility() == View.INVISIBLE)
			linHideHeader2.setVisibility(View.VISIBLE);
	}	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.linHeader:
			startActivity(new Intent(getApplicationContext(), AddShoppingActivity.class).putExtra("activity", activity));
			finish();
			break;
		case R.id.ivAdd:
			startActivity(new Intent(getApplicationContext(), AddShoppingActivity.class).putExtra("activity", activity));
			finish();
			break;
		case R.id.ivSettings:
			toggleSettingsMenu(true);			
			break;
		case R.id.ivInfo:
			startActivity(new Intent(this, ShopInfoActivity.class).putExtra("activity", activity));
			finish();
			break;
		case R.id.relAddItem:
			startActivity(new Intent(getApplicationContext(), AddShoppingActivity.class).putExtra("activity", activity));
			finish();
			break;
		// Picking a sort stores the tapped label's text in content and resets the Tags label to
		// plain text; setData then underlines the chosen label.
		case R.id.tvRecent:
			content = new SpannableString(tvRecent.getText().toString());
			tvTags.setText("Tags");
			setData(true);
			break;
		case R.id.tvABC:
			content = new SpannableString(tvABC.getText().toString());
			tvTags.setText("Tags");
			setData(true);
			break;
		case R.id.tvTags:
			// Tags underlines its own label, restores the other two labels to plain text and
			// groups the personal stuff by tag.
			content = new SpannableString("Tags");
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			tvTags.setText(content);
			tvRecent.setText("Most Recent");
			tvABC.setText("ABC");
			arrangeList();
			break;
		case R.id.relEatByList:
			startActivity(new Intent(this, EatByListActivity.class).putExtra("shop_assist", true));
			finish();
			break;
		case R.id.btnClearMarked:			
			// Deletes each shopping item that is selected or flagged for the eat-by list, and sets
			// child_id to 0 on the personal stuff found through its base_id so that row no longer
			// counts as on the list.
			for(ShoppingItem item : shopping_item_list){						
				if(item.isSelected() || item.isAddToEatby()){
					dbHelper.deleteShoppingItem(item.getId());					
					stuff = dbHelper.getPersonalStuff(item.getBase_id());
					if(stuff != null){
						stuff.setChild_id(0);
						dbHelper.update(stuff);
					}
				}			
				setData(false);
			}			
			
			toggleSettingsMenu(false);
			break;
		case R.id.btnClearShopping:
			// Same unlinking as above, but for every shopping item regardless of its marks.
			for(ShoppingItem item : shopping_item_list){						
				dbHelper.deleteShoppingItem(item.getId());
				stuff = dbHelper.getPersonalStuff(item.getBase_id());
				if(stuff != null){
					stuff.setChild_id(0);
					dbHelper.update(stuff);
				}
				setData(false);
			}
			
			toggleSettingsMenu(false);
			break;
		case R.id.relShare:			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			// Builds one line per item as quantity then name, e.g. user "Ann" with 2 Milk and 1
			// Bread gives "EatBy App Shopping List sent by Ann", a blank line, "2 Milk", "1
			// Bread", then two newlines.
			String msg = "EatBy App Shopping List sent by " + prefs.getName() + "\n";
			for(ShoppingItem item : shopping_item_list){
				msg = msg + "\n" + item.getQty() + " " + item.getName();
			}
			msg = msg + "\n\n";
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "EatBy App Shopping List");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
			startActivity(emailIntent);	
			toggleSettingsMenu(false);
			break;
		case R.id.btnCancel:
			toggleSettingsMenu(false);
			break;
		}
	}
	
	/**
	 * Showing uses INVISIBLE for the add button so it keeps its space; hiding uses GONE for the
	 * menu so it takes no space.
	 */
	private void toggleSettingsMenu(boolean show) {
		if(show){
			ivAdd.setVisibility(View.INVISIBLE);
			linSettings.setVisibility(View.VISIBLE);
		}else{
			linSettings.setVisibility(View.GONE);
			ivAdd.setVisibility(View.VISIBLE);
		}
	}

	// Share chooser that leaves out the Facebook app
	private void executeChooserIntent(Intent targetedShareIntent, String subject, String msg){
	    PackageManager pm = getPackageManager();
	    // Each remaining target gets its own explicit intent with the subject and text, passed as
	    // EXTRA_INITIAL_INTENTS so the chooser lists it with its own label and icon.
	    Intent chooserIntent = Intent.createChooser(targetedShareIntent, "Share Shopping List");
	    List<ResolveInfo> activities = pm.queryIntentActivities(targetedShareIntent, 0);
	    List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();        
	    
	    for (ResolveInfo activity : activities) {
	        String packageName = activity.activityInfo.packageName;
	        if(!packageName.equals("com.facebook.katana")){
		        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		        intent.setComponent(new ComponentName(packageName, activity.activityInfo.name));
		        intent.setType("text/plain");
		        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		        intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);    
		        intentList.add(new LabeledIntent(intent, packageName, activity.loadLabel(pm), activity.icon));
	        }	        
	    }

	    LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
	    startActivity(chooserIntent);
	}	
	
	/**
	 * A null content defaults to "Most Recent", which keeps database order. Any other label sorts
	 * personal_stuff_list by the natural order of PersonalStuff. The shopping list always keeps
	 * database order.
	 */
	private void sortShoppingList(){
		if(content == null){
			content = new SpannableString("Most Recent");
		}
		
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		if(content.toString().equals("Most Recent")){
			tvRecent.setText(content);			
			tvABC.setText("ABC");
		}else{
			tvABC.setText(content);
			tvRecent.setText("Most Recent");
			Collections.sort(personal_stuff_list);
		}
	}
	
	// Groups the personal stuff by tag in a fixed order, each group sorted
	private void arrangeList(){
		// Each pass collects one tag in the fixed order FRIDGE, FROZEN, CUPBOARD, OPEN, PERSONAL,
		// HOUSEHOLD, sorts that group and appends it. An item whose tag is none of these six is
		// not put back into the list.
		List<PersonalStuff> small_temp_list = new ArrayList<PersonalStuff>();
		List<PersonalStuff> big_temp_list = new ArrayList<PersonalStuff>();
		
		for(PersonalStuff ps : personal_stuff_list){
			if(ps.getTag() == Tag.FRIDGE){
				small_temp_list.add(ps);
				Collections.sort(small_temp_list);
			}
		}
		big_temp_list.addAll(small_temp_list);
		small_temp_list.clear();
		
		for(PersonalStuff ps : personal_stuff_list){
			if(ps.getTag() == Tag.FROZEN){
				small_temp_list.add(ps);
				Collections.sort(small_temp_list);
			}
		}		
		big_temp_list.addAll(small_temp_list);
		small_temp_list.clear();
		
		for(PersonalStuff ps : personal_stuff_list){
			if(ps.getTag() == Tag.CUPBOARD){
				small_temp_list.add(ps);
				Collections.sort(small_temp_list);
			}
		}
		big_temp_list.addAll(small_temp_list);
		small_temp_list.clear();
		
		for(PersonalStuff ps : personal_stuff_list){
			if(ps.getTag() == Tag.OPEN){
				small_temp_list.add(ps);
				Collections.sort(small_temp_list);
			}
		}
		big_temp_list.addAll(small_temp_list);
		small_temp_list.clear();
		
		for(PersonalStuff ps : personal_stuff_list){
			if(ps.getTag() == Tag.PERSONAL){
				small_temp_list.add(ps);
				Collections.sort(small_temp_list);
			}
		}
		big_temp_list.addAll(small_temp_list);
		small_temp_list.clear();
		
		for(PersonalStuff ps : personal_stuff_list){
			if(ps.getTag() == Tag.HOUSEHOLD){
				small_temp_list.add(ps);
				Collections.sort(small_temp_list);
			}			
		}
		big_temp_list.addAll(small_temp_list);
		small_temp_list.clear();
		
		// Refilled in place, so the field keeps pointing at the same list object.
		personal_stuff_list.clear();
		personal_stuff_list.addAll(big_temp_list);
		arrangeListLayout();
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		if(y > linShopping.getMeasuredHeight() && !isVisibleInScrollView(linSelectHeader)){			
			linHideHeader1.setVisibility(View.VISIBLE);
			linHideHeader2.setVisibility(View.GONE);
			tvEatByHeader = (TextView) linHideHeader1.findViewById(R.id.tvEatByHeader);
			tvEatByHeader.setText(user + "'s Stuff");
		}else if(y < (linShopping.getMeasuredHeight() + tvTap.getMeasuredHeight()) && !isVisibleInScrollView(linSelectHeader)){
			linHideHeader1.setVisibility(View.GONE);
			linHideHeader2.setVisibility(View.VISIBLE);
			tvEatByHeader = (TextView) linHideHeader2.findViewById(R.id.tvEatByHeader);
			tvEatByHeader.setText(user + "'s Stuff");
		}else if(isVisibleInScrollView(linSelectHeader)){
			linHideHeader1.setVisibility(View.GONE);
			linHideHeader2.setVisibility(View.GONE);
			tvEatByHeader = (TextView) linSelectHeader.findViewById(R.id.tvEatByHeader);
			tvEatByHeader.setText(user + "'s Stuff");
		}
	}
	
	/**
	 * getLocalVisibleRect overwrites the passed rect and returns true when any part of target is
	 * not clipped.
	 */
	private boolean isVisibleInScrollView(View target){
		Rect viewRect = new Rect();
		svShopping.getHitRect(viewRect);
		return target.getLocalVisibleRect(viewRect);		
	}
	
	@Override
	public void onOptionClick(PersonalStuff stuff, ClickOptions options) {		
		switch(options){
		// Copies the stuff into a new ShoppingItem with quantity 1 and base_id set to the stuff's
		// id. The new row id is stored as the stuff's child_id, linking both ways;
		// REMOVE_SHOPPING_LIST deletes through that child_id.
		case ADD_SHOPPING_LIST:
			ShoppingItem shoppingItem;
			Log.i("ServerID", "" + stuff.getServer_id());
			shoppingItem = new ShoppingItem();			
			shoppingItem.setName(stuff.getName());
			shoppingItem.setImage_link(stuff.getImage_link());
			shoppingItem.setBarcode(stuff.getBarcode());
			shoppingItem.setTag(stuff.getTag());
			shoppingItem.setBase_id(stuff.getId());
			shoppingItem.setQty(1);			
			shoppingItem.setServer_id(stuff.getServer_id());		
			
			stuff.setChild_id((int)dbHelper.insert(shoppingItem));
			dbHelper.update(stuff);
			setData(false);
			break;
		// Inserts a Products copy of the item. The cast means this option expects a ShoppingItem,
		// and no setData follows, so the rows are not redrawn.
		case ADD_EATBY_LIST:
			Log.i("ServerID_2", "" + stuff.getServer_id());
			ShoppingItem item = (ShoppingItem) stuff;
			Products p = new Products();
			p.setName(stuff.getName());
			p.setImage_link(stuff.getImage_link());
			p.setBarcode(stuff.getBarcode());
			p.setTag(stuff.getTag());
			p.setConsume_date(stuff.getConsume_date());
			p.setServer_id(stuff.getServer_id());
			
			dbHelper.insert(p);
			dbHelper.update(item);
			break;
		case REMOVE_SHOPPING_LIST:
			dbHelper.deleteShoppingItem(stuff.getChild_id());
			stuff.setChild_id(0);
			dbHelper.update(stuff);
			setData(false);
			break;
		}

	}

	@Override
	public void onItemSelect(ShoppingItem item) {
		dbHelper.update(item);		
	}
	
	@Override
	public void onDelete(final int primary_id, final int secondary_id, final boolean isShoppingItem) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Message");
		alert.setMessage("Are you sure you want to remove this item?");
		alert.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(isShoppingItem){
					ShoppingItem item = dbHelper.getShoppingItem(primary_id);
					dbHelper.deleteShoppingItem(primary_id);					
					stuff = dbHelper.getPersonalStuffWithServerID(item.getServer_id());
					if(stuff != null){
						stuff.setChild_id(0);
						dbHelper.update(stuff);
					}
				}else{					
					dbHelper.deletePersonalStuff(primary_id);
					dbHelper.deleteShoppingItem(secondary_id);
				}					

				setData(false);
			}
		});
		alert.setNegativeButton("No", null);
		alert.show();
	}

	@Override
	public void onBackPressed() {
		if(activity == null || activity.equals("home")){
			startActivity(new Intent(this, HomeActivity.class));
		}else if(activity.equals("eatby")){
			startActivity(new Intent(this, EatByListActivity.class));
		}
		
		finish();
	}

	@Override
	public void onItemExpanded(boolean isExpanded) {
		for(int i = 0; i < shopping_item_list.size(); i++){
			ShopItemView siv = (ShopItemView) linShopping.getChildAt(i);
			if(siv.isExpandedViewVisible()){
				DropDownAnimationUtil anim = new DropDownAnimationUtil(siv.getExpandedView());
				anim.collapse();
			}
		}		
	}
}
