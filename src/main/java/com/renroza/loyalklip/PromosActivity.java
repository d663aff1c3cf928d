/*
 * Lists the promotions for one membership, or for all of them, and lets the user share a tapped
 * promotion by Facebook, Twitter or e-mail from a context menu. onResume picks the membership id
 * and calls getPromos. getPromos clears the list, shows the progress bar and starts a WSPromos
 * request, whose success or error callback fills the list or reports the failure. A tap stores the
 * promotion in selectedPromo and puts its bitmap in the CacheData memory cache under
 * "promo<id>.png"; the share handlers then look up a file of that same name. The activity expects
 * a MyTabsActivity two levels up, reached through getParent().getParent(), for dialogs and
 * Facebook session handling.
 */
package com.renroza.loyalklip;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renroza.cache.CacheData;
import com.renroza.customs.GalleryPromoAdapter;
import com.renroza.dialogs.Dialogos;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.PromoItemClickListener;
import com.renroza.interfaces.WSPromoListener;
import com.renroza.objects.Promo;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSPromos;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class PromosActivity extends ListActivity implements WSPromoListener,
		AdapterView.OnItemSelectedListener, PromoItemClickListener {

	/**
	 * Set in getPromos and reused by success to install the gallery adapter once results arrive.
	 */
	ListView list;
	/**
	 * Index of the dot last highlighted by onItemSelected; -1 until the first selection, so no
	 * earlier dot is greyed.
	 */
	int prevDot;
	ProgressBar progress;
	/**
	 * Promotion chosen by promoClicked; the share handlers act only while it is non-null and clear
	 * it afterwards, and onResume resets it.
	 */
	Promo selectedPromo;
	
	/**
	 * Membership id taken from the launching intent's "tarId" extra, if any.
	 */
	String tarId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prevDot = -1;
		setContentView(R.layout.activity_promos);
		
		
		// Needed so that openContextMenu in promoClicked shows the share menu for this list.
		registerForContextMenu(getListView());
		
		
		progress = (ProgressBar) findViewById(R.id.progressBar1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		selectedPromo = null;
		
		//Revisar si hay activity intent
		tarId = getIntent().getStringExtra("tarId");
		// Precedence is the intent extra first, then a non-empty BeriaUtils.TEMP_MEMBRESIA_ID,
		// then "0"; e.g. no extra and an empty temp id gives getPromos("0").
		if(tarId != null) {
			getPromos(tarId);
		} else {
			//Si hay un temp membresia id pedir promos para él
			if(tarId == null && BeriaUtils.TEMP_MEMBRESIA_ID != null && !BeriaUtils.TEMP_MEMBRESIA_ID.equals("")) {
				getPromos(BeriaUtils.TEMP_MEMBRESIA_ID);
			} else {  //sino pedir para todos
				getPromos("0");
			}
		}
		
		// The temp id is a one-shot handoff: clearing it makes a later resume fall back to the
		// intent extra or "0".
		BeriaUtils.TEMP_MEMBRESIA_ID = "";
		

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		menu.setHeaderTitle("Compartir por...");
		inflater.inflate(R.menu.share_menu, menu);    
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = true;
		
		// With nothing selected, every item goes to the superclass, so sharing only happens after
		// promoClicked.
		if(selectedPromo != null) {
		
			switch (item.getItemId()) {
			case R.id.menu_share_facebook:
				// selectedPromo is not cleared here because the post finishes asynchronously; its
				// callback clears it.
				publicarFacebook();
				break;
			case R.id.menu_share_twitter:
				String message = getString(R.string.share_text_promotwitter);
				Intent twit = BeriaUtils.getTwitterIntent(message);
	
				CacheData cache = new CacheData(getApplicationContext());
				// Uses the same name promoClicked cached under, e.g. promo id "12" gives
				// "promo12.png".
				twit.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(cache.getFile("promo" + selectedPromo.getId() + ".png")));
	
				twit.setAction(Intent.ACTION_SEND);
				twit.setType("image/png");
	
				try {
					startActivity(twit);
				} catch (ActivityNotFoundException ex) {
					// Reached when no installed app handles the share intent; on OK the store page
					// for the Twitter app is opened.
					Dialogos.makeYesNoAlert(getTabContext(),
							"Necesita tener instalada la app de Twitter para esta función. ¿Desea descargarla?",
							new DialogOkListener() {
					
								@Override
								public void ok(DialogInterface dialog, int id) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id=com.twitter.android"));
									startActivity(intent);
								}
					
								@Override
								public void cancel(DialogInterface dialog, int id) {
								}
							});
	
				}
				selectedPromo = null;
				break;
			case R.id.menu_share_email:
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_SUBJECT, "Promoción de LoyalKlip");
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_promomail));
	
				CacheData cache2 = new CacheData(getApplicationContext());
				i.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(cache2.getFile("promo" + selectedPromo.getId() + ".png")));
	
				try {
					// The "message/rfc822" type narrows the chooser to e-mail apps; if none exists
					// a toast is shown instead.
					startActivity(Intent.createChooser(i, "Enviar correo por..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getApplication(),
							"No hay un cliente de correo en su disositivo.", Toast.LENGTH_SHORT).show();
				}
				selectedPromo = null;
				break;
	
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	public void getPromos(String id) {
		// Taps on rows are routed through the adapter's promo listener set in success, not through
		// this list listener.
		list = getListView();
	    AdapterView.OnItemClickListener clickListener = 
	        new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
				}
	                };
	    list.setOnItemClickListener(clickListener);

	 //Lista vacía mientras se cargan las promociones
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
	            0,
	            new ArrayList<String>());
	      // Installing an empty adapter hides the previous promotions while the new request runs.
	      list.setAdapter(adapter); 
		
		
		//actualizamos
		WSPromos ws = new WSPromos(getApplicationContext());
		ws.setIdMembresia(id);
		ws.setPromoListener(this);
		// The request reports back through success or error, and both hide the progress bar shown
		// next.
		ws.execute();
		progress.setVisibility(ProgressBar.VISIBLE);
		
		
	}
	
	public void verDetalles(View v) {
		finish();
		
	}
	
	public void publicarFacebook() {

		Session session = Session.getActiveSession();

		// Without an open session the hosting MyTabsActivity is asked to open one for TIPO_PROMO,
		// and nothing is posted.
		if (session != null && session.isOpened()) {

			// Check for publish permissions
			if (session != null && session.isOpened()) {
				List<String> permissions = session.getPermissions();
				// If any permission in FB_PUBLISH_PERM is missing, the host requests it and this
				// call posts nothing.
				if (!BeriaUtils.isSubsetOf(BeriaUtils.FB_PUBLISH_PERM, permissions)) {
					MyTabsActivity activity = (MyTabsActivity) getParent()
							.getParent();
					activity.askFBPermissions(session, MyTabsActivity.TIPO_PROMO);
				} else {
					String title = getString(R.string.share_text_promo);
					String caption = "LoyalKlip para Android";
					String description = getString(R.string.share_text_description);
					String link = "http://www.promoapp.example/";
					// The promotion's URL becomes the post image.
					String picture = selectedPromo.getUrl();
	
					Bundle postParams = new Bundle();
					postParams.putString("name", title);
					postParams.putString("caption", caption);
					postParams.putString("description", description);
					postParams.putString("link", link);
					postParams.putString("picture", picture);
	
					Request.Callback callback = new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							// The selection is cleared whether the post succeeds or fails.
							selectedPromo = null;
							
							FacebookRequestError error = response.getError();
							if (error != null) {
								MyTabsActivity activity = (MyTabsActivity) getParent()
										.getParent();
								Toast.makeText(
										activity.getApplicationContext(),
										error.getErrorMessage(),
										Toast.LENGTH_SHORT).show();
							} else {
								MyTabsActivity activity = (MyTabsActivity) getParent()
										.getParent();
								Toast.makeText(
										activity.getApplicationContext(),
										"Publicación Compartida",
										Toast.LENGTH_LONG).show();
							}
						}
					};
	
					// Posts to the current user's feed; RequestAsyncTask runs the request off the
					// UI thread and calls back with the response.
					Request request = new Request(session, "me/feed", postParams,
							HttpMethod.POST, callback);
	
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
	
			}
		}  else {
			
			MyTabsActivity activity = (MyTabsActivity) getParent()
					.getParent();
			activity.openFBSession(MyTabsActivity.TIPO_PROMO);
			
		}
			
		

	}
	
	@Override
	public void success(ArrayList<Promo> promos) {
		//Si no hay promos
		if(promos.size() == 0) {
			Promo prom = new Promo("0", "0", 0, false);
			BitmapDrawable draw = (BitmapDrawable) getResources().getDrawable(R.drawable.promo_default);
			prom.setBitmap(draw.getBitmap());
			promos.add(prom);
		}
		
		GalleryPromoAdapter adapter = new GalleryPromoAdapter(getTabContext(), promos);
		list.setAdapter(adapter);
		// Registering this activity routes taps on gallery items to promoClicked.
		adapter.setPromoClickListener(this);
		
		progress.setVisibility(ProgressBar.INVISIBLE);
		
		
	}
	
	@Override
	public void error(String errorcode, String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		progress.setVisibility(ProgressBar.INVISIBLE);
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View view, int position,
			long id) {
		
		// ly_dots holds one child per position, each with a dot_img. Moving from 2 to 3 sets child
		// 3 to dot_circle, child 2 to dot_gray, and prevDot to 3.
		LinearLayout root = (LinearLayout) findViewById(R.id.ly_dots);
		
		//Actualizar el dot gris por el actual
		View dotView = root.getChildAt(position);
		ImageView dotImg = (ImageView) dotView.findViewById(R.id.dot_img);
		dotImg.setImageResource(R.drawable.dot_circle);
		
		//Actualizar el anterior por gris
		if(prevDot >= 0) {
			dotView = root.getChildAt(prevDot);
			dotImg = (ImageView) dotView.findViewById(R.id.dot_img);			
			dotImg.setImageResource(R.drawable.dot_gray);
		}

		prevDot = position;
	
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void promoClicked(Promo promo, View v) {
		selectedPromo = promo;
		// Only promotions with a bitmap are cached and get the share menu.
		if(promo.getBitmap() != null) {
			CacheData cache = new CacheData(getApplicationContext());
			cache.addBitmapToMemoryCache("promo" + promo.getId() + ".png", promo.getBitmap());	
			openContextMenu(v);
		}
	}

	/**
	 * Returns the context of the host's tab host, used for dialogs and the gallery adapter.
	 */
	public Context getTabContext() {
		MyTabsActivity mytabs = (MyTabsActivity) getParent()
				.getParent();
		return mytabs.getTabHost().getContext();
	}

	@Override
	public void onBackPressed() {
		// Back is forwarded to the parent, so the tab container decides the navigation.
		getParent().onBackPressed();
	}

}
