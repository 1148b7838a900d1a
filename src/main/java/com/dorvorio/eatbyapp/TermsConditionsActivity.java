/*
 * Shows the terms page in a WebView with JavaScript enabled and PZWebViewClient handling page
 * loads. The back arrow steps through page history and refresh reloads. The "caller" extra decides
 * which screen back navigation starts.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorvorio.eatbyapp.view.PZWebViewClient;

public class TermsConditionsActivity extends Activity {
	
	private WebView wvTerms;
	private String caller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_conditions);
		initialize();
	}
	
	private void initialize(){
		wvTerms = (WebView) findViewById(R.id.wvTerms);
		// Read once here and checked in onBackPressed.
		caller = getIntent().getStringExtra("caller");
		
		wvTerms.setWebViewClient(new PZWebViewClient());
		wvTerms.setWebChromeClient(new WebChromeClient());
		wvTerms.getSettings().setJavaScriptEnabled(true);
		wvTerms.loadUrl("http://www.pantrysite.example/app-terms.html");
	}
	
	/**
	 * Back and refresh act on the WebView's own history; the header leaves the screen.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.linHeader:
			onBackPressed();
			break;		
		case R.id.ivWVBack:
			wvTerms.goBack();
			break;
		case R.id.ivWVRefresh:
			wvTerms.reload();
			break;
	}
	}
	
	@Override
	public void onBackPressed() {
		if(caller.equals("home"))
			startActivity(new Intent(this, HomeActivity.class));
		else if(caller.equals("eatby"))
			startActivity(new Intent(this, EatByListActivity.class));
		
		finish();
	}

}
