// Stand-in for the zxing Barcode Scanner's CaptureActivity (the camera scanner): the user types or
// pastes the text that the camera would read. OK returns it as the extra SCAN_RESULT with RESULT_OK;
// back returns RESULT_CANCELED. Its views are built in code.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CaptureActivity extends Activity {

	private EditText scanText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(this);
		label.setText("Texto del código");
		layout.addView(label);
		scanText = new EditText(this);
		scanText.setSingleLine(true);
		layout.addView(scanText);
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent(getIntent().getAction());
				result.putExtra("SCAN_RESULT", scanText.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
