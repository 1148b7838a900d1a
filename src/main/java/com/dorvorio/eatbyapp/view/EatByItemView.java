/*
 * Row view for a product on the eat-by list: its name, a consume-by label, a picture from a local
 * file and a storage tag icon. setContents works out today and the consume date into fields, then
 * setDate turns the gap between them into a coloured label. setImage picks the tag drawable, and
 * the picture is decoded straight from the stored path.
 */
package com.dorvorio.eatbyapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvorio.eatbyapp.R;
import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.model.Products;

import hirondelle.date4j.DateTime;

import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class EatByItemView extends LinearLayout {

	private TextView tvDate;
	private TextView tvName;
	private ImageView ivProduct;
	private ImageView ivTag;
	/**
	 * today and consumeDate are written by setContents and read by setDate, so setDate is only
	 * valid after setContents has run.
	 */
	private DateTime today;
	private DateTime consumeDate;

	public EatByItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EatByItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EatByItemView(Context context) {
		super(context);
	}

	public EatByItemView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}

	private void initialize() {
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvName = (TextView) findViewById(R.id.tvName);
		ivProduct = (ImageView) findViewById(R.id.ivProduct);
		ivTag = (ImageView) findViewById(R.id.ivTag);
	}

	public void setContents(Products product) {

		// Today is taken in the device's default time zone, so the day count shifts at local
		// midnight.
		today = DateTime.today(TimeZone.getDefault());
		// The consume date string is parsed by date4j, for example the year-month-day string that
		// ShopItemView.onDateSet stores.
		consumeDate = new DateTime(product.getConsume_date());

		tvName.setText(product.getName());
		setDate();
		setImage(product.getTag());
		ivProduct.refreshDrawableState();

		if (product.getImage_link() != null
				&& product.getImage_link().length() > 0) {
			ivProduct.setVisibility(View.VISIBLE);
			Bitmap image = BitmapFactory.decodeFile(product.getImage_link());
			ivProduct.setImageBitmap(image);
		} else {
			ivProduct.setVisibility(View.INVISIBLE);
		}
	}

	private void setDate() {
		// numDaysFrom is positive when the consume date is later than today. Past dates give
		// negative counts and fall through to the formatted branch, so they show a plain green
		// date rather than a warning.
		int days = today.numDaysFrom(consumeDate);
		if (days == 0) {
			tvDate.setText("Today");
			tvDate.setTextColor(Color.RED);
		} else if (days == 1) {
			tvDate.setText("Tomorrow");
			tvDate.setTextColor(Color.YELLOW);
		} else {
			// The pattern yields a three-letter month, a two-digit day and the year separated by
			// spaces, which is the fixed layout that getDate slices by index.
			tvDate.setText(getDate(consumeDate.format("MMM DD YYYY",
					Locale.getDefault())));
			tvDate.setTextColor(getContext().getResources().getColor(
					R.color.eatby_green));
		}
	}

	/**
	 * Adds an English ordinal suffix to the day at positions 4 to 5 and keeps the leading zero.
	 * For example "Jan 21 " followed by a year gives day "21", which becomes "Jan 21st " plus the
	 * year. Days 11 to 13 match no branch and get "th".
	 */
	private String getDate(String date) {
		String day = date.substring(4, 6);
		String strConsumeDate = null;
		if (day.equals("01") || day.equals("21") || day.equals("31")) {
			strConsumeDate = date.substring(0, 6) + "st " + date.substring(7);
		} else if (day.equals("02") || day.equals("22")) {
			strConsumeDate = date.substring(0, 6) + "nd " + date.substring(7);
		} else if (day.equals("03") || day.equals("23")) {
			strConsumeDate = date.substring(0, 6) + "rd " + date.substring(7);
		} else {
			strConsumeDate = date.substring(0, 6) + "th " + date.substring(7);
		}

		return strConsumeDate;
	}

	/**
	 * A null tag hides the icon. Tags not listed here, such as PERSONAL or HOUSEHOLD, leave it
	 * visible with whatever drawable it already had.
	 */
	private void setImage(Tag tag) {
		if (tag == null) {
			ivTag.setVisibility(View.INVISIBLE);
		} else {
			ivTag.setVisibility(View.VISIBLE);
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
		}
	}

}
