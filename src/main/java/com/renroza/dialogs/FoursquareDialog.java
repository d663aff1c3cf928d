/*
 * Shows the Foursquare OAuth sign-in page in a WebView and, once the redirect carries an access
 * token, posts a check-in for the venue given to the constructor. onCreate loads the authorize URL
 * with the Authenticate client, which scans every page start for the token fragment. On finding
 * it, Authenticate swaps in the CheckinWeb client and POSTs the check-in form in the same WebView.
 * When that response page finishes loading, CheckinWeb shows a toast, dismisses the dialog and
 * reports success to the listener, if one is set.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.loyalklip.R;

import org.apache.http.util.EncodingUtils;

public class FoursquareDialog extends Dialog {
	public static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	public static final String CALLBACK_URL = "http://www.app.example/";
	/**
	 * Sent as the venueId form field of the check-in POST.
	 */
	String venueid;
	Context context;
	
	WebView webview;
	ProgressBar progress;
	
	DialogSuccessListener dialogSuccessListener;
	
	private String token;
	private static final String TAG = "LoyalKlip Foursquare";
	
	public FoursquareDialog(Context context, String vid) {
		super(context);
		this.context = context;
		this.venueid = vid;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_webview);
		
		webview = (WebView) findViewById(R.id.webview);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		// response_type=token requests the implicit grant, so the token comes back in the redirect
		// URL's fragment rather than as a code that has to be exchanged.
		String url = "https://foursquare.com/oauth2/authenticate" +
		        		"?client_id=" + CLIENT_ID + 
		        		"&response_type=token" +
		        		"&redirect_uri=" + CALLBACK_URL;
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webview.clearCache(true);
		// The client is set before loadUrl so that the first page and every later redirect go
		// through the token check.
		webview.setWebViewClient(new Authenticate());
		
		webview.loadUrl(url);
		progress.setVisibility(View.VISIBLE);
		
		
	}
	
	 private class Authenticate extends WebViewClient {
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            int tokenIndex = url.indexOf("#access_token=");            
	            
	            String accessToken;
	            String nexturl;
	            String cadena;
	            
	            // Once the redirect carries the token, post the check-in with it
	            if (tokenIndex > -1) {
	            	// Takes everything from just after the marker to the end of the URL.
	            	accessToken = url.substring("#access_token=".length() + tokenIndex, url.length());
	                token = accessToken;
	                
	                nexturl = "https://api.foursquare.com/v2/checkins/add";
	                cadena = "venueId=" + venueid + "&oauth_token=" + accessToken;
	                
	                // The client is swapped before postUrl so the check-in response is handled by
	                // CheckinWeb and is not scanned for a token again.
	                webview.setWebViewClient(new CheckinWeb());
	                webview.postUrl(nexturl, EncodingUtils.getBytes(cadena, "UTF-8"));           
	            } 
	        }
	        
	        @Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the spinner after each page of the sign-in flow, including the login form
				// itself.
				progress.setVisibility(View.GONE);
			}
	    }
	 
	 private class CheckinWeb extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs when the check-in response page finishes loading. The response content is not
			// inspected, so success is reported whenever that page loads.
			Toast.makeText(getContext(), "Check-in en Foursquare realizado", Toast.LENGTH_SHORT).show();
			dismiss();
			
			if (dialogSuccessListener != null) {
				dialogSuccessListener.dialogFinished(true);
			}
		}
	}
	 
	 public void setDialogSuccessListener(DialogSuccessListener dialogSuccessListener) {
		 this.dialogSuccessListener = dialogSuccessListener;
	 }
}
