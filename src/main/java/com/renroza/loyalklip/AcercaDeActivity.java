/*
 * Shows the About screen with the installed version name and a share menu. The context menu is
 * registered on the outer tab host, and compartir opens it. The chosen item shares the app by
 * Facebook, by email through a chooser, or by a Twitter intent. For Facebook, posting needs an
 * open session that holds the publish permissions. Without a session the tab activity is asked to
 * open one; with missing permissions it is asked to request them. Otherwise the post is sent
 * asynchronously to the user's feed and a toast reports the outcome.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.utils.BeriaUtils;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;

import java.util.List;

public class AcercaDeActivity extends Activity{
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_acerca);
	        TextView tView = (TextView)findViewById(R.id.about_text_verison);
	        String version;
	    	String packageName = getPackageName();
	        try {
	           // If the package lookup fails, the version text keeps whatever the layout defines
	           // and only a stack trace is printed.
	           version = getPackageManager().getPackageInfo(packageName, 0).versionName;
	           tView.setText("Versión:"+version);
	        } catch (PackageManager.NameNotFoundException e) {
	               e.printStackTrace();
	        }
	        MyTabsActivity mytabs = ((MyTabsActivity)this.getParent().getParent());
	        // Registers the enclosing MyTabsActivity's tab host for context menus with this
	        // activity as the listener, so the menu comes from onCreateContextMenu here.
	        registerForContextMenu(mytabs.tabHost);
	    }
	 public void back(View view) {
		  this.finish();
		}
	 public void compartir(View view) {
		 
		 // Opens a context menu for the tapped view; onCreateContextMenu fills it from share_menu
		 // under a fixed header.
		 this.openContextMenu(view);
			
		}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		menu.setHeaderTitle("Compartir por...");
		inflater.inflate(R.menu.share_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Stays true for the three share items, so the selection counts as handled; any other id
		// is left to super.
		boolean result = true;
		switch (item.getItemId()) {
		
		case R.id.menu_share_facebook:
			publicarFacebook();
			break;
		case R.id.menu_share_email:
			Intent email = new Intent(Intent.ACTION_SEND); 
			// The message/rfc822 type limits the chooser to mail-capable apps. If starting it
			// throws ActivityNotFoundException, a toast is shown instead.
			email.setType("message/rfc822"); 
			email.putExtra(Intent.EXTRA_SUBJECT, "!Descarga la app LoyalKlip!");
			email.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_app)); 
			try {
			    startActivity(Intent.createChooser(email, "Enviar correo por...")); 
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getApplication(), "No hay un cliente de correo en su disositivo.", Toast.LENGTH_SHORT).show(); 
			}
			break;
		case R.id.menu_share_twitter:
				// The tweet is the shared app text with a fixed handle appended.
				String message = getString(R.string.share_text_app) + " via @CardAppDemo";
				Intent intentTwitter = BeriaUtils.getTwitterIntent(message);
				startActivity(intentTwitter);
			break;

		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}
	public Context getTabsContext() {
		MyTabsActivity mytabs = ((MyTabsActivity) this.getParent().getParent());
		return mytabs.getTabHost().getContext();
	}
	public void publicarFacebook(){
		 // Checks in order: no open session leads to openFBSession; an open session missing
		 // publish permissions leads to askFBPermissions; otherwise the post is sent. Only the
		 // last case posts on this call.
		 Session session = Session.getActiveSession(); 
		 
		// Si se ha dado permisos a la aplicación
			if (session != null && session.isOpened()) {
					if (session != null && session.isOpened()) {
					List<String> permissions = session.getPermissions();
						// Publishing needs FB_PUBLISH_PERM to be a subset of the granted
						// permissions. If it is not, the tab activity requests them with TIPO_APP
						// and this call ends without posting.
						if (!BeriaUtils.isSubsetOf(BeriaUtils.FB_PUBLISH_PERM, permissions)) {
						
							MyTabsActivity mytabs = (MyTabsActivity) this
									.getParent().getParent();
							mytabs.askFBPermissions(session, MyTabsActivity.TIPO_APP);
							
						}else{
							final String name = getString(R.string.share_text_app);
							final String caption = "LoyalKlip para Android";
							final String description = getString(R.string.share_text_description);
							final String link = "http://www.cardapp.example/";
							final String picture = "http://www.cardvendor.example/images/img_cardapp/ico_principal.png";

							// These keys are the link-post fields sent to the me/feed edge.
							Bundle postParams = new Bundle();
							
							postParams.putString("name", name);
							postParams.putString("caption", caption);
							postParams.putString("description", description);
							postParams.putString("link", link);
							postParams.putString("picture", picture);

							Request.Callback callback = new Request.Callback() {
								@Override
								public void onCompleted(Response response) {
									// Runs after the request completes. Both outcomes toast
									// through the tab activity's application context: the error
									// message on failure, a confirmation on success.
									FacebookRequestError error = response.getError();
									if (error != null) {
										MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
										Toast.makeText(mytabs.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
									} else {
										MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
										Toast.makeText(mytabs.getApplicationContext(), "Publicación Compartida", Toast.LENGTH_LONG).show();
									}
								}
							};

							Request request = new Request(session, "me/feed", postParams,
									HttpMethod.POST, callback);

							// The POST runs in a background task, so publicarFacebook returns
							// before the post finishes.
							RequestAsyncTask task = new RequestAsyncTask(request);
							task.execute();
						
						}
					}
			
			
			}else {
				MyTabsActivity mytabs = ((MyTabsActivity)this.getParent().getParent());
	        	mytabs.openFBSession(MyTabsActivity.TIPO_APP);
			}
 }
}
