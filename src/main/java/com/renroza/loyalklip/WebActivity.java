package com.renroza.loyalklip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra (a company's web site) inside the app. The progress bar shows
 * until the page has loaded.
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		String url = getIntent().getStringExtra("url");
		final View progress = findViewById(R.id.progressBar);
		WebView web = (WebView) findViewById(R.id.webview);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
			}
		});
		web.loadUrl(url);
	}
}
