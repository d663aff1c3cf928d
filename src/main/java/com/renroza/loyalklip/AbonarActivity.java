/*
 * Runs the scan tab, which sits two levels below a MyTabsActivity. Tapping the image starts the
 * ZXing capture activity in QR mode. The scan is launched from the tab activity, so its result
 * goes to that outer activity and not to this one. On return, onRestart puts the prompt text back,
 * and Back is handed to the parent.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renroza.database.TarjetaData;
import com.google.zxing.client.android.CaptureActivity;

public class AbonarActivity extends Activity {
	TarjetaData data;
	@Override
	public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);
	    TextView  textView = new TextView(getApplicationContext());
	    textView.setText(getString(R.string.app_name));
	    setContentView(R.layout.activity_abonar);
	    
	}
	@Override
	protected void onStart() {
		 
		super.onStart();
	}
	@Override
	protected void onRestart() {
		 
		super.onRestart();
		// Runs after the scanner has covered this screen. It replaces the "opening" text set by
		// startScan with the original prompt.
		TextView  textView = (TextView)findViewById(R.id.abonar_text);
		textView.setText("Presione la imágen para abrir el escáner de códigos");
	}
	
	@Override
	protected void onPause() {
		 
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	
	public void startScan(View view){
		// Requires this activity to be nested in a group activity whose own parent is the
		// MyTabsActivity; any other nesting fails on this cast.
		final MyTabsActivity mytabs = ((MyTabsActivity)this.getParent().getParent());
		TextView  textView = (TextView)findViewById(R.id.abonar_text);
		textView.setText("Abriendo escáner...");
		Intent intent = new Intent(mytabs.getApplicationContext(),
		        CaptureActivity.class);
		intent.addCategory("com.google.zxing.client.android.SCAN");
		intent.setAction("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		// Started on the tab activity with request code 0, so onActivityResult is called there
		// rather than here.
		mytabs.startActivityForResult(intent, 0);
	}
	public Context getTabContext(){
	 MyTabsActivity mytabs = ((MyTabsActivity)this.getParent().getParent());
	 return mytabs.getTabHost().getContext();
	}
	@Override
	public void onBackPressed() {
		// Back is forwarded to the parent instead of finishing this child activity.
		getParent().onBackPressed();
	}

}
