/*
 * Shows the usage guide in a WebView with JavaScript enabled, with controls for page history and
 * reload. Back navigation always returns to ShopInfoActivity with the "activity" extra. This keeps
 * the chain back to the shopping assistant and its original caller.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorvorio.eatbyapp.view.PZWebViewClient;

public class WebViewActivity extends Activity{
	
	private WebView wvEatBy;
	private String activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		initialize();
	}
	
	private void initialize(){
		wvEatBy = (WebView) findViewById(R.id.wvEatBy);
		// Carried only so ShopInfoActivity can pass it back to ShopAssistActivity.
		activity = getIntent().getStringExtra("activity");
		
		wvEatBy.setWebViewClient(new PZWebViewClient());
		wvEatBy.setWebChromeClient(new WebChromeClient());
		wvEatBy.getSettings().setJavaScriptEnabled(true);
		wvEatBy.loadUrl("http://www.pantrysite.example/how-to-use-2.html");
	}
	
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.linHeader:
				onBackPressed();
				break;		
			case R.id.ivWVBack:
				wvEatBy.goBack();
				break;
			case R.id.ivWVRefresh:
				wvEatBy.reload();
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, ShopInfoActivity.class).putExtra("activity", activity));
		finish();
	}

}
