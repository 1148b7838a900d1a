/*
 * Shows one list row for a PersonalStuff entry: a product image decoded from a file path, the
 * name, a tag icon, and an option icon whose picture and click action depend on whether the entry
 * is a ShoppingItem and on its state. Child views are looked up only when inflation finishes, so
 * setContents must run after the row is inflated from its layout. Taps on the option icon go to
 * the option listener with a ClickOptions value. Taps elsewhere toggle a ShoppingItem's selection
 * and notify the select listener, and long presses report a delete.
 */
package com.dorvorio.eatbyapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvorio.eatbyapp.R;
import com.dorvorio.eatbyapp.constants.ClickOptions;
import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.listener.OnItemDeleteListener;
import com.dorvorio.eatbyapp.listener.OnItemSelectListener;
import com.dorvorio.eatbyapp.listener.OnOptionClickListener;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.model.ShoppingItem;

@SuppressLint("NewApi")
public class ShoppingItemView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener{
	private ImageView ivProduct;
	private ImageView ivOption;
	private ImageView ivTag; 
	private TextView tvName;
	
	private OnOptionClickListener option_listener;
	private OnItemSelectListener item_listener;
	private OnItemDeleteListener delete_listener;
	
	/**
	 * Entry last passed to setContents; every click handler reads it, so actions always target
	 * whatever the row currently shows.
	 */
	private PersonalStuff stuff;
	
	public ShoppingItemView(Context context) {
		super(context); 
	} 

	public ShoppingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShoppingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShoppingItemView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}
	
	/**
	 * Children exist only after inflation, which is why this runs from onFinishInflate rather than
	 * from the constructors.
	 */
	private void initialize() {
		ivProduct = (ImageView) findViewById(R.id.ivProduct);
		ivOption = (ImageView) findViewById(R.id.ivOption);
		ivTag = (ImageView) findViewById(R.id.ivTag);
		tvName = (TextView) findViewById(R.id.tvName);
		
		// Listeners are skipped in the layout editor preview, where no real entry is bound.
		if (!isInEditMode()) {
			ivOption.setOnClickListener(this);
			// Both the icon and the row report to the same onClick, which tells them apart by view
			// id.
			setOnClickListener(this);
		}
	}
	
	public void setContents(PersonalStuff stuff){
		this.stuff = stuff;
		
		//set image
		Bitmap image = BitmapFactory.decodeFile(stuff.getImage_link());
		ivProduct.setImageBitmap(image);
		
		//set name
		tvName.setText(stuff.getName());
		
		//set options
		ivOption.setVisibility(View.VISIBLE);
		// Visibility was reset just above because a reused row may have hidden the icon. A
		// non-ShoppingItem with child_id of 0 or less shows the up arrow, and a positive one shows
		// delete, matching the action onClick picks for the same test.
		if(stuff instanceof ShoppingItem){
			if(stuff.getTag() == Tag.PERSONAL || stuff.getTag() == Tag.HOUSEHOLD)
				ivOption.setVisibility(View.INVISIBLE);
			else
				ivOption.setImageResource(R.drawable.add_eatby);
		}else{
			if(stuff.getChild_id() <= 0)
				ivOption.setImageResource(R.drawable.up);
			else
				ivOption.setImageResource(R.drawable.delete);
		}
		
		
		// Overwrites the plain name set earlier. An entry already added to the eatby list gets a
		// green strikethrough, and its tick replaces the option icon chosen above. A selected
		// entry gets a white strikethrough.
		if(stuff instanceof ShoppingItem){
			ShoppingItem s = (ShoppingItem) stuff;
			if(s.isAddToEatby()){
				SpannableString spannableString = new SpannableString(stuff.getName());
				// The span covers the whole name, so "Milk" is struck from index 0 to 4.
				spannableString.setSpan(new StrikethroughSpan(), 0, stuff.getName().length(), 0);
				
				tvName.setTextColor(getResources().getColor(R.color.eatby_green));
				tvName.setText(spannableString);
				
				ivOption.setImageResource(R.drawable.tick);
			}else if(s.isSelected()){
				SpannableString spannableString = new SpannableString(stuff.getName());
				spannableString.setSpan(new StrikethroughSpan(), 0, stuff.getName().length(), 0);
				
				tvName.setTextColor(Color.WHITE);
				tvName.setText(spannableString);
			}else{
				tvName.setTextColor(Color.WHITE);
				tvName.setText(stuff.getName());
			}
		}else{
			tvName.setTextColor(Color.WHITE);
			tvName.setText(stuff.getName());
		}
		
		
		setImage(stuff.getTag());
	}
	
	
	public void setOnOptionsClickListener(OnOptionClickListener listener){
		this.option_listener = listener;
	}
	
	public void setOnItemSelectListener(OnItemSelectListener listener){
		this.item_listener = listener;
	}
	
	public void setOnItemDeleteListener(OnItemDeleteListener listener){
		this.delete_listener = listener;
		
		// Long presses are enabled only here, so a row without a delete listener ignores them.
		setOnLongClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivOption:
			if(stuff instanceof ShoppingItem)
				option_listener.onOptionClick(stuff, ClickOptions.ADD_EATBY_LIST);
			else{
				if(stuff.getChild_id() > 0)
					option_listener.onOptionClick(stuff, ClickOptions.REMOVE_SHOPPING_LIST);
				else
					option_listener.onOptionClick(stuff, ClickOptions.ADD_SHOPPING_LIST);
			}
			break;
			
		default:
			//select item/unselect item
			if(stuff instanceof ShoppingItem){
				ShoppingItem s = (ShoppingItem) stuff;
				
				// Entries already added to the eatby list are locked: they are neither toggled nor
				// reported. Otherwise the model flag flips first, then the name is redrawn the
				// same way setContents would draw it.
				if(!s.isAddToEatby()){
					if(s.isSelected()){
						s.setSelected(false);
						
						tvName.setTextColor(Color.WHITE);
						tvName.setText(stuff.getName());
						
					}else{
						s.setSelected(true);
						
						SpannableString spannableString = new SpannableString(stuff.getName());
						spannableString.setSpan(new StrikethroughSpan(), 0, stuff.getName().length(), 0);
						
						tvName.setTextColor(Color.WHITE);
						tvName.setText(spannableString);
					}
					
					item_listener.onItemSelect(s);
				}				
			}
			
			break;
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		// A ShoppingItem reports its base_id with true, and other entries report child_id with
		// false.
		if(stuff instanceof ShoppingItem)
			delete_listener.onDelete(stuff.getId(), ((ShoppingItem) stuff).getBase_id(), true);
		else
			delete_listener.onDelete(stuff.getId(), stuff.getChild_id(), false);
		// Consumed, so lifting the finger delivers no click on the deleted item.
		return true;
	}
	
	/**
	 * A null tag hides the icon. A tag without a case here leaves the icon visible with its
	 * previous image.
	 */
	private void setImage(Tag tag){
		if(tag == null)
			ivTag.setVisibility(View.INVISIBLE);
		else{
			ivTag.setVisibility(View.VISIBLE);
			switch (tag) {
			case PERSONAL:
				ivTag.setImageResource(R.drawable.personal);
				break;
				
			case HOUSEHOLD:
				ivTag.setImageResource(R.drawable.household);
				break;
				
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
				
			default:
				break;
			}
		}
		
	}
	
}
