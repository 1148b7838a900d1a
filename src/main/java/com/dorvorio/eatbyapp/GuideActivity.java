/*
 * Shows a web page in a WebView with back and refresh controls, then returns to the screen named
 * by the caller extra. onCreate restores caller and the last URL before initialize runs, so a
 * recreated screen reloads the page the user had reached instead of the default one.
 * onSaveInstanceState captures the WebView's current URL for that purpose.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorvorio.eatbyapp.view.PZWebViewClient;

public class GuideActivity extends Activity {

	private WebView wvTerms;
	private String caller, url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		if (savedInstanceState != null) {
			caller = savedInstanceState.getString("caller");
			url = savedInstanceState.getString("url");
		}
		initialize();
	}

	private void initialize() {
		wvTerms = (WebView) findViewById(R.id.wvTerms);

		caller = getIntent().getStringExtra("caller");

		wvTerms.setWebViewClient(new PZWebViewClient());
		wvTerms.setWebChromeClient(new WebChromeClient());
		// JavaScript and plugins are switched on for the loaded page.
		wvTerms.getSettings().setJavaScriptEnabled(true);
		wvTerms.getSettings().setPluginState(WebSettings.PluginState.ON);

		if (url != null) {
			wvTerms.loadUrl(url);
		} else {
			wvTerms.loadUrl("http://www.sample-host.example/terms.html");
		}
	}

	/**
	 * Switches on the clicked view's id: the header leaves the screen, and the other two step back
	 * through or reload the page.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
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
		// "home" returns to HomeActivity and "eatby" returns to the list; any other value just
		// finishes.
		if (caller.equals("home")) {
			startActivity(new Intent(GuideActivity.this, HomeActivity.class));
		} else if (caller.equals("eatby")) {
			startActivity(new Intent(GuideActivity.this, EatByListActivity.class));
		}
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the live URL so a restored screen reopens the page the user navigated to.
		url = wvTerms.getUrl();
		outState.putString("caller", caller);
		outState.putString("url", url);
	}

	@Override
	protected void onDestroy() {
		// Released only here, as the page stays in use while the screen is in the background.
		wvTerms.destroy();
		super.onDestroy();
	}
}
