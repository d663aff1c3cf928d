/*
 * Offers to share a newly added card on Facebook and Twitter, with each network's checkbox preset
 * from the saved sharing preferences. Continue starts a chain: if its box is on, the Facebook post
 * runs first, and its callback then calls checarTwitter. checarTwitter either launches a Twitter
 * share intent with the cached card image or closes the dialog. When the Facebook session is
 * missing or lacks publish permissions, the activity is asked to open it or request them with
 * TIPO_NUEVA, and the chain does not continue from this class.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.renroza.cache.CacheData;
import com.renroza.customs.ImageCheckbox;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.loyalklip.MyTabsActivity;
import com.renroza.loyalklip.R;
import com.renroza.utils.BeriaUtils;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;

import java.util.List;

public class NuevaTarjetaDialog extends Dialog implements View.OnClickListener, 
			DialogInterface.OnDismissListener {

	DialogSuccessListener dialogSuccessListener;
	
	MyTabsActivity activity;
	
	ImageCheckbox checkFace;
	ImageCheckbox checkTwitter;
	
	String title;
	String imgUrl;
	String mmbId;
	
	public NuevaTarjetaDialog(MyTabsActivity activity, String title, Context context, String imgurl, String mmbId) {
		super(context);
		this.activity = activity;
		this.title = title;
		this.imgUrl = imgurl;
		this.mmbId = mmbId;
		
		// The window feature is requested before setContentView, as Android requires, which is why
		// both happen here in this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so Back cannot skip the sharing step.
		this.setCancelable(false);
		
		this.setContentView(R.layout.dialog_nueva_tarjeta);
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		Button boton = (Button) this.findViewById(R.id.nuevatar_btn_continuar);
		boton.setOnClickListener(this);
		
		checkFace = (ImageCheckbox) this.findViewById(R.id.nuevatar_checkbox_facebook);
		checkFace.setBitmaps(R.drawable.facebook_on, R.drawable.facebook_off);
		
		checkTwitter = (ImageCheckbox) this.findViewById(R.id.nuevatar_checkbox_twitter);
		checkTwitter.setBitmaps(R.drawable.twitter_on, R.drawable.twitter_off);
		
		SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
    	// Both networks default to on when no preference has been saved.
    	boolean pref_facebook = settings.getBoolean(activity.getString(R.string.pref_seg_check_facebook), true);
    	boolean pref_twitter = settings.getBoolean(activity.getString(R.string.pref_seg_check_twitter), true);
    	
    	checkFace.setState(pref_facebook);
    	checkTwitter.setState(pref_twitter);
	}

	@Override
	public void onClick(View v) {
		// Twitter runs only after the Facebook request completes, so the two shares never start
		// together.
		if (checkFace.isOn()) {
			publicarFacebook(0);
		}
		else {
			checarTwitter();
		}
	}

	private void startTwitterShare() {
		String res = getContext().getString(R.string.share_text_nueva);
		// share_text_nueva is a format string that receives the card title.
		String msg = String.format(res, title);
		Intent intent = BeriaUtils.getTwitterIntent(msg);
    	
		CacheData cache = new CacheData(getContext());
		// Attaches the cached image "mmb" + mmbId + ".png"; for example, mmbId "12" gives
		// mmb12.png.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cache.getFile("mmb" + mmbId + ".png")));
		
		// These calls replace any action and type that getTwitterIntent set.
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/png");

    	try {
    		// Uses request code 3, so the result goes to the activity's onActivityResult. The
    		// dialog stays open while the share runs.
    		activity.startActivityForResult(intent, 3);
    	}
    	catch (ActivityNotFoundException e) {    		
    		Dialogos.makeYesNoAlert(getContext(), 
    				"Necesita tener instalada la app de Twitter para esta función. ¿Desea descargarla?", 
    				new DialogOkListener() {
						@Override
						public void ok(DialogInterface dialog, int id) {
							closeDialog();
							
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android"));
							activity.startActivity(intent);
						}
						@Override
						public void cancel(DialogInterface dialog, int id) {
							closeDialog();
						}
					});
    	}
	}

	public void setDialogSuccessListener(DialogSuccessListener dialogSuccessListener) {
		this.dialogSuccessListener = dialogSuccessListener;
	}

	/**
	 * Reports success before dismissing.
	 */
	public void closeDialog() {		
		if (this.dialogSuccessListener != null) {
			dialogSuccessListener.dialogFinished(true);
		}
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		// Reports success whenever this object is registered as a dismiss listener.
		if (this.dialogSuccessListener != null) {
			dialogSuccessListener.dialogFinished(true);
		}
	}
	
	public void publicarFacebook(int from) {
		Session session = Session.getActiveSession();
		
		if (session == null || !session.isOpened()) {
			activity.openFBSession(MyTabsActivity.TIPO_NUEVA);
		}
		else if (session != null && session.isOpened()) {
			
			List<String> permissions = session.getPermissions();
			// Posting needs the FB_PUBLISH_PERM permissions. Without them the activity requests
			// them, and nothing is posted here.
			if (!BeriaUtils.isSubsetOf(BeriaUtils.FB_PUBLISH_PERM, permissions)) {
				activity.askFBPermissions(session, MyTabsActivity.TIPO_NUEVA);
			}
			else {
				String res = getContext().getString(R.string.share_text_nueva);
				String desc = getContext().getString(R.string.share_text_description);
				
				Bundle postParams = new Bundle();
				postParams.putString("name", String.format(res, title));
				postParams.putString("caption", "LoyalKlip para Android");
				postParams.putString("description", desc);
				postParams.putString("link", "http://www.app.example/");
				
				// This default picture is used when imgUrl is null or empty.
				String imgurl = "http://www.media.example/images/icons/ico_principal.png";
				if (imgUrl != null && !imgUrl.equals("")) {
					imgurl = imgUrl;
				}
				postParams.putString("picture", imgurl);
				
				Request.Callback callback = new Request.Callback() {
					
					@Override
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							Toast.makeText(activity.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity.getApplicationContext(), "Publicación Compartida", Toast.LENGTH_LONG).show();
						}
						
						// The Twitter step runs whether or not the Facebook post failed, so an
						// error there does not block the chain.
						checarTwitter();							
					}
				};	
				
				// Posts the params as a Graph API "me/feed" entry for the signed-in user.
				Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
				RequestAsyncTask task = new RequestAsyncTask(request);
		        task.execute();
			}
		}
	}
	
	public void checarTwitter() {
		if (checkTwitter.isOn()) {
			startTwitterShare();	
		}
		else {
			closeDialog();
		}
	}
}
