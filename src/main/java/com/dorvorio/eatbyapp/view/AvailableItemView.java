/*
 * Row view that shows an available product: its name, a remote picture and a barcode marker. The
 * child views are looked up once the layout has inflated, and after that setContents can fill the
 * row. Colour and visibility follow the product's fields.
 */
package com.dorvorio.eatbyapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvorio.eatbyapp.R;
import com.dorvorio.eatbyapp.model.Products;
import com.squareup.picasso.Picasso;

@SuppressLint("NewApi")
public class AvailableItemView extends LinearLayout {

	private TextView tvName;
	private ImageView ivProduct;
	private ImageView ivBarcode;

	public AvailableItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AvailableItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvailableItemView(Context context) {
		super(context);
	}

	public AvailableItemView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * The child views only exist after inflation, so setContents called before this point would
	 * hit null fields.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}

	private void initialize() {
		tvName = (TextView) findViewById(R.id.tvName);
		ivProduct = (ImageView) findViewById(R.id.ivProduct);
		ivBarcode = (ImageView) findViewById(R.id.ivBarcode);
	}

	public void setContents(Products product) {
		// Products that already exist are drawn in the app's green, and all others in white. The
		// colour is set on every call, so a reused row never keeps the colour of the product it
		// showed before.
		if (product.isExists()) {
			tvName.setTextColor(getContext().getResources().getColor(
					R.color.eatby_green));
		} else {
			tvName.setTextColor(Color.WHITE);
		}
		tvName.setText(product.getName());

		// A null or empty link hides the picture with INVISIBLE, which keeps its space so names
		// stay aligned. Otherwise Picasso loads the link asynchronously into the view.
		if (product.getImage_link() == null
				|| product.getImage_link().length() == 0) {
			ivProduct.setVisibility(View.INVISIBLE);
		} else {
			ivProduct.setVisibility(View.VISIBLE);
			Picasso.with(getContext()).load(product.getImage_link())
					.into(ivProduct);
		}

		// The barcode icon is a plain marker: it is shown when the product has a non-empty barcode
		// and gets no image from the data.
		if (product.getBarcode() == null || product.getBarcode().length() == 0) {
			ivBarcode.setVisibility(View.INVISIBLE);
		} else {
			ivBarcode.setVisibility(View.VISIBLE);
		}
	}

}
