/*
 * Shows one loyalty card's details inside nested tab activities and lets the user add it to their
 * cards. onCreate checks for a stored user id. With one, loadItem asks WSMembresiaInfo for the
 * card, and this activity's success callback fills the shared tarjeta field and the views, then
 * downloads the image. Without one, a registration dialog is shown. addTarjeta either opens a card
 * already saved locally or, once the requirements check passes, sends the card to WSRewardsAll and
 * shows NuevaTarjetaDialog. Closing that dialog routes to the stamps or points screen by card
 * type.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.cache.CacheData;
import com.renroza.database.TarjetaData;
import com.renroza.database.UserData;
import com.renroza.dialogs.Dialogos;
import com.renroza.dialogs.NuevaTarjetaDialog;
import com.renroza.dialogs.RegisterMenuDialog;
import com.renroza.interfaces.BitmapLoadListener;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSMembresiaInfoListener;
import com.renroza.interfaces.WSRewardListener;
import com.renroza.objects.RewardCard;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.BitmapLoader;
import com.renroza.web.WSMembresiaInfo;
import com.renroza.web.WSRewardsAll;
import com.facebook.Session;
import com.facebook.SessionState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Receives the membership lookup result through its own success and error methods below.
 */
public class TarjetaDetalleActivity extends Activity 
	implements WSMembresiaInfoListener{

	/**
	 * Set in loadItem and completed by success; addTarjeta and its callbacks read it later.
	 */
	TarjetaNueva tarjeta;
	TextView tarTitle;
	TextView tarDesc;
	ImageView tarImg;
	ProgressBar progress;
	Button btnAgregar;
	RegisterMenuDialog regDial;
	/**
	 * Image URL from the lookup, handed to NuevaTarjetaDialog after a successful add.
	 */
	String imgUrl;
	/**
	 * Set only after a successful add; dialogFinished, publishFace and canceledFb do nothing while
	 * it is null.
	 */
	NuevaTarjetaDialog dialogo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tarjeta_detalle);
		tarImg = (ImageView)findViewById(R.id.tarjetadetalle_img);
		tarTitle = (TextView)findViewById(R.id.tarjetadetalle_label_title);
		tarDesc = (TextView)findViewById(R.id.tarjetadetalle_label_detalle);
		progress = (ProgressBar)findViewById(R.id.progressBar1);
		btnAgregar = (Button)findViewById(R.id.tarjetadetalle_btn_agregar);
		
		// Without a user id no lookup runs, so tarjeta stays null and the register dialog is the
		// only content.
		if(BeriaUtils.hayUserId(getApplicationContext())){
			loadItem();
		}else{
			addRegisterContent();
		}
		
		// Enabled again only once the bitmap loader has set the image, because addTarjeta casts
		// the ImageView drawable to BitmapDrawable.
		btnAgregar.setEnabled(false);
		
	}

	public Context getTabContext(){
		// Assumes this activity sits two levels below a MyTabsActivity; the casts fail otherwise.
		// Dialogs and web tasks use the tab host's context.
		MyTabsActivity mytabs = (MyTabsActivity)getParent().getParent();
		return mytabs.getTabHost().getContext();
	}
	
	public void back(View v){
		finish();
	}
	
	
	public void addRegisterContent(){
		// Avoids stacking a second register dialog while one is already showing.
		if(regDial!=null && regDial.isShowing()){
			
		}else{
			regDial = new RegisterMenuDialog(this, getTabContext());
			// Cancelling registration closes the detail screen, since nothing can be shown without
			// a user.
			regDial.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
					
				}
			});
			
			regDial.show();
		}
	}
	
	
	public void loadItem(){
		// Callers pass either a full serialized card under "tarjeta" or only its id under
		// "tarjetaid".
		TarjetaNueva tar =(TarjetaNueva)getIntent().getSerializableExtra("tarjeta");
		String elid = "";
		
		
		if(tar==null){
			// Only the id was passed: build a placeholder card to be filled by the web service
			elid = getIntent().getStringExtra("tarjetaid");
			tarjeta = new TarjetaNueva(1,elid, "", "", "", "", "", "", 0, "", false, 0, "0", "");
		}else{
			elid = tar.getId();
			tarjeta = tar;
					
		}
		
		// The result comes back through success or error on this activity.
		WSMembresiaInfo ws = new WSMembresiaInfo(getTabsContext());
		ws.setIdMembresia(elid);
		ws.setMembresiaListener(this);
		ws.execute();
		
	}
	
	
	
	public void addTarjeta(View v){
		TarjetaData tarData = new TarjetaData(getApplicationContext());
		
		// A card already saved locally is not added again; the else branch opens it directly.
		TarjetaNueva mmb = tarData.searchTarjeta(tarjeta.getId());
		if(mmb==null){
			
			UserData userData = new UserData(getApplicationContext());
		    // The returned list holds the fields that the card's requirement string needs and the
		    // user has not yet entered; an empty list lets the add proceed.
		    ArrayList<String> reqs = userData.isMissinData(tarjeta.getRequisito());
		    if(reqs.size()!=0){
		    	 
		    	String msj = "Esta membresía requiere que ingreses los siguientes datos: \n";
		    	for(String field: reqs){
		    		// For missing fields X and Y, the message gains the lines "- X" and "- Y".
		    		msj+="- "+field+"\n"; 
		    	}
		    	
		    	DialogOkListener listener = new DialogOkListener() {
		    		
					@Override
					public void ok(DialogInterface dialog, int id) {
						dialog.dismiss();
						final MainGroupActivity act = (MainGroupActivity)getParent();
						final Intent intent = new Intent(TarjetaDetalleActivity.this, OpcionesActivity.class);
						intent.putExtra("requisitos", tarjeta.getRequisito());
						intent.putExtra("idtarjeta", tarjeta.getId());
						// Opens the options screen inside the same activity group, passing the
						// requirement string and card id.
						act.startChildActivity("OpcionesActivity", intent);
						
					}
					
					@Override
					public void cancel(DialogInterface dialog, int id) {
						
					}
				};
		    	
		    	Dialogos.makeYesNoAlert(getTabsContext(), msj, 
		    			listener,"Ir a mis datos", "Cancelar", "Requisitos");
		    	
		    	
		    	// Nothing is sent to the server until the missing data is filled in.
		    	return;
		    }
			
		     Bitmap bmp;		 
			 bmp = ((BitmapDrawable)tarImg.getDrawable()).getBitmap();

			 WSRewardsAll task;
				// The loaded bitmap, when present, is passed to the task along with the card.
				if(bmp!=null){
					task = new WSRewardsAll(getTabsContext(), bmp);
				}else{
					task = new WSRewardsAll(getTabsContext());
				}
				
				if(getIntent().getSerializableExtra("recextra")!=null){
					RewardCard rewExtra = (RewardCard)getIntent().getSerializableExtra("recextra");
					task.setRewardExtra(rewExtra);
					// Removing the extra reward after attaching it keeps a second add from sending
					// it again.
					getIntent().removeExtra("recextra");
					
				}
				
				task.setRewardsListener(new WSRewardListener() {
					
					@Override
					public void success() {
						Toast.makeText(getApplicationContext(), "Tarjeta agregada", Toast.LENGTH_SHORT).show();
						dialogo = new NuevaTarjetaDialog((MyTabsActivity)getParent().getParent(), 
								tarjeta.getNombre() , getTabContext(), imgUrl, tarjeta.getId());
						 dialogo.setDialogSuccessListener(new DialogSuccessListener() {
								
								@Override
								public void dialogFinished(boolean ifSuccess) {
									// Closes this screen, then switches to the stamps or points
									// reward screen; any other type only closes.
									TarjetaDetalleActivity.this.finish();
									MyTabsActivity myTabs = (MyTabsActivity)getParent().getParent();
									
									if(tarjeta.getTipo()==MyTabsActivity.TIPO_SELLOS){
										myTabs.moveToRewards(tarjeta, null, false);
									}else if(tarjeta.getTipo()==MyTabsActivity.TIPO_PUNTOS){
										myTabs.moveToRewardsPuntos(tarjeta, null, false, 0);
									}
									
								}
							});
						
						dialogo.show();
					}
					
					@Override
					public void error(String errorcode, String text) {
						Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();					
					}
				});
				
				task.execute(tarjeta);
			
		}else{
			MyTabsActivity myTabs = (MyTabsActivity)getParent().getParent();
			// Same routing by type as after a new add.
			if(mmb.getTipo()==MyTabsActivity.TIPO_SELLOS){
				myTabs.moveToRewards(mmb, null, false);
			}else if(mmb.getTipo()==MyTabsActivity.TIPO_PUNTOS){
				myTabs.moveToRewardsPuntos(mmb, null, false, 0);
			}
		}
		
	}
	
	public Context getTabsContext(){
		MyTabsActivity mytabs = (MyTabsActivity)getParent().getParent();
		return mytabs.getTabHost().getContext();
	}
	
	
	/**
	 * Delegates to the new-card dialog and has no effect before a card has been added.
	 */
	public void dialogFinished(){	
		if(dialogo!=null){
			dialogo.closeDialog();
		}
	}
	
	public void publishFace(){
		if(dialogo!=null){
			dialogo.publicarFacebook(1);
		}
	}
	
	/**
	 * Overwrites the placeholder or passed card with server values. Points are reset to 0 and the
	 * authorization is cleared, so the card is added as a fresh one.
	 */
	@Override
	public void success(String title, String desc, String imagen, String requisito, int tipo, String nombre_puntos,
			int rest, String sucursal, String activa, String fechamodif) {
		
		tarjeta.setNombre(title);
		tarjeta.setAutorizacion("");
		tarjeta.setRequisito(requisito);
		tarjeta.setUrl(imagen);
		tarDesc.setText(desc);
		tarTitle.setText(title);
		tarjeta.setPuntos(0);
		tarjeta.setNombre_puntos(nombre_puntos);
		tarjeta.setTipo(tipo);
		tarjeta.setRest_x_dia(rest);
		tarjeta.setSucursales(sucursal);
		tarjeta.setFechamodificacion(fechamodif);
		imgUrl = imagen;
		
		// The start date is today as eight digits: year, month, day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String fecha = sdf.format(new Date());
		tarjeta.setInicio(fecha);

		

		BitmapLoader bmpLoader = new BitmapLoader(new BitmapLoadListener() {
			
			@Override
			public void BitmapLoadFinish(Bitmap bmp, int position) {
				
				progress.setVisibility(View.GONE);
				tarImg.setImageBitmap(bmp);
				btnAgregar.setEnabled(true);
				CacheData cache = new CacheData(getApplicationContext());
				// The cache key is built from the id; for example, id 42 gives "mmb42.png".
				cache.addBitmapToMemoryCache("mmb"+tarjeta.getId()+".png", bmp);
				
				
			}
		});
		
		progress.setVisibility(View.VISIBLE);
		bmpLoader.execute(imagen);
		
		// An inactive card ("0") cannot be added: the button is hidden and the inactive label
		// shown, even after the image loads.
		if(activa.equals("0")){
			findViewById(R.id.tarjetadetalle_btn_agregar).setVisibility(View.GONE);
			findViewById(R.id.tarjetadetalle_lbl_inactivo).setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void error(String errorcode, String text) {
		// On a lookup failure only the server text is shown; the add button stays disabled.
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();							
	}
	
	private void onSessionStateChange(Session session, SessionState state, 
			Exception exception) {
		
		if (state.isOpened()) {
			
		
		} else if (state.isClosed()) {
			
			
		}
	}
	
	/**
	 * Forwards to the dialog's checarTwitter and has no effect before a card has been added.
	 */
	public void canceledFb(){
		if(dialogo!=null){
			dialogo.checarTwitter();
		}
	}
	
}
