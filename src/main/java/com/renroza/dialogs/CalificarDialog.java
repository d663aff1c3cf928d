/*
 * Shows a rating dialog after a stamp or points operation, and can then share that operation on
 * Facebook and Twitter. The user types a comment and picks stars, and the rating button sends both
 * through WSSendComm. The continue button is separate: it runs the share chain publicarFacebook,
 * then checarTwitter, then closeDialog, each share step only when its checkbox is on. Which card
 * object was passed in and the tipo code decide both the ids sent and the share text. Both
 * checkboxes start from saved preferences and are on when no preference is saved.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.renroza.customs.ImageCheckbox;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.loyalklip.MyTabsActivity;
import com.renroza.loyalklip.R;
import com.renroza.objects.RewardCard;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSSendComm;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;

import java.util.List;

/**
 * Implements WSGenericListener so WSSendComm reports the rating result back through success and
 * error, and View.OnClickListener for the continue button.
 */
public class CalificarDialog extends Dialog implements android.view.View.OnClickListener, WSGenericListener, DialogInterface.OnDismissListener {

	/**
	 * Set only by the first constructor; the two stamp types read its title when building Facebook
	 * text, so they need this constructor.
	 */
	RewardCard		reward;
	/**
	 * Set only by the second constructor; the points types read its points, points name and card
	 * name, and when reward is null it supplies the membership id.
	 */
	TarjetaNueva	tarjeta;
	MyTabsActivity	activity;
	DialogSuccessListener dialogSuccessListener;
	EditText 		calText;
	Button			btnCalif;
	RatingBar		ratingBar;
	ImageCheckbox	checkTwitter;
	ImageCheckbox	checkFace;
	
	/**
	 * One of the four TIPO_ constants. It picks the Facebook text and whether login or permission
	 * requests pass TIPO_SELLOS or TIPO_PUNTOS to the activity.
	 */
	private int	tipo;
	public static final int	TIPO_ABONO_SELLOS 		= 0; 
	public static final int	TIPO_CANJE_SELLOS		= 1; 
	public static final int	TIPO_ABONO_PUNTOS		= 2;
	public static final int	TIPO_CANJE_PUNTOS		= 3;
	

	
	public CalificarDialog(MyTabsActivity activity,RewardCard reward,int tipo) {
		// The dialog is built on the tab widget's context rather than directly on the activity
		// passed in.
		super(activity.getTabWidget().getContext());
		this.activity = activity;
		this.reward = reward;
		this.tipo = tipo;
	}
	
	public CalificarDialog(MyTabsActivity activity,TarjetaNueva tarjeta,int tipo) {
		super(activity.getTabWidget().getContext());
		this.activity = activity;
		this.tarjeta = tarjeta;
		this.tipo = tipo;
	}
	
	public int getTipo() {
		return tipo;
	}
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// Must run before setContentView, because requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_calificar);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back and outside taps cannot close it; within this class only closeDialog dismisses it.
		setCancelable(false);
	
