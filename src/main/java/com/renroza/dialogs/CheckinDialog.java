/*
 * Shows a check-in dialog for a branch. The continue button sends a WSCheckin call with the
 * branch, company id and current coordinates, and on success runs a share chain. The chain goes
 * Facebook, then Twitter, then Foursquare, each step only when its checkbox is on, and ends in
 * closeDialog. Facebook hands over to checarTwitter from its request callback, Twitter leaves the
 * dialog open after launching its activity, and Foursquare closes this dialog when its own dialog
 * finishes. The checkboxes start from saved preferences and are all on when unset.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.renroza.customs.ImageCheckbox;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.loyalklip.MyTabsActivity;
import com.renroza.loyalklip.R;
import com.renroza.objects.Sucursal;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSCheckin;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;

import java.util.List;

public class CheckinDialog extends Dialog {

	
	MyTabsActivity activity;
	Sucursal sucursal;
	ImageCheckbox	checkTwitter;
	ImageCheckbox	checkFace;
	ImageCheckbox	checkFour;
	
	Context con;
	DialogSuccessListener dialogSuccessListener;
	
	public CheckinDialog(MyTabsActivity activity, Sucursal sucursal) {
		// Built on the tab host's context. The constructor also inflates the layout and wires the
		// views, so they exist before the dialog is shown.
		super(activity.getTabHost().getContext());
		this.activity = activity;
		this.sucursal = sucursal;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_checkin);
		
		this.checkFace = (ImageCheckbox) findViewById(R.id.checkin_checkbox_facebook);
        checkFace.setBitmaps(R.drawable.facebook_on, R.drawable.facebook_off);
        checkTwitter = (ImageCheckbox) findViewById(R.id.checkin_checkbox_twitter);
        checkTwitter.setBitmaps(R.drawable.twitter_on, R.drawable.twitter_off);
        checkFour = (ImageCheckbox) findViewById(R.id.checkin_checkbox_foursquare);
        // Branches without a Foursquare id hide the checkbox. finishTwitter checks this
        // visibility, so a saved "on" preference cannot start a Foursquare share for such a
        // branch.
        if ( !sucursal.getIdFoursquare().equals("") ) {
        	checkFour.setBitmaps(R.drawable.foursquare_on, R.drawable.foursquare_off);
        } else {
        	checkFour.setVisibility(View.INVISIBLE);
        }

        View v = findViewById(R.id.checkin_btn_cont);
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WSCheckin ws = new WSCheckin(activity.getTabHost().getContext());
				ws.setIdSucursal(sucursal.getIdSucursal());
				ws.setIdMembresia(sucursal.getIdEmpresa());
				// Coordinates are read from the shared location controller in BeriaUtils at the
				// moment of the tap.
				ws.setLatitud(BeriaUtils.locationControl.getLatitud());
				ws.setLongitud(BeriaUtils.locationControl.getLongitud());
				ws.setGenericListener(new WSGenericListener() {
					
					@Override
					public void success() {
						Toast.makeText(activity.getTabHost().getContext(), "Se ha realizado el Check-in con éxito!", Toast.LENGTH_SHORT).show();
			        	
						// Checamos que redes escojió
						if ( checkFace.isOn() ) {
			        		shareFace();
			        	} else {
				        	checarTwitter();
			        	}
					}
					
					@Override
					public void error(String errorcode,String text) {
						Toast.makeText(activity.getTabHost().getContext(), "Error. " + text, Toast.LENGTH_SHORT).show();
					}
				});
				ws.execute();
			}
		});
    
        // Obtenemos las preferencias
		SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
    	boolean pref_facebook = settings.getBoolean(activity.getString(R.string.pref_seg_check_facebook), true);
    	boolean pref_twitter = settings.getBoolean(activity.getString(R.string.pref_seg_check_twitter), true);
    	boolean pref_fours = settings.getBoolean(activity.getString(R.string.pref_seg_check_foursquare), true);
		checkFace.setState(pref_facebook);
		checkTwitter.setState(pref_twitter);
		checkFour.setState(pref_fours);
	}
	
	public void shareFace() {
		Session session = Session.getActiveSession();
		// With no open session it asks the activity to log in, and with missing publish
		// permissions it asks for them, both tagged TIPO_CHECKIN. In those cases the chain stops
		// here and the dialog stays open.
		if ( session != null && session.isOpened() ) {
			// If the user is already logged in, 
			// Ask for publish_actions permissions in context
			if ( session != null && session.isOpened() ) {
	            // Check for publish permissions
	            List<String> permissions = session.getPermissions();
	            if ( !BeriaUtils.isSubsetOf(BeriaUtils.FB_PUBLISH_PERM, permissions) ) {
	                activity.askFBPermissions(session,MyTabsActivity.TIPO_CHECKIN);
	            } else {
	            	// We have permissions
	        		String res = this.getContext().getString(R.string.share_text_checkin);
	            	String desc = this.getContext().getString(R.string.share_text_description);
	        		Bundle p = new Bundle();
	        		// The post title is the check-in text filled with the branch name and then the
	        		// company name.
	        		p.putString("name", String.format(res, sucursal.getNombre(),
	        				sucursal.getNombreEmpresa()));
	        		p.putString("caption", "TarjetasApp para Android");
	        		p.putString("description", desc);
	        		p.putString("link", "http://www.tarjetasapp.example/");
	        		p.putString("picture", "http://www.tarjetasapp.example/images/ico_principal.png");
	        		
	        		Request.Callback mCallBack = new Request.Callback() {
		        				        		    
	        		    // Runs on completion whether or not the post failed, and in both cases
	        		    // continues to the Twitter step.
	        		    public void onCompleted(Response response) {
	        		        FacebookRequestError er = response.getError();
	        		        if ( er != null ) {
	        		        	Toast.makeText(activity.getApplicationContext(),
			                    	 er.getErrorMessage(),
			                         Toast.LENGTH_SHORT).show();
	        		        } else {
	        		        	Toast.makeText(activity.getApplicationContext(),
				                    	 "Publicación Compartida",
				                         Toast.LENGTH_LONG).show();
	        		        }
	        		        checarTwitter();
	        		    }
	        		};
	        		Request r = new Request(session, "me/feed",p,HttpMethod.POST,mCallBack);
	        		RequestAsyncTask task = new RequestAsyncTask(r);
	        		task.execute();
	            }
			}
		} else {
			// login before posting
			activity.openFBSession(MyTabsActivity.TIPO_CHECKIN);
		}
	}
	
	
	
	private void shareTwitter() {
		String res = this.getContext().getString(R.string.share_text_checkin);
		String msg = String.format(res, sucursal.getNombre(), sucursal.getNombreEmpresa());
		Intent intent = BeriaUtils.getTwitterIntent(msg);
		// The Twitter result goes to the activity with request code 2; the chain does not continue
		// from here inside this dialog.
		activity.startActivityForResult(intent, 2);
	}
	
	private void shareFour() {
		// Opens a separate dialog for the branch's Foursquare id. Its finish callback closes this
		// dialog whatever success value it reports.
		FoursquareDialog fDialog = new FoursquareDialog(this.getContext(),sucursal.getIdFoursquare());
		fDialog.setDialogSuccessListener(new DialogSuccessListener() {	
			@Override
			public void dialogFinished(boolean success) {
				closeDialog();
			}
		});
		fDialog.show();
	}
	
	public void checarTwitter() {
		if ( checkTwitter.isOn() ) {
			shareTwitter();
		} else {
			finishTwitter();
		}
	}
	
	/**
	 * Last branch point of the chain: Foursquare runs only when its checkbox is both visible and
	 * on, and otherwise the dialog closes at once.
	 */
	public void finishTwitter() {
		if ( checkFour.getVisibility() == View.VISIBLE && checkFour.isOn() ) {
        	shareFour(); 
        } else {
			closeDialog();
		}
	}
	
	/**
	 * The listener is told true before dismissal even if a share step failed, since the check-in
	 * itself already succeeded.
	 */
	public void closeDialog() {
		if ( dialogSuccessListener != null ) dialogSuccessListener.dialogFinished(true);
		dismiss();
	}

	/**
	 * @param dialogSuccessListener the dialogSuccessListener to set
	 */
	public void setDialogSuccessListener(DialogSuccessListener dialogSuccessListener) {
		this.dialogSuccessListener = dialogSuccessListener;
	}
	
}
