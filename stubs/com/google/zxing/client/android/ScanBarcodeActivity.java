// Stand-in for the ZXing barcode scanner screen, which cannot be had here (no camera either).
// The code is typed in; OK returns it as the "SCAN_RESULT" extra with RESULT_OK. Back cancels.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScanBarcodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Type the barcode");
		final EditText code = new EditText(this);
		code.setId(android.R.id.edit);
		code.setHint("Barcode");
		code.setSingleLine(true);
		Button ok = new Button(this);
		ok.setId(android.R.id.button1);
		ok.setText("OK");
		ok.setOnClickListener(v -> {
			String text = code.getText().toString().trim();
			if (text.isEmpty()) {
				code.setError("Type the code");
				return;
			}
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
			finish();
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(code);
		layout.addView(ok);
		setContentView(layout);
	}
}
