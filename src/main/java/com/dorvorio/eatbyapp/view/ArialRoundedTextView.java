/*
 * Custom text view that forces a bundled rounded font. Any typeface passed to setTypeface is
 * ignored and replaced with the one that Typefaces returns for "arial_rounded_bold", so XML or
 * code cannot choose another font.
 */
package com.dorvorio.eatbyapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorvorio.eatbyapp.typeface.Typefaces;

public class ArialRoundedTextView extends TextView {

	public ArialRoundedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ArialRoundedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArialRoundedTextView(Context context) {
		super(context);
	}

	public ArialRoundedTextView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	
	@Override
	public void setTypeface(Typeface tf) {
		// In the layout editor nothing is applied, not even the passed typeface, so previews keep
		// the default font. Typefaces is only consulted on a device.
		if (!isInEditMode()) {
			Typeface typeface = Typefaces.get(getContext(),
					"arial_rounded_bold");
			super.setTypeface(typeface);
		}
	}
}
