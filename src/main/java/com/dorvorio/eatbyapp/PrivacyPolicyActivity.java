/*
 * Shows the privacy policy web page with JavaScript enabled, reached from the sign-up form's
 * privacy link. It carries the form's "myBundle" unchanged and, on back, reopens
 * NativeSignUpActivity with it so the typed data returns; without a bundle it opens
 * SelectLoginActivity. onClick maps the header, web-back and refresh views to back, history back
 * and reload.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorvorio.eatbyapp.view.PZWebViewClient;

public class PrivacyPolicyActivity extends Activity {

	private WebView wvPrivacy;
	private Bundle myBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);

		initialize();
	}

	private void initialize() {
		wvPrivacy = (WebView) findViewById(R.id.wvPrivacy);
		myBundle = getIntent().getBundleExtra("myBundle");

		wvPrivacy.setWebViewClient(new PZWebViewClient());
		wvPrivacy.setWebChromeClient(new WebChromeClient());
		wvPrivacy.getSettings().setJavaScriptEnabled(true);
		wvPrivacy.loadUrl("http://www.app-server.example/privacy.html");
	}

	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.linHeader :
			onBackPressed();
			break;
		case R.id.ivWVBack :
			wvPrivacy.goBack();
			break;
		case R.id.ivWVRefresh:
			wvPrivacy.reload();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// A bundle is present only when this screen was opened from the sign-up form.
		if (myBundle != null)
			startActivity(new Intent(this, NativeSignUpActivity.class)
					.putExtra("myBundle", myBundle));
		else
			startActivity(new Intent(this, SelectLoginActivity.class));
		finish();
	}

}
