package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;

/**
 * Launcher. Creates the tables and starts the daily expiry alert, then forwards a logged-in user
 * to Home; anyone else may sign up or read the privacy policy.
 */
public class SelectLoginActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DatabaseHelper.getInstance(getApplicationContext()).createTables();
		startService(new Intent(this, NotifyService.class));

		if (EatByAppPreferences.getInstance(getApplicationContext()).isLogin()) {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_select_login);
		findViewById(R.id.btnSignUp).setOnClickListener(this);
		findViewById(R.id.tvPrivacy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSignUp:
			startActivity(new Intent(this, NativeSignUpActivity.class).putExtra("caller", "login"));
			finish();
			break;
		case R.id.tvPrivacy:
			startActivity(new Intent(this, PrivacyPolicyActivity.class));
			finish();
			break;
		}
	}
}