		calText = (EditText) findViewById(R.id.calif_txt_coment);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar1);

        checkFace = (ImageCheckbox) findViewById(R.id.nuevatar_checkbox_facebook);
        checkFace.setBitmaps(R.drawable.facebook_on, R.drawable.facebook_off);
        checkTwitter = (ImageCheckbox) findViewById(R.id.nuevatar_checkbox_twitter);
        checkTwitter.setBitmaps(R.drawable.twitter_on, R.drawable.twitter_off);
		
		Button boton = (Button) findViewById(R.id.calif_btn_cont);
		// The continue button goes to this class's onClick, which starts the share chain; it does
		// not send the rating.
		boton.setOnClickListener(this);
		
		btnCalif = (Button) findViewById(R.id.calif_btn_calif);
		btnCalif.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( validarComm() ) {
					// Se manda el comentario
					WSSendComm ws = new WSSendComm(getContext());
					ws.setComment(calText.getText().toString());
					ws.setIdEmpresa("0");
					// With no reward (a points card), the card's own id is the membership, and
					// recompensa and sucursal fall back to "0".
					String idTarjeta = ( reward != null ) ? reward.getIdtarjeta() : tarjeta.getId();
					String idReward = ( reward != null ) ? reward.getId() : "0";
					String idSuc = ( reward != null ) ? reward.getIdSucursal() : "0";
					ws.setIdMembresia(idTarjeta);
					ws.setIdRecompensa(idReward);
					ws.setIdSucursal(idSuc);
					// The rating bar gives a float, and Math.round turns 3.5 stars into 4 and 2.0
					// into 2.
					ws.setNumStars(Math.round(ratingBar.getRating()));
					// The result arrives in success or error below; nothing closes the dialog on
					// this path.
					ws.setSendCommentListener(CalificarDialog.this);
					ws.execute();
				}
			}
		});
		
		// Obtenemos las preferencias
		SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
    	// Both checkboxes default to on when the preference has never been saved.
    	boolean pref_facebook = settings.getBoolean(activity.getString(R.string.pref_seg_check_facebook), true);
    	boolean pref_twitter = settings.getBoolean(activity.getString(R.string.pref_seg_check_twitter), true);
		checkFace.setState(pref_facebook);
		checkTwitter.setState(pref_twitter);
	}
	
	/**
	 * Checks in order: a non-blank comment, then at least one star, and toasts only the first rule
	 * that fails. Example: a comment of only spaces with 3 stars fails on the comment and never
	 * reaches the star check.
	 */
	private boolean validarComm() {
		boolean retval = false;
		String msg = "";
		if ( calText.getText().toString().trim().equals("") ) {
			msg = "Falta escribir su comentario";
		} else {
			if ( ratingBar.getRating() < 1 ) {
				msg = "Debe calificar con al menos 1 estrella";
			} else {
				retval = true;
			}
		}
		if ( !retval ) {
			makeToast(msg);
		}
		return retval;
	}

	@Override
	public void onClick(View v) {
		// Twitter is not started here when Facebook is on; the Facebook request callback calls
		// checarTwitter once the post completes.
		if ( checkFace.isOn() ) {
			publicarFacebook();
		} else {
			checarTwitter();
		}
	}
	
	/**
	 * Three outcomes: with no open session it asks the activity to log in, with missing publish
	 * permissions it asks the activity for them, and otherwise it posts to me/feed. In the first
	 * two cases the chain stops here and the dialog stays open.
	 */
	public void publicarFacebook() {
		Session session = Session.getActiveSession();
		if ( session != null && session.isOpened() ) {
			// If the user is already logged in, 
			// Ask for publish_actions permissions in context
			if ( session != null && session.isOpened() ) {
	            // Check for publish permissions
	            List<String> permissions = session.getPermissions();
	            if ( !BeriaUtils.isSubsetOf(BeriaUtils.FB_PUBLISH_PERM, permissions) ) {
	            	// Código de petición: 1 para sellos, 2 para puntos
	            	int rq = ( tipo == TIPO_ABONO_SELLOS || tipo == TIPO_CANJE_SELLOS ) ? MyTabsActivity.TIPO_SELLOS : MyTabsActivity.TIPO_PUNTOS;
	                activity.askFBPermissions(session,rq);
	            } else {
	            	// We have permissions
	        		String msg = "";	
	        		String res = "";
	        		// The stamp cases dereference reward and the points cases dereference tarjeta.
	        		// A tipo outside the four constants leaves msg empty.
	        		switch ( tipo ) {
	        		case TIPO_ABONO_SELLOS:
	        			res = this.getContext().getString(R.string.share_text_abonar);
	        			msg = String.format(res, reward.getTitulo());
	        			break;
	        		case TIPO_CANJE_SELLOS:
	        			res = this.getContext().getString(R.string.share_text_redimir);
	        			msg = String.format(res, reward.getTitulo());
	        			break;
	        		case TIPO_ABONO_PUNTOS:
	        			res = this.getContext().getString(R.string.share_text_puntos);
	        			// Arguments are passed in the order points, points name, card name.
	        			msg = String.format(res, 
	        					tarjeta.getPuntos(), 
	        					tarjeta.getNombre_puntos(),
	        					tarjeta.getNombre());
	        			break;
	        		case TIPO_CANJE_PUNTOS:
	        			res = this.getContext().getString(R.string.share_text_canjepuntos);
	        			msg = String.format(res,  
	        					tarjeta.getNombre_puntos(),
	        					tarjeta.getNombre());
	        			break;
	        		}
	        		String desc = this.getContext().getString(R.string.share_text_description);
	        		Bundle p = new Bundle();
	        		p.putString("name", msg);
	        		p.putString("caption", "TarjetasApp para Android");
	        		p.putString("description", desc);
	        		p.putString("link", "http://www.tarjetasapp.example/");
	        		p.putString("picture", "http://www.tarjetasapp.example/images/ico_principal.png");
	        		
	        		Request.Callback mCallBack = new Request.Callback() {
		        				        		    
	        		    // Runs after the post finishes, whether it failed or not, and in both
	        		    // cases moves the chain on to the Twitter step.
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
	        		// A POST to me/feed publishes the bundle fields as a link post on the
	        		// logged-in user's feed.
	        		Request r = new Request(session, "me/feed",p,HttpMethod.POST,mCallBack);
	        		RequestAsyncTask task = new RequestAsyncTask(r);
	        		task.execute();
	            }
			}
		} else {
			// login before posting
			int rq = ( tipo == TIPO_ABONO_SELLOS || tipo == TIPO_CANJE_SELLOS ) ? MyTabsActivity.TIPO_SELLOS : MyTabsActivity.TIPO_PUNTOS;
			activity.openFBSession(rq);
		}

	}
	
	/**
	 * Chooses the text by whether reward is set, not by tipo. With a reward it uses the
	 * stamp-earning text with the title; otherwise it uses the points text with the points as a
	 * string, the points name and the card name.
	 */
	private void startTwitterShare() {
		String res = "";
		if ( reward != null ) {
			res = this.getContext().getString(R.string.share_text_abonar);
		} else {
			res = this.getContext().getString(R.string.share_text_puntos);
		}
		String msg = ( reward != null ) ?
				String.format(res, reward.getTitulo()) :
					String.format(res, 
							tarjeta.getPuntos() + "",
            				tarjeta.getNombre_puntos(),
            				tarjeta.getNombre());
		Intent intent = BeriaUtils.getTwitterIntent(msg);
		// The Twitter result goes to the activity's onActivityResult with request code 4, and this
		// dialog does not close itself here.
		activity.startActivityForResult(intent, 4);
	}
	
	/**
	 * Reports success to the listener first and then dismisses; every branch of the share chain
	 * that completes ends here.
	 */
	public void closeDialog() {
		if ( dialogSuccessListener != null ) dialogSuccessListener.dialogFinished(true);
		dismiss();
	}

	@Override
	public void success() {
		// Hiding the rating button blocks a second submission of the same rating, while the dialog
		// itself stays open.
		btnCalif.setVisibility(View.INVISIBLE);
		makeToast("Gracias, su Calificación fue enviada");
	}

	@Override
	public void error(String errorcode,String text) {
		makeToast(text);
	}
	
	public void checarTwitter() {
		if ( checkTwitter.isOn() ) {
			startTwitterShare();
		} else {
			closeDialog();
		}
	}

	public void makeToast(String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @param dialogSuccessListener the dialogSuccessListener to set
	 */
	public void setDialogSuccessListener(DialogSuccessListener dialogSuccessListener) {
		this.dialogSuccessListener = dialogSuccessListener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Reports success to the listener however the dismissal happened.
		if ( dialogSuccessListener != null ) dialogSuccessListener.dialogFinished(true);
	}

}
