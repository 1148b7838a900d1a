// Stand-in for AdMob's AdView (Google Mobile Ads SDK), which cannot be had here.
// A plain view: loadAd shows a fixed "Ad" banner; nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		removeAllViews();
		TextView banner = new TextView(getContext());
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.DKGRAY);
		int height = Math.round(50 * getResources().getDisplayMetrics().density);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, height));
	}
}
