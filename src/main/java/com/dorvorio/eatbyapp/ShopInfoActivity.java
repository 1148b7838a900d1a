/*
 * Info screen for the shopping assistant. The header and cancel controls return to
 * ShopAssistActivity, and the guide opens WebViewActivity. The "activity" extra is passed along
 * each way, so the original caller survives the round trip.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ShopInfoActivity extends Activity implements View.OnClickListener{
	
	private LinearLayout linHeader;
	private String activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_info);
		initialize();
	}
	
	private void initialize(){
		linHeader = (LinearLayout) findViewById(R.id.linHeader);
		// Kept only to hand back to the next screen.
		activity = getIntent().getStringExtra("activity");
		
		linHeader.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.linHeader:
			onBackPressed();
			break;
		case R.id.linGuide:
			startActivity(new Intent(this, WebViewActivity.class).putExtra("activity", activity));
			finish();
			break;
		case R.id.btnCancel:
			onBackPressed();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, ShopAssistActivity.class).putExtra("activity", activity));
		finish();
	}

}
