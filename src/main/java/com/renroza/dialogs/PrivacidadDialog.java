/*
 * Shows privacy text fetched by WSPrivacidad in a zoomable WebView, with a progress bar while it
 * loads. Everything is built in the constructor. The request starts at once, and the accept button
 * stays hidden until either success or error arrives. Both callbacks hide the progress bar, load
 * HTML into the WebView and reveal the button.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.renroza.interfaces.WSGenStringListener;
import com.renroza.loyalklip.R;
import com.renroza.web.WSPrivacidad;

public class PrivacidadDialog extends Dialog implements WSGenStringListener {
	WebView			web;
	ProgressBar		progress;
	Button			boton;

	public PrivacidadDialog(final Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_privacidad);


		web = (WebView) findViewById(R.id.webView);
		web.setBackgroundColor(0xFF000000);
		web.clearView();
		web.clearCache(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setUseWideViewPort(true);
		// Links clicked in the loaded page open in this same WebView.
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				view.loadUrl(url);
				return false;
			}
		});
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		final WSPrivacidad ws = new WSPrivacidad(context);
		ws.setGenericListener(this);
		ws.execute();
		progress.setVisibility(View.VISIBLE);

		boton = (Button) findViewById(R.id.privacidad_btn_aceptar);
		// Hidden until one of the callbacks runs, so the user cannot close the dialog through it
		// before a response arrives.
		boton.setVisibility(View.GONE);
		boton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				dismiss();

			}
		});

	}

	@Override
	public void success(final String text) {
		progress.setVisibility(View.GONE);
		web.loadData(text, "text/html; charset=UTF-8", null);
		boton.setVisibility(View.VISIBLE);

	}

	@Override
	public void error(final String errorcode, final String text) {
		progress.setVisibility(View.GONE);
		// The error text is inserted as-is into a minimal page body, so any markup it contains is
		// rendered as HTML.
		web.loadData("<html><body color=\"#FFFFFF\">" + text + "</body></html>", "text/html", "UTF-8");
		boton.setVisibility(View.VISIBLE);

	}

}
