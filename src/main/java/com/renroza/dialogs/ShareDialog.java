/*
 * Posts a share message through the social network's feed dialog loaded in a WebView, and reports
 * whether it was published. The constructor picks the text for the given tipo, builds the dialog
 * URL with a fixed redirect address and loads it. When the WebView starts loading that redirect
 * address, the dialog toasts the outcome and closes through closeDialog. A back-press cancel
 * reports false through onCancel.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.loyalklip.R;

public class ShareDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	private static String				fbAppId	= "YOUR_FACEBOOK_APP_ID";
	DialogSuccessListener				dialogSuccessListener;
	/**
	 * Share kinds passed as tipo. Each selects one string resource, and any other value leaves the
	 * message empty.
	 */
	public final static int				TIPO_NUEVA		= 0;
	public final static int				TIPO_ABONAR		= 1;
	public final static int				TIPO_REDIMIR	= 2;
	public final static int				TIPO_CHECKIN	= 3;
	public final static int				TIPO_APP		= 4;
	public final static int				TIPO_PUNTOS		= 5;
	WebView								web;
	ProgressBar							progress;

	public ShareDialog(final Context context, final int tipo, final String title) {

		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_webview);
		web = (WebView) findViewById(R.id.webview);
		web.clearCache(true);
		// Only the cancel listener is registered here, so back-press cancellation reports false to
		// the listener.
		setOnCancelListener(this);
		// We want to handle page loads, too
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				view.loadUrl(url); // load URL 'normally'
				// in WebView
				return true;
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

				// Reaching the redirect URI ends the share flow; no query string means it was cancelled
				final String urlSplit[] = url.split("[?]");
				if (urlSplit[0].contains("www.vendor.example")) {
					String msg;
					if (urlSplit.length == 1)
						msg = "Publicaci\u00f3n cancelada";
					else
						msg = "Publicaci\u00f3n compartida";
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
					closeDialog(urlSplit.length > 1);
				}

				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				// progress is assigned at the end of the constructor, after loadUrl has only
				// queued the load.
				progress.setVisibility(View.GONE);
			}
		});

		web.setWebChromeClient(new WebChromeClient() {
		});

		String mainUrl = "https://www.facebook.com/dialog/feed?";
		String message = "";
		String res;
		switch (tipo) {
			case TIPO_NUEVA:
				res = getContext().getString(R.string.share_text_nueva);
				message = String.format(res, title);
				break;
			case TIPO_ABONAR:
				res = getContext().getString(R.string.share_text_abonar);
				message = String.format(res, title);
				break;
			case TIPO_REDIMIR:
				res = getContext().getString(R.string.share_text_redimir);
				message = String.format(res, title);
				break;
			case TIPO_CHECKIN:
				res = getContext().getString(R.string.share_text_checkin);
				message = String.format(res, title);
				break;
			case TIPO_APP:
				res = getContext().getString(R.string.share_text_app);
				message = String.format(res, title);
				break;
			case TIPO_PUNTOS:
				res = getContext().getString(R.string.share_text_puntos);
				// title must hold at least three parts separated by '|', or indexing msgSplit
				// throws. The parts fill the format in reverse order, so "a|b|c" passes c, b, a.
				final String msgSplit[] = title.split("[|]");
				message = String.format(res, msgSplit[2], msgSplit[1], msgSplit[0]);
				break;
		}

		mainUrl += "app_id=" + fbAppId;
		mainUrl += "&link=http://www.app.example/";
		mainUrl += "&name=LoyalKlip para Android";
		mainUrl += "&caption=" + getContext().getString(R.string.app_name);
		mainUrl += "&redirect_uri=http://www.vendor.example/";
		// Only the description is percent-encoded here. The other values are appended raw.
		mainUrl += "&description=" + Uri.encode(message);
		// Encodes the spaces left in the raw values, so the fixed name's words end up joined by
		// %20. The encoded description has no spaces left to replace.
		mainUrl = mainUrl.replace(" ", "%20");
		web.loadUrl(mainUrl);

		progress = (ProgressBar) findViewById(R.id.progressBar1);
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		if (dialogSuccessListener != null) dialogSuccessListener.dialogFinished(false);
	}



	@Override
	public void onDismiss(final DialogInterface dialog) {
		if (dialogSuccessListener != null) dialogSuccessListener.dialogFinished(true);

	}

	private void closeDialog(final boolean shared) {
		// The outcome is reported before dismiss. shared is true only when the redirect carried a
		// query string.
		if (dialogSuccessListener != null) dialogSuccessListener.dialogFinished(shared);
		dismiss();

	}

	public void setDialogSuccessListener(final DialogSuccessListener dialogSuccessListener) {
		this.dialogSuccessListener = dialogSuccessListener;
	}
}
