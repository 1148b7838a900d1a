/*
 * Shopping-list row that shows either a ShoppingItem or another PersonalStuff entry, chosen by
 * type in setContents. For shopping items, the option icon shows the quantity and opens a date
 * picker. Each date set moves one unit to the eat-by list through the option listener, and the
 * last unit turns the row into a green ticked entry. Taps toggle a strike-through selection, and
 * long presses either delete the entry or expand a drop-down panel. The activity and all three
 * listeners must be set before the user interacts with the row.
 */
package com.dorvorio.eatbyapp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.dorvorio.eatbyapp.util.DropDownAnimationUtil;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

@SuppressLint("NewApi")
public class ShopItemView extends RelativeLayout implements View.OnClickListener,
		View.OnLongClickListener, DatePickerDialog.OnDateSetListener {

	private ImageView ivProduct;
	private ImageView ivOption;
	private ImageView ivTag;

	private TextView tvName;
	private TextView tvReduceOne;
	private TextView tvAddOne;

	private LinearLayout linExpand;

	/**
	 * item is non-null only while the row shows a ShoppingItem. The click and long-click handlers
	 * use it to tell the two modes apart, while stuff always holds the bound object.
	 */
	private ShoppingItem item;
	private PersonalStuff stuff;

	private OnItemDeleteListener delete_listener;
	private OnOptionClickListener option_listener;
	private OnItemSelectListener item_listener;

	/**
	 * Context for the DatePickerDialog, so setActivity must be called before the option icon of a
	 * shopping item is tapped.
	 */
	private Activity activity;

	private DropDownAnimationUtil animateUtil;

	/**
	 * Set while the panel is expanded by a long press. While it is true, taps on the row do not
	 * toggle selection.
	 */
	private boolean isExpanded;
	/**
	 * Guards onDateSet so that only a date chosen after showDatePicker changes the quantity. It is
	 * cleared once the date has been handled.
	 */
	private boolean isDatePickerShown;

	public ShopItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShopItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShopItemView(Context context) {
		super(context);
	}

	public ShopItemView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}

	private void initialize() {
		// In the layout editor the lookups and listeners are skipped, so every view field stays
		// null there.
		if (!isInEditMode()) {
			ivProduct = (ImageView) findViewById(R.id.ivProduct);
			ivOption = (ImageView) findViewById(R.id.ivOption);
			ivTag = (ImageView) findViewById(R.id.ivTag);
			tvName = (TextView) findViewById(R.id.tvName);
			tvAddOne = (TextView) findViewById(R.id.tvAddOne);
			tvReduceOne = (TextView) findViewById(R.id.tvReduceOne);
			linExpand = (LinearLayout) findViewById(R.id.linExpand);

			animateUtil = new DropDownAnimationUtil(linExpand);

			tvAddOne.setOnClickListener(this);
			tvReduceOne.setOnClickListener(this);
			ivOption.setOnClickListener(this);
			// The row itself listens too. Its id matches none of the three cases in onClick, so
			// its taps reach the default branch.
			setOnClickListener(this);
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setContents(PersonalStuff stuff) {

		this.stuff = stuff;

		Bitmap image = BitmapFactory.decodeFile(stuff.getImage_link());
		ivProduct.setImageBitmap(image);

		// The option icon is made visible first, because setShoppingItem may hide it and the same
		// view can be bound again.
		ivOption.setVisibility(View.VISIBLE);
		if (stuff instanceof ShoppingItem) {
			setShoppingItem(stuff);
		} else
			setPersonalStuff(stuff);

		// Set the correct image of the tag
		setImage(stuff.getTag());

	}

	private void setPersonalStuff(PersonalStuff stuff) {
		// Clearing item puts the row in non-shopping mode. A child_id above zero shows the delete
		// icon, and a tap then sends REMOVE_SHOPPING_LIST; otherwise the up icon is shown and a
		// tap sends ADD_SHOPPING_LIST.
		item = null;
		if (stuff.getChild_id() > 0)
			ivOption.setImageResource(R.drawable.delete);
		else
			ivOption.setImageResource(R.drawable.up);

		tvName.setText(stuff.getName());
	}

	private void setShoppingItem(PersonalStuff stuff) {
		item = (ShoppingItem) stuff;
		tvName.setText(stuff.getName());
		// The quantity image is drawn first. Personal and household items then hide the option
		// icon, and items already on the eat-by list replace the image with a tick.
		setEatByImage(item.getQty());

		if (item.getTag() == Tag.PERSONAL || item.getTag() == Tag.HOUSEHOLD) {
			ivOption.setVisibility(View.INVISIBLE);
		} else {
			if (item.isAddToEatby()) {
				setEatByStatus(true);
			} else if (item.isSelected()) {

				// Add a strike through to the name, if it is selected
				SpannableString content = new SpannableString(stuff.getName());
				content.setSpan(new StrikethroughSpan(), 0, stuff.getName()
						.length(), 0);

				tvName.setText(content);
			}
		}
	}

	/**
	 * Relies on item being set, so it only applies to shopping items. The false branch restores a
	 * white, plain name but leaves ivOption alone, so callers must redraw the quantity image
	 * themselves.
	 */
	private void setEatByStatus(boolean isAddToEatBy) {
		if (isAddToEatBy) {
			ivOption.setImageResource(R.drawable.tick);
			tvName.setTextColor(getResources().getColor(R.color.eatby_green));

			// Add a strike through to the name, once it is in the eat-by list
			SpannableString content = new SpannableString(item.getName());
			content.setSpan(
					new StrikethroughSpan(),
					0,
					item.getName().length(), 0);

			tvName.setText(content);
		} else {
			tvName.setTextColor(Color.WHITE);
			tvName.setText(item.getName());
		}
	}

	public void setOnOptionsClickListener(OnOptionClickListener listener) {
		option_listener = listener;
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		item_listener = listener;
	}

	/**
	 * The long-click handler is registered only here, so rows without a delete listener ignore
	 * long presses. onLongClick also needs item_listener for expansion.
	 */
	public void setOnItemDeleteListener(OnItemDeleteListener listener) {
		delete_listener = listener;
		setOnLongClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.ivOption:
			if (stuff instanceof ShoppingItem) {
				item = (ShoppingItem) stuff;
				Log.i("ServerID_3", "" + stuff.getServer_id());

				// An item already on the eat-by list has no unit left to date.
				if (!item.isAddToEatby())
					showDatePicker();
			} else {
				if (stuff.getChild_id() > 0)
					option_listener.onOptionClick(stuff,
							ClickOptions.REMOVE_SHOPPING_LIST);
				else
					option_listener.onOptionClick(stuff,
							ClickOptions.ADD_SHOPPING_LIST);
			}
			break;

		case R.id.tvAddOne:
			setEatByStatus(false);
			// The quantity is capped at 9 to match the nine eatby_N drawables, so a tap at 9
			// changes nothing. setEatByStatus(false) still runs before the check and clears the
			// tick styling.
			if (item.getQty() < 9) {
				item.setQty(item.getQty() + 1);
				item.setAddToEatby(false);
				setEatByImage(item.getQty());
				item_listener.onItemSelect(item);
			}
			break;

		case R.id.tvReduceOne:
			// At quantity 1 the tap asks the listener to delete the item, passing true, instead of
			// going to zero.
			if (item.getQty() > 1) {
				item.setQty(item.getQty() - 1);
				item.setAddToEatby(false);
				setEatByImage(item.getQty());
				item_listener.onItemSelect(item);
			} else {
				delete_listener.onDelete(item.getId(), item.getBase_id(), true);
			}
			break;

		default:
			// Row taps are ignored for non-shopping entries, for items already on the eat-by list
			// and while the panel is expanded.
			if (item == null || item.isAddToEatby() || isExpanded)
				break;

			if (item.isSelected()) {
				item.setSelected(false);
				tvName.setTextColor(Color.WHITE);
				tvName.setText(item.getName());
			} else {
				item.setSelected(true);

				// Add a strike through to the name, if it is selected
				SpannableString content = new SpannableString(stuff.getName());
				content.setSpan(new StrikethroughSpan(), 0, stuff.getName()
						.length(), 0);

				tvName.setTextColor(Color.WHITE);
				tvName.setText(content);
			}
			// The listener is told after each toggle so it can persist the selected state.
			item_listener.onItemSelect(item);
			break;
		}
	}

	private void showDatePicker() {

		DateTime today = DateTime.today(TimeZone.getDefault());

		// Launching the date picker dialog
		DatePickerDialog datePicker = new DatePickerDialog(activity, this,
				today.getYear(),
				today.getMonth() - 1, today.getDay());

		datePicker.setCancelable(true);
		datePicker.setCanceledOnTouchOutside(true);
		// The earliest pickable day is tomorrow, so the consume date is always later than today.
		datePicker.getDatePicker().setMinDate(
				today.plusDays(1).getMilliseconds(TimeZone.getDefault()));
		datePicker.show();

		isDatePickerShown = true;
	}

	private void setEatByImage(int qty) {

		// Quantities outside 1 to 9, such as the 0 set for the last unit, leave the current image
		// unchanged.
		switch (qty) {
		case 1:
			ivOption.setImageResource(R.drawable.eatby_1);
			break;

		case 2:
			ivOption.setImageResource(R.drawable.eatby_2);
			break;

		case 3:
			ivOption.setImageResource(R.drawable.eatby_3);
			break;

		case 4:
			ivOption.setImageResource(R.drawable.eatby_4);
			break;

		case 5:
			ivOption.setImageResource(R.drawable.eatby_5);
			break;

		case 6:
			ivOption.setImageResource(R.drawable.eatby_6);
			break;

		case 7:
			ivOption.setImageResource(R.drawable.eatby_7);
			break;

		case 8:
			ivOption.setImageResource(R.drawable.eatby_8);
			break;

		case 9:
			ivOption.setImageResource(R.drawable.eatby_9);
			break;
		}
	}

	public boolean isExpandedViewVisible() {
		return linExpand.getVisibility() == View.VISIBLE;
	}

	public LinearLayout getExpandedView() {
		return linExpand;
	}

	@Override
	public boolean onLongClick(View view) {
		if (item != null) {
			// Returns true after deleting, so the long press is consumed and no click follows.
			if (item.getTag() == Tag.PERSONAL
					|| item.getTag() == Tag.HOUSEHOLD) {
				delete_listener.onDelete(item.getId(), item.getBase_id(), true);
				return true;
			} else {
				// Only GONE counts as collapsed, so an INVISIBLE panel is collapsed instead. The
				// item listener hears only about expansion.
				if (linExpand.getVisibility() == View.GONE) {
					item_listener.onItemExpanded(true);
					animateUtil.expand();
					isExpanded = true;
				} else {
					animateUtil.collapse();
					isExpanded = false;
				}
			}
		} else {
			delete_listener.onDelete(stuff.getId(), stuff.getChild_id(), false);
			return false;
		}
		return true;
	}

	private void setImage(Tag tag) {
		if (tag == null) {
			ivTag.setVisibility(View.INVISIBLE);
		} else {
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
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		if (isDatePickerShown) {
			// Each date set takes one unit. For example, quantity 3 becomes 2 and shows eatby_2,
			// while quantity 1 becomes 0 and is marked as added.
			if (item.getQty() > 1) {
				item.setQty(item.getQty() - 1);
				Log.i("Qty", String.valueOf(item.getQty()));
				setEatByImage(item.getQty());
				item.setAddToEatby(false);
				setEatByStatus(false);
			} else {
				// Last one left: mark the item as added to the eat-by list
				item.setQty(0);
				item.setAddToEatby(true);
				setEatByStatus(true);

				ivOption.setImageResource(R.drawable.tick_animation);
				// Assumes tick_animation inflates to an AnimationDrawable; it is started right
				// away so the tick plays once.
				AnimationDrawable drawable = (AnimationDrawable) ivOption.getDrawable();
	            drawable.start();
	            
				setOnClickListener(this);
			}

			// Save the consume date
			String date = year +
					"-" +
					String.format("%02d",
							monthOfYear + 1) +
					"-" +
					String.format("%02d",
							dayOfMonth);

			item.setConsume_date(date);
			// Reported for every dated unit, not only the last one, so each pick adds an eat-by
			// entry.
			option_listener.onOptionClick(item, ClickOptions.ADD_EATBY_LIST);

			isDatePickerShown = false;
		}
	}
}
