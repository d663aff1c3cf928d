/*
 * Runs the app's main tab screen, where every tab hosts a MainGroupActivity and the "activity"
 * extra picks the root screen each group shows. Navigation requests from child screens come in
 * here, switch to the right tab, then call into that tab's group activity, which is found by its
 * tag through the LocalActivityManager. Scanner and Facebook results return through
 * onActivityResult, and TIPO_CURRENT decides which of the two a result belongs to. Scanned codes
 * go to CodeAbonarTask or CodeRedimirTask, which check them against the local TarjetaData, update
 * it, send a WSSendTransaction and then show a dialog that leads back into tab navigation. A
 * "reward" extra on this activity's own intent ties a scan to one reward and is removed after it
 * is used or when the user leaves the Klip tab.
 */
package com.renroza.loyalklip;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import com.renroza.cache.CacheData;
import com.renroza.crypto.AES;
import com.renroza.database.TarjetaData;
import com.renroza.dialogs.Dialogos;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.WSRewardInfoListener;
import com.renroza.objects.RewardCard;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.BgTasks;
import com.renroza.web.WSRewardInfo;
import com.renroza.web.WSSendTransaction;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab host activity that also serves as the central router between tabs, because nested group
 * activities reach each other only through the public methods here.
 */
public class MyTabsActivity extends TabActivity implements
		OnTabChangeListener {

	/**
	 * Set in onCreate before any tab is added; every navigation method below switches tabs through
	 * it before it looks up a group activity.
	 */
	protected TabHost tabHost;

	/**
	 * Each tag names a tab and is also the key for getLocalActivityManager().getActivity, because
	 * TabHost starts each tab's activity under its tag. The values are used as they stand, so a
	 * tag and its lookup must always use the same constant.
	 */
	public static final String idInicio = "inicio";
	public static final String idTarjetero = "tarjetero";
	public static final String idAbonar = "abonar";
	public static final String idFavoritos = "facoritos";
	public static final String idOpciones = "opciones";
	public static final String idAcercade = "acercade";
	public static final String idAgregar = "agregar";
	public static final String idMisdatos = "datos";
	public static final String idHistorial = "historial";
	public static final String idPromos = "promociones";
	public static final String idSeguridad = "seguridad";

	/**
	 * Holds -1 while no Facebook action is pending, or one of the TIPO_ values chosen by
	 * askFBPermissions or openFBSession. handleCallback sets it back to -1 once the share has been
	 * sent on to a group.
	 */
	private int TIPO_CURRENT;
	/**
	 * These values have two jobs: they are compared with TarjetaNueva.getTipo() to tell stamp
	 * cards from point cards, and they select the share branch in handleCallback.
	 */
	public static final int TIPO_NUEVA = 0;
	public static final int TIPO_SELLOS = 1;
	public static final int TIPO_PUNTOS = 2;
	public static final int TIPO_CHECKIN = 3;
	public static final int TIPO_APP = 4;
	public static final int TIPO_PROMO = 5;
	public static final int TIPO_REC = 6;

	/**
	 * If a launching intent has EXTRA_TYPE equal to EXTRA_KLIP_SCAN, the activity opens on the
	 * Klip tab.
	 */
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final String EXTRA_KLIP_SCAN = "EXTRA_KLIP_SCAN";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android does not accept window features once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mytabs);

		// Starts with no Facebook action pending, so the first results to arrive are treated as
		// scanner results.
		TIPO_CURRENT = -1;

		// Get TabHost Refference
		tabHost = getTabHost();
		// Registered before any tab is added, so tab selections made during setup also go through
		// onTabChanged.
		tabHost.setOnTabChangedListener(this);

		// Inflate the tabs
		LayoutInflater inflater = getLayoutInflater();

		// The order of these calls fixes the tab indexes: inicio 0, tarjetero 1, abonar 2,
		// favoritos 3, promociones 4. The Inicio click handler below depends on index 0.
		addTabInicio( inflater );
		addTabTarjetero( inflater );
		addTabAbonar( inflater );
		addTabFavoritos( inflater );
		addTabPromos( inflater );
		// Stored in a static field so the scan tasks can build dialogs and read preferences with
		// the tab host's context.
		tabContext = tabHost.getContext();

		// Theme for group activities
		tabHost.getContext().setTheme( R.style.Theme_NoHolo );

		// Clear "Inicio" tab' stack on click
		getTabWidget().getChildAt( 0 ).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						if( tabHost.getCurrentTab() != 0 ) {
							tabHost.setCurrentTab( 0 );
						}

						// The cast assumes every tab's activity is a MainGroupActivity, which
						// holds for every tab built by the addTab methods.
						MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
								.getActivity( idInicio );
						mainAct.popToRoot();
					}
				} );

		// Apply main theme
		getTabWidget().getContext().setTheme( R.style.Theme_MyTheme );
		getTabWidget().getChildAt( 0 ).getContext()
				.setTheme( R.style.Theme_MyTheme );
		getApplicationContext().setTheme( R.style.Theme_MyTheme );

		// Checking hasExtra first means a launch without EXTRA_TYPE never calls equals on a null
		// string.
		if( getIntent().hasExtra( EXTRA_TYPE ) ) {
			if( getIntent().getStringExtra( EXTRA_TYPE )
					.equals( EXTRA_KLIP_SCAN ) ) {
				tabHost.setCurrentTabByTag( idAbonar );
			}
		}

		// Deep link to a place detail: EXTRA_ITEM_VALUE becomes the "estable" id and
		// EXTRA_ITEM_IMGURL, which is null if it is absent, becomes the image. All three item
		// extras are then removed from the intent, so later reads of it no longer see them.
		Bundle extras = getIntent().getExtras();
		if( extras != null )
			if( extras.containsKey( "EXTRA_ITEM_VALUE" ) ) {
				String itemValue = extras
						.getString( "EXTRA_ITEM_VALUE" );
				String itemImage = extras
						.getString( "EXTRA_ITEM_IMGURL" );

				this.showMmbDetail( itemValue, itemImage );
				getIntent().removeExtra( "EXTRA_ITEM_VALUE" );
				getIntent().removeExtra( "EXTRA_ITEM_IMGURL" );
				getIntent().removeExtra( "EXTRA_ITEM_POSITION" );
			}

	}

	/**
	 * Choosing the Klip tab starts a scan at once through abonarScan. Choosing any other tab drops
	 * the "reward" extra, so a later Klip scan is not held to a reward that was picked somewhere
	 * else.
	 */
	@Override
	public void onTabChanged( String tabId ) {

		if( tabId.equals( idAbonar ) ) {
			MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
					.getActivity( tabId );
			mainAct.abonarScan();
		} else {
			getIntent().removeExtra( "reward" );
		}

		// The empty branch is on purpose: BeriaUtils.TEMP_MEMBRESIA_ID survives only a move to the
		// promociones or tarjetero tab and is cleared on every other tab.
		if( tabId.equals( idPromos ) || tabId.equals( idTarjetero ) ) {

		} else {
			BeriaUtils.TEMP_MEMBRESIA_ID = "";
		}

	}

	/**
	 * Each addTab method follows one pattern: an intent for MainGroupActivity whose "activity"
	 * code picks the group's root screen (0 here), a tag, and a label with its drawable.
	 */
	private void addTabInicio( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 0 );
		TabSpec mainspec = tabHost.newTabSpec( idInicio );
		mainspec.setIndicator( "Inicio",
				getResources().getDrawable( R.drawable.tab_home ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	/**
	 * Membership list tab; "activity" code 1; the tab whose group most routing methods try first.
	 */
	private void addTabTarjetero( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 1 );
		TabSpec mainspec = tabHost.newTabSpec( idTarjetero );
		mainspec.setIndicator( "Membresías",
				getResources().getDrawable( R.drawable.tab_tarjetero ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	/**
	 * Klip scan tab; "activity" code 2. Choosing it starts a scan through onTabChanged.
	 */
	private void addTabAbonar( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 2 );
		TabSpec mainspec = tabHost.newTabSpec( idAbonar );
		mainspec.setIndicator( "Klip",
				getResources().getDrawable( R.drawable.ic_tab_klip ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	/**
	 * Favourites tab; "activity" code 10. It is the fallback group for rewards that the tarjetero
	 * group does not handle.
	 */
	private void addTabFavoritos( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 10 );
		TabSpec mainspec = tabHost.newTabSpec( idFavoritos );
		mainspec.setIndicator( "Favoritos",
				getResources().getDrawable( R.drawable.tab_favoritos ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	private void addTabOpciones( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 3 );
		TabSpec mainspec = tabHost.newTabSpec( idOpciones );
		mainspec.setIndicator( "Opciones",
				getResources().getDrawable( R.drawable.tab_opciones ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	private void addTabAcercaDe( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 4 );
		TabSpec mainspec = tabHost.newTabSpec( idAcercade );
		mainspec.setIndicator( "Acerca de",
				getResources().getDrawable( R.drawable.tab_acercade ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	@SuppressWarnings("unused")
	private void addTabAgregaTarjeta( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 5 );
		TabSpec mainspec = tabHost.newTabSpec( idAgregar );
		mainspec.setIndicator( "Agregar",
				getResources().getDrawable( R.drawable.tab_agregar ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	@SuppressWarnings("unused")
	private void addTabMisDatos( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 6 );
		TabSpec mainspec = tabHost.newTabSpec( idMisdatos );
		mainspec.setIndicator( "Mis Datos",
				getResources().getDrawable( R.drawable.tab_misdatos ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	@SuppressWarnings("unused")
	private void addTabSeguridad( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 7 );
		TabSpec mainspec = tabHost.newTabSpec( idSeguridad );
		mainspec.setIndicator( "Seguridad",
				getResources().getDrawable( R.drawable.tab_seguridad ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	/**
	 * Promotions tab; "activity" code 8. TIPO_PROMO shares go to this tab's group.
	 */
	private void addTabPromos( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 8 );
		TabSpec mainspec = tabHost.newTabSpec( idPromos );
		mainspec.setIndicator( "Promociones",
				getResources().getDrawable( R.drawable.tab_promos ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	@SuppressWarnings("unused")
	private void addTabHistorial( LayoutInflater inflater ) {
		Intent intent = new Intent().setClass( this, MainGroupActivity.class );
		intent.putExtra( "activity", 9 );
		TabSpec mainspec = tabHost.newTabSpec( idHistorial );
		mainspec.setIndicator( "Historial",
				getResources().getDrawable( R.drawable.tab_historial ) );
		mainspec.setContent( intent );
		tabHost.addTab( mainspec );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		BgTasks task = new BgTasks( this );
		task.execute();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy() {
		super.onDestroy();

		if( BeriaUtils.locationControl != null ) {
			BeriaUtils.locationControl.stopService();
		}

		CacheData cache = new CacheData( this.getApplicationContext() );
		cache.clear();
	}

	/**
	 * Enables or disables the TabWidget as a whole, for example while a child screen needs to lock
	 * navigation.
	 */
	public void enableTabs( boolean isEnable ) {
		this.getTabWidget().setEnabled( isEnable );
	}

	public void recreateInicio() {
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idInicio );
		mainAct.recreateInicio();
	}

	/**
	 * Switches to the tarjetero tab before the lookup, because a tab's activity is started only
	 * when the tab is first shown; otherwise getActivity could return null. animar chooses
	 * abonaReward, which plays the stamp-added flow, over gotToRewards, which only opens the
	 * reward.
	 */
	public void moveToRewards( TarjetaNueva tarjeta, RewardCard reward,
			boolean animar ) {
		tabHost.setCurrentTabByTag( idTarjetero );
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idTarjetero );
		if( animar ) {
			mainAct.abonaReward( tarjeta, reward );
		} else {
			mainAct.gotToRewards( tarjeta, reward );
		}
	}

	/**
	 * Points version of moveToRewards; cant is passed on only in the animated path, where
	 * abonaRewardPuntos shows how many points were added.
	 */
	public void moveToRewardsPuntos( TarjetaNueva tarjeta, RewardCard reward,
			boolean animar, int cant ) {
		tabHost.setCurrentTabByTag( idTarjetero );
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idTarjetero );
		if( animar ) {
			mainAct.abonaRewardPuntos( tarjeta, reward, cant );
		} else {
			mainAct.gotToRewardsPuntos( tarjeta, reward );
		}
	}

	public void moveToCustom( TarjetaNueva newTar ) {
		tabHost.setCurrentTabByTag( idTarjetero );
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idTarjetero );
		mainAct.moveToCustom( newTar );
	}

	/**
	 * Asks the tarjetero group first; if its recreateRewards returns false, the favoritos tab is
	 * selected and its group is asked to rebuild the same reward.
	 */
	public void recreateRewards( RewardCard reward ) {
		tabHost.setCurrentTabByTag( idTarjetero );
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idTarjetero );
		if( !mainAct.recreateRewards( reward ) ) {
			tabHost.setCurrentTabByTag( idFavoritos );
			MainGroupActivity mainActFav = (MainGroupActivity) getLocalActivityManager()
					.getActivity( idFavoritos );
			mainActFav.recreateRewards( reward );
		}
	}

	/**
	 * Same fallback as recreateRewards, from tarjetero to favoritos, for point cards, with no
	 * reward argument.
	 */
	public void recreateRewardsPuntos() {
		tabHost.setCurrentTabByTag( idTarjetero );
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idTarjetero );
		if( !mainAct.recreateRewardsPuntos() ) {
			tabHost.setCurrentTabByTag( idFavoritos );
			MainGroupActivity mainActFav = (MainGroupActivity) getLocalActivityManager()
					.getActivity( idFavoritos );
			mainActFav.recreateRewardsPuntos();
		}
	}

	/**
	 * Opens the membership screen for tarId in the tarjetero group so the user can add that card.
	 */
	public void moveToAddTarjeta( String tarId ) {
		tabHost.setCurrentTabByTag( idTarjetero );
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idTarjetero );
		mainAct.verMembresia( tarId );
	}

	/**
	 * Overload used after WSRewardInfo has fetched a reward, so the membership screen gets both
	 * the card id and that reward.
	 */
	public void moveToAddTarjeta( String tarId, RewardCard recExtra ) {
		tabHost.setCurrentTabByTag( idTarjetero );
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idTarjetero );
		mainAct.verMembresia( tarId, recExtra );
	}

	/**
	 * Shows a membership the user already has, inside the tarjetero tab.
	 */
	public void showMembresia( String idMmb ) {
		tabHost.setCurrentTabByTag( idTarjetero );
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idTarjetero );
		mainAct.showMembresia( idMmb );
	}

	/**
	 * Writes "requisitos" and "idtarjeta" into the intent of the "OpcionesActivity" child of the
	 * group registered under idMisdatos, where that child can read them. Both activities must
	 * already be running, because getActivity returns null for ids that have not been started.
	 */
	public void putRequisitos( String reqs, String idTarjeta ) {
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idMisdatos );
		OpcionesActivity opAct = (OpcionesActivity) mainAct
				.getLocalActivityManager().getActivity( "OpcionesActivity" );
		opAct.getIntent().putExtra( "requisitos", reqs );
		opAct.getIntent().putExtra( "idtarjeta", idTarjeta );
	}

	/**
	 * Resets the Inicio stack, then pushes PlacesActivity with the place id as "estable" and the
	 * image as "imagen". The tab is not switched here.
	 */
	public void showMmbDetail( String id, String filename ) {
		MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
				.getActivity( idInicio );
		mainAct.popToRoot();
		Intent intent = new Intent( tabHost.getContext(), PlacesActivity.class );
		intent.putExtra( "estable", id );
		intent.putExtra( "imagen", filename );
		mainAct.startChildActivity( "PlacesActivity", intent );
	}

	// ///////////////////// SCAN CODES ////////////////////////
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {

		// Facebook callbacks
		if( TIPO_CURRENT > -1 ) {
			// While a Facebook action is pending, every result goes to the Facebook SDK session so
			// it can finish login or the permission grant; handleCallback then runs the pending
			// share and resets TIPO_CURRENT.
			Session.getActiveSession().onActivityResult( this, requestCode,
					resultCode, intent );
			handleCallback();
		} else {
			if( resultCode == RESULT_OK ) {
				// handle scan result
				String capturedQrValue;
				switch( requestCode ) {
					// The scanner puts the decoded text in "SCAN_RESULT". If a "reward" extra is
					// present, the task only accepts codes for that reward; the extra is removed
					// afterwards, so the next scan is not restricted.
					case 0:
						capturedQrValue = intent.getStringExtra( "SCAN_RESULT" );
						RewardCard reward = (RewardCard) getIntent()
								.getSerializableExtra( "reward" );
						CodeAbonarTask abonaTask;
						if( reward == null ) {
							abonaTask = new CodeAbonarTask( tabContext );
						} else {
							abonaTask = new CodeAbonarTask( tabContext, reward );
						}
						abonaTask.execute( capturedQrValue );
						getIntent().removeExtra( "reward" );
						break;
					// CodeRedimirTask compares the code against rewardLocal, so callers using
					// request code 1 must put a "reward" extra on this activity's intent before
					// they start the scan.
					case 1:
						capturedQrValue = intent.getStringExtra( "SCAN_RESULT" );
						RewardCard rewardLocal = (RewardCard) getIntent()
								.getSerializableExtra( "reward" );
						CodeRedimirTask cRTask = new CodeRedimirTask(
								tabContext, rewardLocal );
						cRTask.execute( capturedQrValue );
						getIntent().removeExtra( "reward" );
						break;
					// Goes to whichever tab is current, because the check-in dialog belongs to the
					// screen that started the scan.
					case 2: // scan checkin
						MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
								.getCurrentActivity();
						mainAct.closeCheckinDialog();
						break;
					// The null check covers a tarjetero tab that has never been shown; false from
					// closeTarjetaDialog means no such dialog is open there, so Inicio's is closed
					// instead.
					case 3: // scan agrega mmb
						MainGroupActivity mainAct2 = (MainGroupActivity) getLocalActivityManager()
								.getActivity( idTarjetero );
						if( mainAct2 == null || !mainAct2.closeTarjetaDialog() ) {
							MainGroupActivity mainActInicio = (MainGroupActivity) getLocalActivityManager()
									.getActivity( idInicio );
							mainActInicio.closeTarjetaDialog();
						}
						break;
					// Same fallback as code 3, but the second group is favoritos, where reward
					// screens can also be open.
					case 4: // scan canjea recompensa
						MainGroupActivity mainAct1 = (MainGroupActivity) getLocalActivityManager()
								.getActivity( idTarjetero );
						if( mainAct1 == null || !mainAct1.closeRewardDialog() ) {
							MainGroupActivity mainActFav = (MainGroupActivity) getLocalActivityManager()
									.getActivity( idFavoritos );
							mainActFav.closeRewardDialog();
						}
						break;
					// Each group gets its own tag, so publishFace knows which tab it is publishing
					// from.
					case 5: // compartir facebook
						MainGroupActivity mainAct3 = (MainGroupActivity) getLocalActivityManager()
								.getActivity( idTarjetero );
						if( mainAct3 == null
								|| !mainAct3.publishFace( idTarjetero ) ) {
							MainGroupActivity mainActInicio = (MainGroupActivity) getLocalActivityManager()
									.getActivity( idInicio );
							mainActInicio.publishFace( idInicio );
						}
						break;
				}

			} else if( resultCode == RESULT_CANCELED ) {
				switch( requestCode ) {
					case 2:
						// canceled scan
						MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
								.getCurrentActivity();
						mainAct.closeCheckinDialog();
						break;
					case 3:
						// canceled add mmb
						MainGroupActivity mainAct2 = (MainGroupActivity) getLocalActivityManager()
								.getActivity( idTarjetero );
						if( mainAct2 == null || !mainAct2.closeTarjetaDialog() ) {
							MainGroupActivity mainActInicio = (MainGroupActivity) getLocalActivityManager()
									.getActivity( idInicio );
							mainActInicio.closeTarjetaDialog();
						}
						break;
					case 4:
						// canceled canje
						MainGroupActivity mainAct1 = (MainGroupActivity) getLocalActivityManager()
								.getActivity( idTarjetero );
						if( mainAct1 == null || !mainAct1.closeRewardDialog() ) {
							MainGroupActivity mainActFav = (MainGroupActivity) getLocalActivityManager()
									.getActivity( idFavoritos );
							mainActFav.closeRewardDialog();
						}
						break;
					case 5:
						MainGroupActivity mainAct3 = (MainGroupActivity) getLocalActivityManager()
								.getActivity( idTarjetero );
						if( mainAct3 == null || !mainAct3.canceledFb() ) {
							MainGroupActivity mainActInicio = (MainGroupActivity) getLocalActivityManager()
									.getActivity( idInicio );
							mainActInicio.canceledFb();
						}
						break;
				}

			}
		}

	}

	// ******************** Contexto circular loyalklip ***********************
	public static Context tabContext;

	/**
	 * Handles a scanned code by its "operacion": "abonar" adds stamps or points, "redimir"
	 * redeems, "mmb" opens a membership, "sellos" opens a reward. Fields filled in the background
	 * are read later on the UI thread by onPostExecute, ok() and rewardSuccess(). The task is also
	 * its own listener for success dialogs and for the WSRewardInfo download.
	 */
	private class CodeAbonarTask extends
			AsyncTask<String, String, String> implements DialogOkListener,
			WSRewardInfoListener {
		ProgressDialog progress;
		Context con;
		TarjetaNueva tarjeta;
		/**
		 * Quantity taken from the code's "cantidad"; used for point credits and redemptions and
		 * shown in the success text.
		 */
		int cant;
		RewardCard reward;
		/**
		 * Which operation was recognised (one of the CODE_ values), or 0 for none; it decides
		 * which dialog is shown and where ok() goes next.
		 */
		int tipoCodigo;
		String idUsuario;
		String idMembresia;
		String idReward;
		final int CODE_ABONO = 1;
		final int CODE_CANJE = 2;
		final int CODE_DESCMMB = 3;
		final int CODE_DESCSELLO = 4;

		/**
		 * Without a reward, the code's own idrecompensa is looked up in the local data.
		 */
		public CodeAbonarTask( Context con ) {
			this.con = con;
			tipoCodigo = 0;
			init();
		}

		/**
		 * With a reward, the scanned code must name that reward's membership and id, or it is
		 * rejected.
		 */
		public CodeAbonarTask( Context con, RewardCard reward ) {
			this.con = con;
			this.reward = reward;
			cant = 0;
			init();
		}

		/**
		 * Reads the user id stored in the app preferences, falling back to "0" when no user is
		 * saved.
		 */
		private void init() {
			SharedPreferences settings = con.getSharedPreferences(
					con.getString( R.string.pref_name ), Context.MODE_PRIVATE );
			idUsuario = settings.getString(
					con.getString( R.string.pref_user_id ), "0" );
		}

		/**
		 * Runs on the UI thread before doInBackground; the dialog is later updated by
		 * onProgressUpdate and closed in onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog( con );
			progress.setMessage( "Verificando código..." );
			progress.setTitle( "Espere por favor..." );
			progress.setIndeterminate( true );
			progress.setIcon( R.drawable.ic_launcher );
			progress.show();
		}

		/**
		 * Returns "" on success, otherwise the message to show. Every failure, including parse
		 * errors, becomes one of those messages and is never rethrown.
		 */
		@Override
		protected String doInBackground( String... args ) {
			String msgError = "";
			TarjetaData data = new TarjetaData( con );
			try {
				// A code that does not decrypt or does not parse ends in one of the catch blocks
				// below, each with its own ER tag.
				String decode = AES.decode( args[0], "AES_KEY_PLACEHOLDER" );
				publishProgress( "Validando código..." );

				JSONObject json = new JSONObject( decode );
				// A "cantidad" that is not a number throws NumberFormatException; it is not a
				// JSONException, so it is reported with the ER0 tag.
				cant = Integer.parseInt( json.getString( "cantidad" ) );
				String idmembresia = json.getString( "idmembresia" );
				String idrecompensa = json.getString( "idrecompensa" );
				String idsucursal = json.getString( "idsucursal" );

				RewardCard scanRew;
				// Runs only when the task was built for a specific reward: a code for another
				// membership or reward is rejected. tipoCodigo stays 0, so the error dialog only
				// closes and does not navigate.
				if( reward != null
						&& (!reward.getIdtarjeta().equals( idmembresia ) || !reward
								.getId().equals( idrecompensa )) ) {
					msgError = "El código escaneado no corresponde a la recompensa seleccionada.";
					tarjeta = data.searchTarjeta( reward.getIdtarjeta() );
				} else {
					tarjeta = data.searchTarjeta( idmembresia );
					this.idMembresia = idmembresia;
					this.idReward = idrecompensa;
					// A missing "operacion" key is caught as a JSONException and gets the ER2
					// message.
					String operacion = json.getString( "operacion" );
					if( operacion.equals( "abonar" ) ) {
						tipoCodigo = CODE_ABONO;
						// With tipoCodigo already CODE_ABONO and tarjeta null, confirming the
						// error dialog sends the user to add this membership.
						if( tarjeta == null ) {// no tiene la membresía
							msgError = "No tiene esta membresía. Lo invitamos a descargarla";
						} else {
							if( reward == null ) {
								scanRew = data.searchRewardById( idrecompensa,
										idmembresia );
							} else {
								scanRew = reward;
							}
							// Proximity check: a "metros" of zero or less turns it off; otherwise
							// the device's distance from the code's coordinates must not exceed
							// it. For example, metros 150 passes at a distance of 80 and fails at
							// 200.
							final float metros = Float.parseFloat( json
									.getString( "metros" ) );
							double lat = Double.parseDouble( json
									.getString( "latitud" ) );
							double lon = Double.parseDouble( json
									.getString( "longitud" ) );
							float distance = BeriaUtils.locationControl
									.distanceTo( lat, lon );
							if( metros <= 0 || distance <= metros ) {
								// Stamp cards need a local reward that is valid at the scanned
								// branch; point cards check the branch on the card itself; other
								// card types get no branch check.
								if( tarjeta.getTipo() == TIPO_SELLOS ) {

									if( scanRew == null ) {
										msgError = "No cuenta con la recompensa en estos momentos";
									} else if( !scanRew
											.hasSucursal( idsucursal ) ) {
										msgError = "La recompensa no es válida en la sucursal";
									} else {
										// Saves the scanned branch on the reward object, which
										// later becomes the field reward used for navigation.
										scanRew.setIdSucursal( idsucursal );
									}
								} else { // puntos
									if( tarjeta.getTipo() == TIPO_PUNTOS
											&& !tarjeta
													.hasSucursal( idsucursal ) ) {
										msgError = "La membresía no es válida en la sucursal";
									}
								}
							} else {
								msgError = "Hemos detectado que estas lejos de la sucursal. Te sugerimos activar tu GPS.";
							}

							// Stamp cards are always credited one stamp per scan, whatever the
							// code says; point cards are credited "cantidad". For example,
							// cantidad 5 gives 1 on a stamp card and 5 on a point card.
							int abonoCantServ = (tarjeta.getTipo() == TIPO_SELLOS) ? 1
									: cant;

							// si aún no hay error
							if( msgError.equals( "" ) ) {
								if( tarjeta.getTipo() == TIPO_SELLOS ) {
									// The third argument of hayRestriccion24hrs is true for
									// credits here and false in the redemption checks below.
									if( scanRew.isRest_x_dia()
											&& data.hayRestriccion24hrs(
													scanRew.getIdtarjeta(),
													scanRew.getId(), true ) ) {
										msgError = "Solo es posible abonar una vez por d’a con esta recompensa";
									} else if( scanRew.getCantNecesaria() > 0
											&& scanRew.getCantActual() >= scanRew
													.getCantNecesaria() ) {
										msgError = "Haz completado los sellos necesarios para esta recompensa. Escánea el código de canje correspondiente para reclamar tu premio.";
									} else if( data.addSello(
											scanRew.getId(),
											scanRew.getCantActual() + 1 ) <= 0 ) {
										msgError = "No se pudo agregar el sello a la recompensa";
									} else {
										// The in-memory count is raised only after addSello has
										// reported at least one changed row.
										scanRew.setCantActual( scanRew
												.getCantActual() + 1 );

										// GUARDAR HISTORIAL
										DateFormat dateFormat = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss",
												new Locale( "es", "MX" ) );
										String fecha = dateFormat
												.format( new Date(
														System.currentTimeMillis() ) );

										data.saveHistorial( scanRew.getId(),
												scanRew.getTitulo(),
												tarjeta.getId(), true,
												abonoCantServ, fecha );
										// Keeps the updated reward so ok() can open its screen
										// with the stamp animation.
										reward = scanRew;
									}
								} else if( tarjeta.getTipo() == TIPO_PUNTOS
										&& tarjeta.istRest_x_dia()
										&& data.hayRestriccion24hrs(
												tarjeta.getId(), true ) ) {
									msgError = "Solo es posible abonar una vez por día con esta membresía";
								} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
									// For point cards the history entry uses idrecompensa and the
									// card's name, with the date in the same format as the stamp
									// history.
									data.saveHistorial( idrecompensa, tarjeta.getNombre(), tarjeta.getId(), true, abonoCantServ,
											new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss", new Locale( "es", "MX" ) ).format( new Date() ) );
								}
							}
							// The server transaction is sent only when every check above has
							// passed; true marks it as a credit, and the raw scanned text goes
							// with it as the code.
							if( msgError.equals( "" ) ) {
								WSSendTransaction ws = new WSSendTransaction(
										MyTabsActivity.this, true );
								ws.setAbonoCant( abonoCantServ );
								ws.setIdMembresia( idmembresia );
								ws.setIdRecompensa( idrecompensa );
								ws.setIdSucursal( idsucursal );
								ws.setIdUsuario( idUsuario );
								ws.setCodigo( args[0] );
								ws.execute();
							}
						}
					} else if( operacion.equals( "redimir" ) ) {
						// Redemption goes through the same lookups as a credit; a missing card
						// sends the user to add it once the error dialog is confirmed.
						tipoCodigo = CODE_CANJE;
						if( tarjeta == null ) {// no tiene la membresía
							msgError = "No tiene esta membresía. Lo invitamos a descargarla";
						} else {
							if( reward == null ) {
								scanRew = data.searchRewardById( idrecompensa,
										idmembresia );
							} else {
								scanRew = reward;
							}
							if( scanRew == null ) {
								msgError = "No cuenta con la recompensa en estos momentos.";
							} else {

								float metros = Float.parseFloat( json
										.getString( "metros" ) );
								double lat = Double.parseDouble( json
										.getString( "latitud" ) );
								double lon = Double.parseDouble( json
										.getString( "longitud" ) );
								float distance = BeriaUtils.locationControl
										.distanceTo( lat, lon );
								if( metros <= 0 || distance <= metros ) {
									if( tarjeta.getTipo() == TIPO_SELLOS ) {
										// A stamp reward can be redeemed only when it is full; a
										// cantNecesaria of 0 counts as full. Example: 7 of 10
										// stamps is refused.
										if( scanRew.getCantNecesaria() > 0
												&& scanRew.getCantActual() < scanRew
														.getCantNecesaria() ) {
											msgError = "Aun no puedes canjear esta recompensa. Sigue participando acumulando sellos.";
										} else if( !scanRew
												.hasSucursal( idsucursal ) ) {
											msgError = "La sucursal no es válida";
										} else if( scanRew.isRest_x_dia()
												&& data.hayRestriccion24hrs(
														scanRew.getIdtarjeta(),
														scanRew.getId(), false ) ) {
											msgError = "Solo es posible canjear una vez por día con esta recompensa";
										}
									} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
										// Example: a card with 80 points cannot redeem a 100-point
										// reward.
										if( tarjeta.getPuntos() < scanRew
												.getCantNecesaria() ) {
											msgError = "Aun no puedes canjear esta recompensa. Sigue participando acumulando tus "
													+ tarjeta
															.getNombre_puntos()
													+ ".";
										} else if( !tarjeta
												.hasSucursal( idsucursal ) ) {
											msgError = "La sucursal no es válida.";
										} else if( tarjeta.istRest_x_dia()
												&& data.hayRestriccion24hrs(
														tarjeta.getId(), false ) ) {
											msgError = "Solo es posible canjear una vez por día con esta recompensa.";
										}
									}

									if( msgError.equals( "" ) ) {
										// false marks the transaction as a redemption. It is
										// started before the local data changes below.
										WSSendTransaction ws = new WSSendTransaction(
												MyTabsActivity.this, false );
										ws.setAbonoCant( cant );
										ws.setIdMembresia( idmembresia );
										ws.setIdRecompensa( idrecompensa );
										ws.setIdSucursal( idsucursal );
										ws.setIdUsuario( idUsuario );
										ws.setCodigo( args[0] );
										ws.execute();
										int update = 0;

										// A tipo_caduca of 2 removes the reward locally. Otherwise
										// stamp rewards go back to 0 and point cards lose the
										// reward's cost; for example, 120 points minus 100 leaves
										// 20.
										if( scanRew.getTipo_caduca() == 2 ) {
											update = data.deleteReward(
													scanRew.getId() );
										} else if( tarjeta.getTipo() == TIPO_SELLOS ) {
											update = data.addSello(
													scanRew.getId(), 0 );
											scanRew.setCantActual( 0 );
										} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
											int nuevosPuntos = tarjeta
													.getPuntos()
													- scanRew.getCantNecesaria();
											update = data
													.updateTarjetaPuntos(
															tarjeta.getId(),
															nuevosPuntos );
											tarjeta.setPuntos( nuevosPuntos );
										}

										// History is written only when the local update changed at
										// least one row; otherwise the result is an error message.
										if( update > 0 ) {
											// GUARDAR HISTORIAL
											DateFormat dateFormat = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss",
												new Locale( "es", "MX" ) );
											String fecha = dateFormat
													.format( new Date(
															System.currentTimeMillis() ) );

											data.saveHistorial(
													scanRew.getId(),
													scanRew.getTitulo(),
													tarjeta.getId(), false,
													cant, fecha );
											reward = scanRew;
										} else {
											msgError = "No pudo canjearse la recompensa";
										}
									}
								} else {
									msgError = "Hemos detectado que estas lejos de la sucursal. Te sugerimos activar tu GPS.";
								}
							}
						}
					} else if( operacion.equals( "mmb" ) ) { // ir a la membresía
						tipoCodigo = CODE_DESCMMB;
					} else if( operacion.equals( "sellos" ) ) { // ir a la
																// recompensa
						tipoCodigo = CODE_DESCSELLO;
						// A null result means the user does not have this reward yet, and
						// onPostExecute offers to download it.
						reward = data.searchRewardById( idrecompensa,
								idmembresia );
					} else {
						tipoCodigo = 0;
						msgError = "El código no es válido";
					}
				}
			} catch(JSONException e){
                e.printStackTrace();
                msgError = "El codigo leído no es válido, por favor verifica que sea el correspondiente. ER2 (" + e.getMessage() + ")";
            } catch(IOException e){
                e.printStackTrace();
                msgError = "El codigo leído no es válido, por favor verifica que sea el correspondiente. ER1 ("+e.getMessage()+")";
            } catch(Exception e){
                e.printStackTrace();
				msgError = "El codigo leído no es válido, por favor verifica que sea el correspondiente. ER0 ("+e.getMessage()+")";
			}

			return msgError;
		} // doInBackground

		/**
		 * Runs on the UI thread with the text passed to publishProgress and replaces the dialog's
		 * message.
		 */
		@Override
		protected void onProgressUpdate( String... values ) {
			super.onProgressUpdate( values );
			if( progress != null ) {
				progress.setMessage( values[0] );
			}
		}

		@Override
		protected void onPostExecute( String result ) {
			super.onPostExecute( result );
			if( progress != null ) {
				progress.dismiss();
			}
			if( result.equals( "" ) ) {
				String titleText = "";
				String msgText = "";
				switch( tipoCodigo ) {
					case CODE_ABONO:
						// Card types other than stamps or points leave the title and message
						// empty.
						if( tarjeta.getTipo() == TIPO_SELLOS ) {
							titleText = "Nuevo Sello";
							msgText = "!Felicidades!, tus sellos se abonarán a tu membresía "
									+ tarjeta.getNombre();
						} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
							titleText = "Nuevos puntos";

							msgText = "!Felicidades!, se abonarán "
									+ cant
									+ " "
									+ tarjeta.getNombre_puntos()
									+ " a tu membresía "
									+ tarjeta.getNombre()
									+ "";

						}
						Dialogos.makeOkAlert( con, titleText, msgText, this );
						break;
					case CODE_CANJE:
						if( tarjeta.getTipo() == TIPO_SELLOS ) {
							titleText = "Premio completado";
							msgText = "!Felicidades!, el canje de la membresía "
									+ tarjeta.getNombre()
									+ " se ha realizado";
						} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
							titleText = "Premio completado";
							msgText = "!Felicidades!, el canje de la membresía "
									+ tarjeta.getNombre()
									+ " se ha realizado";
						}
						Dialogos.makeOkAlert( con, titleText, msgText, this );
						break;
					case CODE_DESCMMB:
						if( tarjeta == null ) { // aún no la tiene
							moveToAddTarjeta( idMembresia );
						} else {
							showMembresia( idMembresia );
						}
						break;
					// Yes/no prompts; a "yes" reaches ok(), which downloads the reward or opens
					// the membership.
					case CODE_DESCSELLO:
						if( tarjeta == null ) { // aún no la tiene
							Dialogos.makeYesNoAlert(
									con,
									"No tienes la membresía para descargar esta recompensa. ¿Desea agregarla?",
									this );
						} else {
							if( reward == null ) { // aún no la tiene
								Dialogos.makeYesNoAlert(
										con,
										"¿Desea descargar esta recompensa?",
										this );
							} else { // si la tiene
								if( tarjeta.getTipo() == TIPO_SELLOS ) {
									moveToRewards( tarjeta, reward, false );
								} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
									moveToRewardsPuntos( tarjeta, reward,
											false, 0 );
								}
							}
						}
						break;
				}
			} else {

				// After an error, only credit and redemption codes navigate: to the reward screen
				// when both the card and the reward are known, or to adding the membership when
				// the card is missing. In every other case the dialog simply closes.
				Dialogos.makeOkAlert( con, "!Ooops!", result,
						new DialogOkListener() {

							@Override
							public void ok( DialogInterface dialog, int id ) {
								dialog.dismiss();
								if( tipoCodigo == CODE_ABONO
										|| tipoCodigo == CODE_CANJE ) {
									if( reward != null && tarjeta != null ) {
										if( tarjeta.getTipo() == TIPO_SELLOS ) {
											moveToRewards( tarjeta, reward,
													false );
										} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
											moveToRewardsPuntos( tarjeta,
													reward, false, 0 );
										}
									} else if( tarjeta == null ) {
										moveToAddTarjeta( idMembresia );
									}
								}
							}

							@Override
							public void cancel( DialogInterface dialog, int id ) {
							}
						} );
			}
		}

		/**
		 * Confirmation of a success dialog or a yes/no prompt. Credits animate the reward screen
		 * and redemptions open it without animation. For "sellos" codes, a missing reward is
		 * fetched first and rewardSuccess carries on from there.
		 */
		@Override
		public void ok( DialogInterface dialog, int id ) {
			switch( tipoCodigo ) {
				case CODE_ABONO:
					if( tarjeta.getTipo() == TIPO_SELLOS ) {
						moveToRewards( tarjeta, reward, true );
					} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
						moveToRewardsPuntos( tarjeta, reward, true, cant );
					}
					break;
				case CODE_CANJE:
					if( tarjeta.getTipo() == TIPO_SELLOS ) {
						moveToRewards( tarjeta, reward, false );
					} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
						moveToRewardsPuntos( tarjeta, reward, false, cant );
					}
					break;
				case CODE_DESCSELLO:
					if( reward == null ) { // descarga recompensa
						WSRewardInfo ws = new WSRewardInfo( MyTabsActivity.this );
						ws.setIdmembresia( idMembresia );
						ws.setIdrecompensa( idReward );
						ws.setRewardListener( this );
						ws.execute();
					} else if( tarjeta == null ) { // descarga membresía
						moveToAddTarjeta( idMembresia );
					} else { // ya ambas existen
						if( tarjeta.getTipo() == TIPO_SELLOS ) {
							moveToRewards( tarjeta, reward, false );
						} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
							moveToRewardsPuntos( tarjeta, reward, false, 0 );
						}
					}
					break;
			}

		}

		@Override
		public void cancel( DialogInterface dialog, int id ) {// nothing
		}

		/**
		 * The parameter hides the field reward; the freshly downloaded reward is the one passed
		 * on. With no card, it goes with the add-membership screen.
		 */
		@Override
		public void rewardSuccess( RewardCard reward ) {
			if( tarjeta == null ) { // descarga membresía
				moveToAddTarjeta( idMembresia, reward );
			} else { // mueve a recompensa
				if( tarjeta.getTipo() == TIPO_SELLOS ) {
					moveToRewards( tarjeta, reward, false );
				} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
					moveToRewardsPuntos( tarjeta, reward, false, 0 );
				}
			}
		}

		/**
		 * Shows the server's error text in a plain OK dialog with no follow-up action.
		 */
		@Override
		public void rewardError( String errortext ) {
			Dialogos.makeOkAlert( MyTabsActivity.this, errortext, null );
		}
	} // CodeAbonarTask

	/**
	 * Redeems a reward the user chose before scanning. Only "redimir" codes are accepted, and the
	 * code must match the reward given to the constructor, which therefore must not be null.
	 */
	private class CodeRedimirTask extends
			AsyncTask<String, String, String> {
		ProgressDialog progress;
		Context con;
		TarjetaNueva tarjeta;
		RewardCard reward;
		String idUsuario;

		/**
		 * Reads the user id the same way as CodeAbonarTask.init, falling back to "0".
		 */
		public CodeRedimirTask( Context con, RewardCard reward ) {
			this.con = con;
			this.reward = reward;

			SharedPreferences settings = con.getSharedPreferences(
					con.getString( R.string.pref_name ), Context.MODE_PRIVATE );
			idUsuario = settings.getString(
					con.getString( R.string.pref_user_id ), "0" );
		}

		/**
		 * Joins the server URL stored in preferences with the redemption path taken from
		 * resources.
		 */
		public String getUrl() {
			SharedPreferences prefs = con.getSharedPreferences(
					con.getString( R.string.pref_name ), Context.MODE_PRIVATE );
			String prevUrl = prefs.getString(
					con.getString( R.string.pref_server_url ), "" );
			return new StringBuilder( prevUrl )
					.append( con.getString( R.string.ws_recompensa_redimir ) )
					.toString();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog( con );
			progress.setMessage( "Verificando código..." );
			progress.setTitle( "Espere por favor..." );
			progress.setIndeterminate( true );
			progress.setIcon( R.drawable.ic_launcher );
			progress.show();
		}

		@Override
		protected String doInBackground( String... args ) {
			String msgError = "";

			try {
				String decode = AES.decode( args[0], "AES_KEY_PLACEHOLDER" );

				JSONObject json = new JSONObject( decode );
				String operacion = json.getString( "operacion" );
				publishProgress( "Validando recompensa..." );

				// Every other operation is rejected, so a credit code scanned from a reward's
				// redeem screen does nothing.
				if( operacion.equals( "redimir" ) ) {
					float metros = Float.parseFloat( json.getString( "metros" ) );
					double lat = Double.parseDouble( json.getString( "latitud" ) );
					double lon = Double.parseDouble( json.getString( "longitud" ) );
					String idMembresia = json.getString( "idmembresia" );

					TarjetaData data = new TarjetaData( con );
					tarjeta = data.searchTarjeta( idMembresia );
					if( tarjeta == null ) {// no tiene la membresía
						msgError = "Aun no tienes la membresía de la recompensa, te invitamos a descargarla";
					} else {
						String cant = json.getString( "cantidad" );
						String idrecompensa = json.getString( "idrecompensa" );
						String idsucursal = json.getString( "idsucursal" );
						String tipo = json.getString( "tipo" );

						// Both the reward id and the membership id in the code must match the
						// chosen reward.
						if( !reward.getId().equals( idrecompensa )
								|| !reward.getIdtarjeta().equals( idMembresia ) ) {

							msgError = "El código de canje no es el correcto.";
						} else {
							if( tarjeta.getTipo() == TIPO_SELLOS ) {
								if( !reward.hasSucursal( idsucursal ) ) {
									msgError = "La sucursal no es válida";
								} else if( reward.isRest_x_dia()
										&& data.hayRestriccion24hrs(
												reward.getIdtarjeta(),
												reward.getId(), false ) ) {
									msgError = "Solo es posible canjear una vez por día con esta recompensa";
								}
							} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
								if( !tarjeta.hasSucursal( idsucursal ) ) {
									msgError = "La sucursal no es válida";
								} else if( tarjeta.istRest_x_dia()
										&& data.hayRestriccion24hrs(
												tarjeta.getId(), reward.getId(),
												false ) ) {
									msgError = "Solo es posible canjear una vez por día con esta recompensa";
								}
							}

							double distance = BeriaUtils.locationControl
									.distanceTo( lat, lon );
							// As for stamps and points, a positive limit must be met.
							if( msgError.equals( "" ) && metros > 0 && distance > metros ) {
								msgError = "Hemos detectado que estas lejos de la sucursal. Te sugerimos activar tu GPS.";
							}

							if( msgError.equals( "" ) ) {
								// "cantidad" is parsed only at this point; a value that is not a
								// number ends in the ER0 catch before anything is sent.
								int canjeCant = Integer.parseInt( cant );
								WSSendTransaction ws = new WSSendTransaction(
										MyTabsActivity.this, false );
								ws.setAbonoCant( canjeCant );
								ws.setIdMembresia( idMembresia );
								ws.setIdRecompensa( idrecompensa );
								ws.setIdSucursal( idsucursal );
								ws.setIdUsuario( idUsuario );
								ws.setCodigo( args[0] );
								ws.execute();

								int update = 0;

								// Same local update as the redemption in CodeAbonarTask: delete
								// the reward when tipo_caduca is 2, otherwise reset the stamps or
								// subtract the points.
								if( reward.getTipo_caduca() == 2 ) {
									update = data.deleteReward( reward.getId() );
								} else if( tarjeta.getTipo() == TIPO_SELLOS ) {
									update = data.addSello( reward.getId(), 0 );
									reward.setCantActual( 0 );
								} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
									int nuevosPuntos = tarjeta.getPuntos()
											- reward.getCantNecesaria();
									update = data.updateTarjetaPuntos(
											tarjeta.getId(), nuevosPuntos );
									tarjeta.setPuntos( nuevosPuntos );
								}

								if( update > 0 ) {
									// GUARDAR HISTORIAL
									DateFormat dateFormat = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss",
												new Locale( "es", "MX" ) );

									String fecha = dateFormat
											.format( new Date(
													System.currentTimeMillis() ) );
									data.saveHistorial( reward.getId(),
											reward.getTitulo(),
											tarjeta.getId(), false, canjeCant,
											fecha );
								} else {
									msgError = "No pudo canjearse la recompensa";
								}
							}
						}
					}
				} else {
					msgError = "El código no es válido";
				}

			} catch(JSONException e){
                e.printStackTrace();
                msgError = "El código leído no es válido, por favor verifica que sea el correspondiente. ER2 (" + e.getMessage() + ")";
			} catch(IOException e){
                e.printStackTrace();
                msgError = "El codigo leído no es válido, por favor verifica que sea el correspondiente. ER1 ("+e.getMessage()+")";
            } catch(Exception e){
                e.printStackTrace();
				msgError = "El codigo leído no es válido, por favor verifica que sea el correspondiente. ER0 ("+e.getMessage()+")";
			}

			return msgError;
		} // doInBackground

		@Override
		protected void onProgressUpdate( String... values ) {
			super.onProgressUpdate( values );
			if( progress != null ) {
				progress.setMessage( values[0] );
			}
		}

		@Override
		protected void onPostExecute( String result ) {
			super.onPostExecute( result );
			if( progress != null ) {
				progress.dismiss();
			}
			// Used only for the success dialog, where tarjeta is known not to be null; it rebuilds
			// the reward screens through the tarjetero-then-favoritos fallback.
			DialogOkListener listener = new DialogOkListener() {

				@Override
				public void ok( DialogInterface dialog, int id ) {
					dialog.dismiss();
					// UPDATE MOBILE
					if( tarjeta.getTipo() == TIPO_SELLOS ) {
						recreateRewards( reward );
					} else if( tarjeta.getTipo() == TIPO_PUNTOS ) {
						recreateRewardsPuntos();
					}

				}

				@Override
				public void cancel( DialogInterface dialog, int id ) {
					// NOTHING

				}
			}; // listener

			if( result.equals( "" ) ) {
				Dialogos.makeOkAlert(
						con,
						"Premio completado",
						"!Felicidades!, el canje de la membresía "
								+ tarjeta.getNombre() + " se ha realizado",
						listener );
			} else {
				// Errors get a plain OK dialog with no listener, so the user stays on the current
				// screen.
				Dialogos.makeOkAlert( con, "!Ooops!", result, null );
			}
		}

	} // CodeRedimirTask

	// ********************** FACEBOOK ********************
	public void askFBPermissions( final Session session, int tipo ) {
		// Records which share is pending before the request, so the result that comes back through
		// onActivityResult is sent to the Facebook session.
		TIPO_CURRENT = tipo;
		// request permissions
		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
				this, BeriaUtils.FB_PUBLISH_PERM );
		session.requestNewPublishPermissions( newPermissionsRequest );
	}

	/**
	 * The true flag lets the SDK show its login UI. The status callback can run more than once;
	 * because handleCallback resets TIPO_CURRENT to -1, only the first opened state after a
	 * request publishes.
	 */
	public void openFBSession( int tipo ) {
		TIPO_CURRENT = tipo;
		Session.openActiveSession( this, true, new Session.StatusCallback() {
			@Override
			public void call( Session session, SessionState state,
					Exception exception ) {
				if( state.isOpened() && TIPO_CURRENT > -1 ) {
					handleCallback();
				}
			}
		} );
	}

	/**
	 * Each case clears the pending type before it publishes, so a repeat callback does nothing;
	 * values that match no case, such as -1, also do nothing. Card-related shares try the
	 * tarjetero group and fall back to favoritos or inicio, check-in uses the current tab, and app
	 * and promo shares go straight to their own tabs.
	 */
	public void handleCallback() {
		switch( TIPO_CURRENT ) {
			case TIPO_NUEVA:
				TIPO_CURRENT = -1;
				MainGroupActivity mainAct3 = (MainGroupActivity) getLocalActivityManager()
						.getActivity( idTarjetero );
				if( mainAct3 == null || !mainAct3.publishFace( idTarjetero ) ) {
					MainGroupActivity mainActInicio = (MainGroupActivity) getLocalActivityManager()
							.getActivity( idInicio );
					mainActInicio.publishFace( idInicio );
				}
				break;
			case TIPO_PUNTOS:
				TIPO_CURRENT = -1;
				MainGroupActivity mainAct5 = (MainGroupActivity) getLocalActivityManager()
						.getActivity( idTarjetero );
				if( mainAct5 == null
						|| !mainAct5.publishFacePuntos( idTarjetero ) ) {
					MainGroupActivity mainActFav = (MainGroupActivity) getLocalActivityManager()
							.getActivity( idFavoritos );
					mainActFav.publishFacePuntos( idFavoritos );
				}
				break;
			case TIPO_REC:
				TIPO_CURRENT = -1;
				MainGroupActivity mainAct7 = (MainGroupActivity) getLocalActivityManager()
						.getActivity( idTarjetero );
				if( mainAct7 == null || !mainAct7.publishFaceSellosRec( idTarjetero ) ) {
					MainGroupActivity mainActFav = (MainGroupActivity) getLocalActivityManager()
							.getActivity( idFavoritos );
					mainActFav.publishFaceSellosRec( idFavoritos );
				}
				break;
			case TIPO_SELLOS:
				TIPO_CURRENT = -1;
				MainGroupActivity mainAct6 = (MainGroupActivity) getLocalActivityManager()
						.getActivity( idTarjetero );
				if( mainAct6 == null || !mainAct6.publishFaceSellos( idTarjetero ) ) {
					MainGroupActivity mainActFav = (MainGroupActivity) getLocalActivityManager()
							.getActivity( idFavoritos );
					mainActFav.publishFaceSellos( idFavoritos );
				}
				break;
			case TIPO_CHECKIN:
				TIPO_CURRENT = -1;
				MainGroupActivity mainAct1 = (MainGroupActivity) getLocalActivityManager()
						.getCurrentActivity();
				mainAct1.publishFaceCheckin();
				break;
			case TIPO_APP:
				TIPO_CURRENT = -1;
				MainGroupActivity mainAct = (MainGroupActivity) getLocalActivityManager()
						.getActivity( idInicio );
				mainAct.publishFaceApp();
				break;
			case TIPO_PROMO:
				TIPO_CURRENT = -1;
				MainGroupActivity mainAct8 = (MainGroupActivity) getLocalActivityManager()
						.getActivity( idPromos );
				mainAct8.publishFacePromo();
				break;
		}

	}

}
