/*
 * Shows the rewards of one loyalty card in a swipeable gallery with a row of position dots, and
 * lets the user share a reward, see how many stamps are still missing, or redeem a full reward by
 * scanning a QR code. On creation it starts a background web query for rewards not yet stored
 * locally, and it reloads the gallery from the local database when that query reports new or
 * deleted rewards. It runs as a child two levels below a tab host: dialogs are built on the tab
 * host's context, and the reward being redeemed travels through the tab host's intent extras. A
 * reward passed in the "reward" extra with "animar" set is selected and its stamp animated once;
 * after that animation the user is offered redemption or a rating dialog. A timed sequence of help
 * bubbles can also be played over the screen.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.customs.GalleryRewardsAdapter;
import com.renroza.customs.HelpAnimListener;
import com.renroza.database.TarjetaData;
import com.renroza.database.UserData;
import com.renroza.dialogs.CalificarDialog;
import com.renroza.dialogs.Dialogos;
import com.renroza.dialogs.DivisionDialog;
import com.renroza.dialogs.PasswordDialog;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.RewardItemClickListener;
import com.renroza.interfaces.RewardsListener;
import com.renroza.interfaces.WSRewardsDeltaListener;
import com.renroza.interfaces.WSRewardsUpdate;
import com.renroza.objects.RewardCard;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSRewardsDelta;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class RewardsActivity extends Activity implements
		OnItemSelectedListener, RewardsListener, OnItemClickListener,
		WSRewardsUpdate {
	/**
	 * Milliseconds each help bubble stays visible; it is used as the start offset of each bubble's
	 * fade-out and as the step between bubbles.
	 */
	public static final int anim_duration = 3000;
	/**
	 * Only ever cleared, in finishAnimations, together with the stored preference.
	 */
	boolean firsttime;
	LinearLayout root;
	/**
	 * Rating dialog opened after a stamp animation; dialogFinished and publishFace act on it only
	 * when it has been created.
	 */
	CalificarDialog dialogo;
	/**
	 * Card whose rewards are shown, read from the "tarjeta" extra; every lifecycle method calls
	 * getId on it, so the extra must be present.
	 */
	TarjetaNueva tarjeta;
	/**
	 * Reward to animate or redeem. It is set from the "reward" extra or by a gallery click, and
	 * cleared by redimir and clickMiId.
	 */
	RewardCard reward;
	/**
	 * Background query started in consultaNuevas and cancelled in onPause if still running.
	 */
	WSRewardsDelta ws;
	/**
	 * Reward whose share button was pressed. It must be set before the context menu opens;
	 * otherwise onContextItemSelected falls back to the superclass.
	 */
	RewardCard selectedRew;
	View globo1, globo2, globo3, globo4, globo5, globo6, globo7, close;
	View text = null;
	Animation anime3, anime, animeText, animeClose, anime4, anime5, anime6,
			anime7, anime8, fadeIn, moveRight, moveLeft, fadeOut;

	TarjetaData data;
	boolean posLeft;
	/**
	 * Gallery index of the reward to animate, or -1 when there is none or the reward is not in the
	 * list.
	 */
	int animId;
	/**
	 * Taken from the "animar" extra; cleared after the stamp has been animated once.
	 */
	boolean animate;

	/**
	 * Gallery items call this from their share button, so the shared reward is remembered before
	 * the context menu is opened on that view.
	 */
	public RewardItemClickListener shareListener = new RewardItemClickListener() {

		@Override
		public void onItemClick(RewardCard reward, View view) {

			selectedRew = reward;

			openContextMenu(view);

		}
	};
	/**
	 * Index of the dot currently drawn as selected; it starts at 0, matching the white first dot
	 * that loadContent inflates.
	 */
	int prevDot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rewards);

		tarjeta = (TarjetaNueva) getIntent().getSerializableExtra("tarjeta");
		reward = (RewardCard) getIntent().getSerializableExtra("reward");

		// When "animar" is missing the stamp is not animated even if a reward is given.
		animate = getIntent().getBooleanExtra("animar", false);
		animId = -1;

		// The web query is started before the first load, so the gallery first shows the rewards
		// already stored, and loadContent runs again if the query finds changes.
		consultaNuevas();

		loadContent();
		
		// The context menu is attached to the gallery, but shareListener opens it on the item view
		// passed to it.
		registerForContextMenu((Gallery) findViewById(R.id.gallery1));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling only a running task stops its result from reaching this activity after it has
		// been paused.
		if (ws != null && ws.getStatus() == AsyncTask.Status.RUNNING)
			ws.cancel(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// The share menu is shown with a fixed header title; which reward is shared comes from
		// selectedRew.
		menu.setHeaderTitle("Compartir por...");

		inflater.inflate(R.menu.share_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Set when the item is not one of the three share entries or no reward was chosen, so the
		// superclass handles it instead of this method returning true.
		boolean badSelected = false;

		if (selectedRew != null) {

			String twitt = getString(R.string.share_text_rewardtwitt);
			// The share text is built from the reward title and the card name, and is used by the
			// Twitter and email entries.
			String titulo = String.format(twitt, selectedRew.getTitulo(),
					tarjeta.getNombre());

			switch (item.getItemId()) {
			
			case R.id.menu_share_facebook:

				// Facebook sharing keeps selectedRew; the post callback in publicarFacebookRec
				// clears it once the request completes.
				publicarFacebookRec();
				break;

			case R.id.menu_share_twitter:
				Intent intent = BeriaUtils.getTwitterIntent(titulo);

				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// When no app can handle the share intent, the user is offered the Twitter
					// app's store page; declining does nothing.
					Dialogos.makeYesNoAlert(
							getTabContext(),
							"Necesita tener instalada la app de Twitter para esta función. ¿Desea descargarla?",
							new DialogOkListener() {

								@Override
								public void ok(DialogInterface dialog, int id) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.twitter.android"));
									startActivity(intent);

								}

								@Override
								public void cancel(DialogInterface dialog,
										int id) {
								}
							});

				}

				// The reward is cleared whether or not the share intent could be started.
				selectedRew = null;

				break;

			case R.id.menu_share_email:
				// The message/rfc822 type limits the chooser to apps that declare email handling.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Junta tus sellos en LoyalKlip y gana muchas premios");
				i.putExtra(android.content.Intent.EXTRA_TEXT, titulo);
				try {
					startActivity(Intent.createChooser(i, "Enviar correo por..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(getApplication(),
							"No hay un cliente de correo en su disositivo.",
							Toast.LENGTH_SHORT).show();
				}

				selectedRew = null;
				break;

			default:
				badSelected = true;
			}
		} else
			badSelected = true;

		// Returns true when one of the share entries consumed the click.
		return badSelected ? super.onContextItemSelected(item) : true;

	}

	// Se va a la web a buscar si hay recompensas que no estén en la base de
	// datos
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void consultaNuevas() {
		// The query receives the stored dates and ids of this card's rewards, so the server side
		// can report only what differs from the local database.
		TarjetaData data = new TarjetaData(getApplicationContext());
		ws = new WSRewardsDelta(this);
		ws.setListener_refresh(this);
		ws.setMembresiaId(tarjeta.getId());
		ws.setFechas(data.queryRewardsfechas(tarjeta.getId()));
		ws.setRecompensas(data.queryRewardsIds(tarjeta.getId()));
		ws.setRewardsListener(new WSRewardsDeltaListener() {

			@Override
			public void success(int total_nuevos, boolean deleted) {

				// The gallery is reloaded only when rewards were added or removed; in both
				// outcomes the header progress bar is hidden again.
				if (total_nuevos > 0) {
					Toast.makeText(getApplicationContext(),
							"Hay " + total_nuevos + " nuevas Recompensas!",
							Toast.LENGTH_SHORT).show();
					loadContent();
				} else if (deleted) {
					loadContent();
				}

				ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar_header);
				progress.setVisibility(View.GONE);
			}

			@Override
			public void error(String errorcode, String text) {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				findViewById(R.id.progressBar_header).setVisibility(View.GONE);
			}
		});
		// The progress bar is shown before the task starts and hidden by either listener callback.
		ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar_header);
		progress.setVisibility(View.VISIBLE);

		// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
		// executor lets this query run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			ws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			ws.execute();

	}

	public void clickMiId(View v) {
		// The reward is dropped from both the intent and the field, so onStart and onResume do not
		// read it back when this screen is shown again.
		getIntent().removeExtra("reward");
		reward = null;
		// The ID screen is opened as another child of the hosting group activity rather than as a
		// separate activity.
		MainGroupActivity mainAct = (MainGroupActivity) this.getParent();
		Intent intent = new Intent(RewardsActivity.this, IDQRActivity.class);
		mainAct.startChildActivity("IDQRActivity", intent);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// The extras are read again on each start because other methods remove "reward" and
		// "animar" from this intent.
		tarjeta = (TarjetaNueva) getIntent().getSerializableExtra("tarjeta");
		reward = (RewardCard) getIntent().getSerializableExtra("reward");

		animate = getIntent().getBooleanExtra("animar", false);
		animId = -1;

		// Publishes the id of the card on screen in a shared static field; onDestroy clears it.
		BeriaUtils.TEMP_MEMBRESIA_ID = tarjeta.getId();
	}

	@Override
	protected void onResume() {

		super.onResume();
		tarjeta = (TarjetaNueva) getIntent().getSerializableExtra("tarjeta");
		reward = (RewardCard) getIntent().getSerializableExtra("reward");

		animate = getIntent().getBooleanExtra("animar", false);
		animId = -1;

		BeriaUtils.TEMP_MEMBRESIA_ID = tarjeta.getId();

		TextView label = (TextView) findViewById(R.id.rewards_lbl_title);
		// Selecting the title label makes it scroll as a marquee when its text is too long.
		label.setSelected(true);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The static card id is cleared so no other code sees this card as the current one after
		// the screen is gone.
		BeriaUtils.TEMP_MEMBRESIA_ID = "";
		
		// Rewards still flagged as new (getNueva() == 1) are marked as seen in the background once
		// the screen is closed; the card id is passed as the task's parameter.
		new AsyncTask<String, Void, Void>(){

			@Override
			protected Void doInBackground(String... params) {
				TarjetaData data = new TarjetaData(RewardsActivity.this);
				ArrayList<RewardCard> rewards = data.queryRewards(params[0]);
				for (RewardCard card : rewards) {
					if(card.getNueva()==1){
						data.updateRewardNueva(card.getId());
					}
				}
				return null;
			}
			
		}.execute(tarjeta.getId());

		// The tab host's "reward" extra is removed so a later screen does not pick up the reward
		// chosen here.
		MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
		mytabs.getIntent().removeExtra("reward");

	}

	public void back(View v) {
		finish();
	}

	public void setReward(RewardCard rew) {
		this.reward = rew;
	}

	public void loadContent() {
		// Listeners are set again on each reload; loadContent runs from onCreate and from both web
		// callbacks.
		Gallery gallery = (Gallery) findViewById(R.id.gallery1);
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);

		TarjetaData data = new TarjetaData(getApplicationContext());

		// The list comes from the local database only; the web query updates that database before
		// asking for a reload.
		ArrayList<RewardCard> lista = data.queryRewards(tarjeta.getId());
		TextView text = (TextView)findViewById(R.id.rewards_text_none);
		if (lista.size() == 0){
			text.setVisibility(View.VISIBLE);
		}
		else
		{
			text.setVisibility(View.GONE);
		}
		
		// With a target reward, its position in the list becomes animId; the expiry check below is
		// skipped in this case.
		if (reward != null) {
			int i = 0;
			animId = -1;
			for (RewardCard rew : lista) {
				if (rew.getId().equals(reward.getId())) {
					animId = i;
					break;
				}
				i++;
			}

		} else {
			// Aviso de recompensas por caducar
			String msg = "";
			// An explicit iterator is used so expired rewards can be removed from the list while
			// it is being walked.
			for (Iterator<RewardCard> iterator = lista.iterator(); iterator.hasNext();) {
				RewardCard rew = iterator.next();
				String caduca = rew.getFecha_caduca();
				// The expiry string is expected to begin with eight digits in year, month, day
				// order; the month is made zero-based for Calendar.
				int year = Integer.parseInt(caduca.substring(0, 4));
				int month = Integer.parseInt(caduca.substring(4, 6)) - 1;
				int day = Integer.parseInt(caduca.substring(6, 8));

				Calendar calCaduca = Calendar.getInstance();
				// A reward counts as valid until 23:59:59 of its expiry day, in the device's time
				// zone.
				calCaduca.set(year, month, day, 23, 59, 59);
				Calendar calNow = Calendar.getInstance();

				long timeBetween = calCaduca.getTimeInMillis()
						- calNow.getTimeInMillis();
				if (timeBetween <= 0) {
					// The expired reward is deleted from the database and from the lista shown.
					data.deleteReward(rew.getId());
					iterator.remove();
					msg += "- La recompensa " + rew.getTitulo()
							+ " ha caducado\n";
					continue;
				}

				// Whole days are counted by integer division: 36 hours left gives 129600000 /
				// 86400000 = 1 day, while 10 hours left gives 0 and the "today" message.
				long daysDif = timeBetween / 1000 / 60 / 60 / 24;
				// Only rewards expiring within a week are listed in the notice.
				if (daysDif <= 7) {
					msg += daysDif > 0 ? "- La recompensa " + rew.getTitulo()
							+ " caduca en " + daysDif + " días\n"
							: "- !La recompensa " + rew.getTitulo()
									+ " caduca hoy!\n";
				}
			}

			// The address prompt is shown only when no expiry notice is shown, so the two dialogs
			// never appear together from one load.
			if (!msg.equals("")) {
				Dialogos.makeOkAlert(getTabContext(), "Aviso", msg, null);
			} else {
				UserData user = new UserData(getApplicationContext());
				String[] datos = user.getDomicilio();
				// Index 1 of the stored address data is tested; a blank value opens the
				// DivisionDialog.
				if (datos[1].trim().equals("")) {
					DivisionDialog dialog = new DivisionDialog(getTabContext());
					dialog.show();
				}
			}
		}
		// The adapter receives the index to animate only when animation was requested; otherwise
		// it gets -1.
		GalleryRewardsAdapter adapter = new GalleryRewardsAdapter(lista,
				getApplicationContext(), animate ? animId : -1);
		adapter.setRewardsListener(this);
		adapter.setShareClickListener(shareListener);
		gallery.setAdapter(adapter);

		root = (LinearLayout) findViewById(R.id.ly_dots);
		// Old dots are removed first so that repeated reloads do not add extra dots; one dot is
		// inflated per reward, with the first one white.
		root.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < lista.size(); i++) {
			if (i != 0)
				inflater.inflate(R.layout.ly_dot_gray, root);
			else
				inflater.inflate(R.layout.ly_dot_white, root);
		}

		// Selecting the target reward fires onItemSelected, which starts its stamp animation.
		if (animId > -1) {
			gallery.setSelection(animId);
		}
	}

	/**
	 * Dialogs are built on the tab host's context rather than on this nested child activity's
	 * context; this depends on the activity sitting two levels below a MyTabsActivity.
	 */
	public Context getTabContext() {
		MyTabsActivity mytabs = (MyTabsActivity) this.getParent().getParent();

		return mytabs.getTabHost().getContext();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Gallery gallery = (Gallery) parent;
		// Shows the title and description of the reward now in the center of the gallery.
		RewardCard card = (RewardCard) gallery.getItemAtPosition(position);
		TextView title = (TextView) findViewById(R.id.rewards_lbl_title);
		title.setText(card.getTitulo());

		TextView desc = (TextView) findViewById(R.id.rewards_lbl_desc);
		desc.setText(card.getDescripcion());

		// animamos el sello de la recompensa recibida
		if (reward != null && animate) {
			// The stamp is animated only once: the index, the flag and the "animar" extra are all
			// cleared, so onResume does not turn animation back on.
			if (animId == position) {
				GalleryRewardsAdapter adapter = (GalleryRewardsAdapter) gallery
						.getAdapter();
				adapter.animateSello(animId);
				animId = -1;
				animate = false;
				getIntent().removeExtra("animar");
			}
		}

		((ImageView) root.getChildAt(position).findViewById(R.id.dot_img))
				.setImageResource(R.drawable.dot_circle);
		// The previous dot is grayed only when it still exists, because a reload can shorten the
		// list below the old index.
		if (prevDot >= 0 && prevDot != position && prevDot < gallery.getCount())
			((ImageView) root.getChildAt(prevDot).findViewById(R.id.dot_img))
					.setImageResource(R.drawable.dot_gray);
		prevDot = position;

		// Arrows are hidden at the ends of the list; with a single reward both are hidden.
		if (position == 0)
			findViewById(R.id.rewards_arrow_left).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.rewards_arrow_left).setVisibility(View.VISIBLE);

		if (position == gallery.getCount() - 1)
			findViewById(R.id.rewards_arrow_right).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.rewards_arrow_right).setVisibility(View.VISIBLE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Called back by the adapter through RewardsListener; it uses the field reward, so a reward
	 * must be set when this runs.
	 */
	@Override
	public void animationEnded() {
		// A reward is ready to redeem when it needs stamps and has exactly as many as it needs;
		// coupons, with a required count of 0, go straight to the rating dialog.
		if (reward.getCantNecesaria() != 0
				&& reward.getCantActual() == reward.getCantNecesaria()) {
			Dialogos.makeYesNoAlert(getTabContext(),
					"!Felicidades, ya puedes cobrar tu recompensa!",
					new DialogOkListener() {

						@Override
						public void ok(DialogInterface dialog, int id) {
							dialog.dismiss();
							SharedPreferences settings = getSharedPreferences(
									getString(R.string.pref_name), Context.MODE_PRIVATE);
							String pwd = settings.getString(
									getString(R.string.pref_user_password), "");
							boolean pref_redimir = settings.getBoolean(
									getString(R.string.pref_seg_check_redimir),
									false);
							// A password is asked for only when one is stored and the redeem check
							// setting is on; otherwise the scan starts at once.
							if (pwd.equals("") || !pref_redimir) {
								redimir();
							} else {
								pideContrasena();
							}
						}

						@Override
						public void cancel(DialogInterface dialog, int id) {
							// Choosing to redeem later still leads to the rating dialog.
							showCalificarDialog();
						}

					}, "Canjear ahora", "Canjear después", "Canjear");
		} else {
			showCalificarDialog();
		}
	}

	/**
	 * The rating dialog is built on the tab host activity; its finish callback does nothing, and
	 * dialogFinished closes it from outside.
	 */
	private void showCalificarDialog() {
		dialogo = new CalificarDialog((MyTabsActivity) this.getParent()
				.getParent(), reward, CalificarDialog.TIPO_ABONO_SELLOS);
		dialogo.setDialogSuccessListener(new DialogSuccessListener() {

			@Override
			public void dialogFinished(boolean flag) {
			}
		});
		dialogo.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Gallery gallery = (Gallery) parent;
		final RewardCard card = (RewardCard) gallery
				.getItemAtPosition(position);

		MyTabsActivity mytabs = (MyTabsActivity) this.getParent().getParent();
		// The clicked reward is stored on the tab host's intent before any choice, so the stamping
		// tab can find it if the user goes there.
		mytabs.getIntent().putExtra("reward", card);

		// Hay recompensas pero no tiene suficientes
		if (card.getCantActual() < card.getCantNecesaria()) {

			String msg;

			// Messages by progress: with 10 needed, 0 stamps gives the zero message, 5 stamps
			// gives the "one" message because 5 <= 10 / 2, and 7 stamps gives the half message
			// with 3 missing.
			if (card.getCantActual() == 0)
				msg = getResources().getString(R.string.title_reward_alert_zero);
			else if (card.getCantActual() <= card.getCantNecesaria() / 2)
				msg = getResources().getString(R.string.title_reward_alert_one);
			else {

				String strFomrat = getResources().getString(
						R.string.title_reward_alert_half);
				// The missing count is shown as at least 1.
				int dif = card.getCantNecesaria() - card.getCantActual();
				msg = String.format(strFomrat, dif > 0 ? dif : 1);
			}

			DialogOkListener myListener = new DialogOkListener() {

				@Override
				public void ok(DialogInterface dialog, int id) {
					dialog.dismiss();
					MyTabsActivity mytabs = (MyTabsActivity) RewardsActivity.this
							.getParent().getParent();
					// Going to the stamping tab keeps the reward in the tab host's intent; closing
					// the dialog removes it.
					mytabs.getTabHost().setCurrentTabByTag(MyTabsActivity.idAbonar);
				}

				@Override
				public void cancel(DialogInterface dialog, int id) {
					MyTabsActivity mytabs = (MyTabsActivity) RewardsActivity.this
							.getParent().getParent();
					mytabs.getIntent().removeExtra("reward");
					dialog.dismiss();
				}
			};
			Dialogos.makeYesNoAlert(getTabContext(), msg, myListener,
					"Ir a abonar", "Cerrar", card.getTitulo());
		} else {
			// Here the reward has all its stamps or needs none (a coupon with a required count of
			// 0), so it becomes the one to redeem.
			reward = card;

			// Ya tienes todas las suficientes
			SharedPreferences settings = getSharedPreferences(
					getString(R.string.pref_name), Context.MODE_PRIVATE);
			String pwd = settings.getString(
					getString(R.string.pref_user_password), "");
			boolean pref_redimir = settings.getBoolean(
					getString(R.string.pref_seg_check_redimir), false);

			if (pwd.equals("") || !pref_redimir) {

				// A required count of 0 is treated as a coupon and worded differently.
				String s = reward.getCantNecesaria() > 0 ? "¿Estas seguro de canjear tus sellos?"
						: "¿Desea canjear este cupón?";

				DialogOkListener myListener = new DialogOkListener() {

					@Override
					public void ok(DialogInterface dialog, int id) {
						dialog.dismiss();
						redimir();
					}

					@Override
					public void cancel(DialogInterface dialog, int id) {

						MyTabsActivity mytabs = (MyTabsActivity) RewardsActivity.this
								.getParent().getParent();
						mytabs.getIntent().removeExtra("reward");
						dialog.dismiss();

					}
				};

				Dialogos.makeYesNoAlert(getTabContext(), s, myListener,
						"Aceptar", "Cancelar", card.getTitulo());

			} else {
				pideContrasena();
			}
		}
	}

	/**
	 * Closes the rating dialog when one exists; it is meant to be called from outside this
	 * activity.
	 */
	public void dialogFinished() {
		if (dialogo != null)
			dialogo.closeDialog();
	}

	/**
	 * Asks for the stored password before redeeming the field reward; a correct entry starts the
	 * scan, and a wrong one only shows a message.
	 */
	public void pideContrasena() {

		String s = reward.getCantNecesaria() > 0 ? "Escriba su contraseña para canjear sus sellos"
				: "Escriba su contraseña para canjear este cupón";
		PasswordDialog passDialog = new PasswordDialog(getTabContext(), s);
		passDialog.setDialogSuccesListener(new DialogSuccessListener() {

			@Override
			public void dialogFinished(boolean flag) {
				if (flag)
					redimir();
				else
					Toast.makeText(getApplicationContext(),
							"La contraseña es incorrecta", Toast.LENGTH_LONG)
							.show();

			}
		});
		passDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the password dialog returns the tab host to its first tab.
				MyTabsActivity tabsAct = (MyTabsActivity) getParent()
						.getParent();
				tabsAct.getTabHost().setCurrentTab(0);
			}
		});
		passDialog.show();
	}

	public void redimir() {
		MyTabsActivity mytabs = (MyTabsActivity) this.getParent().getParent();
		Intent intent = new Intent(mytabs.getApplicationContext(),
				CaptureActivity.class);
		intent.addCategory("com.google.zxing.client.android.SCAN");
		intent.setAction("com.google.zxing.client.android.SCAN");
		// The scanner is limited to QR codes.
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

		// The scan is started from the tab host with request code 1, so the result is delivered to
		// MyTabsActivity, not to this activity, which reads the reward from its own intent. The
		// reward is cleared here right after launching.
		mytabs.getIntent().putExtra("reward", reward);
		mytabs.startActivityForResult(intent, 1);
		getIntent().removeExtra("reward");
		reward = null;
	}

	/**
	 * Plays the help tour: seven bubbles fade in one after another over the screen, along with a
	 * hand animation, while the ID button and tab navigation are disabled until finishAnimations
	 * runs.
	 */
	public void showHelp() {
		// obtenemos referencia al boton para habilitarlo/deshabilitarlo
		Button boton = (Button) findViewById(R.id.rewards_btn_miid);
		boton.setEnabled(false);

		// inflamos el layout con el texto
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View txtLayout = inflater.inflate(R.layout.ly_help_rewards, null);

		// obtenemos referencia al principal, para adjuntar el texto
		ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rewards_ly_help);
		rootLayout.addView(txtLayout);

		// referencias a los globos
		globo1 = rootLayout.findViewById(R.id.help_frame_globo1);
		globo2 = rootLayout.findViewById(R.id.help_frame_globo2);
		globo3 = rootLayout.findViewById(R.id.help_frame_globo3);
		globo4 = rootLayout.findViewById(R.id.help_frame_globo4);
		globo5 = rootLayout.findViewById(R.id.help_frame_globo5);
		globo6 = rootLayout.findViewById(R.id.help_frame_globo6);
		globo7 = rootLayout.findViewById(R.id.help_frame_globo7);
		close = findViewById(R.id.help_ly_close);
		// listener para el boton de cerrar
		View btnClose = findViewById(R.id.help_btn_close);
		btnClose.setOnClickListener(new OnClickListener() {

			// The close button cancels the tour early, clearing running animations before the help
			// views are removed.
			@Override
			public void onClick(View v) {
				// eliminamos las animaciones antes de borrar el layout
				View animado = findViewById(R.id.rewards_lbl_title);
				animado.clearAnimation();
				close.clearAnimation();

				// terminamos con las animaciones
				finishAnimations();

				// recuperamos referencia al root layout
				// y le borramos los hijos
				ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rewards_ly_help);
				rootLayout.removeAllViews();
			}
		});

		// recuperamos una referencia al titulo, que tambien se va a animar
		// (en la segunda animacion)
		long offset1 = 2000;
		View animado = findViewById(R.id.rewards_lbl_title);

		// deshabilitamos la navegacion del tabhost
		// hasta que terminen las animaciones del help
		MyTabsActivity mytabs = (MyTabsActivity) this.getParent().getParent();
		// The tabs stay disabled until finishAnimations, which runs from the close button or after
		// the seventh bubble.
		mytabs.enableTabs(false);

		// animaciones del primer globo
		anime = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
		// Bubble n starts at offset1 + (n - 1) * (anim_duration + fade duration); with a 500 ms
		// fade, the third bubble starts at 2000 + 2 * 3500 = 9000 ms.
		anime.setStartOffset(offset1);
		Animation animeFadeOut = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadeout);
		// The fade-out is handed to HelpAnimListener with an offset of anim_duration, so each
		// bubble is held for that time.
		animeFadeOut.setStartOffset(anim_duration);
		anime.setAnimationListener(new HelpAnimListener(globo1, animeFadeOut));
		globo1.setAnimation(anime);

		// animacion del texto - coloca Fade
		animeText = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadeout);
		animeText.setStartOffset(offset1);

		// y segunda animacion - deshace fade
		animeFadeOut = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadein);
		// sumamos el tiempo de duracion por el numero de animaciones aplicadas
		animeFadeOut.setStartOffset(anim_duration * 7 + anime.getDuration() * 6);
		// The restore offset of 7 * anim_duration + 6 fade durations spans the whole bubble
		// sequence; the close button uses the same offset.
		animeText.setAnimationListener(new HelpAnimListener(animado,
				animeFadeOut));
		animado.setAnimation(animeText);

		// animacion del close
		animeClose = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadein);
		animeClose.setStartOffset(offset1);

		// y segunda animacion
		animeFadeOut = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadeout);
		// sumamos el tiempo de duracion por el numero de animaciones aplicadas
		animeFadeOut.setStartOffset(anim_duration * 7 + anime.getDuration() * 6);
		animeClose
				.setAnimationListener(new HelpAnimListener(close, animeFadeOut));
		close.setAnimation(animeClose);

		// animacion del segundo globo
		anime3 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
		// Each later bubble is shifted by one more step of anim_duration plus the fade duration.
		anime3.setStartOffset(offset1 + anim_duration + anime.getDuration());
		animeFadeOut = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadeout);
		animeFadeOut.setStartOffset(anim_duration);
		anime3.setAnimationListener(new HelpAnimListener(globo2, animeFadeOut));
		globo2.setAnimation(anime3);

		// animacion del tercer globo
		anime4 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
		anime4.setStartOffset(offset1 + 2 * (anim_duration + anime.getDuration()));
		animeFadeOut = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadeout);
		animeFadeOut.setStartOffset(anim_duration);
		anime4.setAnimationListener(new HelpAnimListener(globo3, animeFadeOut));
		globo3.setAnimation(anime4);

		// animacion del cuarto globo
		anime5 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
		anime5.setStartOffset(offset1 + 3 * (anim_duration + anime.getDuration()));
		animeFadeOut = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadeout);
		animeFadeOut.setStartOffset(anim_duration);
		anime5.setAnimationListener(new HelpAnimListener(globo4, animeFadeOut));
		globo4.setAnimation(anime5);

		// animacion del quinto globo
		anime6 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
		anime6.setStartOffset(offset1 + 4 * (anim_duration + anime.getDuration()));
		animeFadeOut = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadeout);
		animeFadeOut.setStartOffset(anim_duration);
		anime6.setAnimationListener(new HelpAnimListener(globo5, animeFadeOut));
		globo5.setAnimation(anime6);

		// animacion del sexto globo
		anime7 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
		anime7.setStartOffset(offset1 + 5 * (anim_duration + anime.getDuration()));
		animeFadeOut = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadeout);
		animeFadeOut.setStartOffset(anim_duration);
		anime7.setAnimationListener(new HelpAnimListener(globo6, animeFadeOut));
		globo6.setAnimation(anime7);

		// The hand appears together with the sixth bubble and runs fade-in, move right, move left,
		// fade-out, each step started from the previous one's end, then is hidden.
		final View hand = rootLayout.findViewById(R.id.rewards_img_mano);
		fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fadein);
		fadeIn.setStartOffset(offset1 + 5 * (anim_duration + anime.getDuration()));
		moveRight = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.moveright);
		moveLeft = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.moveleft);
		fadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fadeout);

		fadeIn.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hand.startAnimation(moveRight);
			}
		});
		moveRight.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hand.startAnimation(moveLeft);
			}
		});
		fadeOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hand.setVisibility(View.INVISIBLE);
			}
		});
		moveLeft.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hand.startAnimation(fadeOut);
			}
		});
		// The hand is made visible before its animation is attached, so the fade-in is what the
		// user sees.
		hand.setVisibility(View.VISIBLE);
		hand.setAnimation(fadeIn);

		// animacion del septimo globo
		anime8 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
		anime8.setStartOffset(offset1 + 6 * (anim_duration + anime.getDuration()));
		animeFadeOut = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.fadeout);
		animeFadeOut.setStartOffset(anim_duration);
		// The seventh bubble ends the tour: when it ends, the bubble is hidden and
		// finishAnimations restores the screen.
		AnimationListener animListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				globo7.setVisibility(View.INVISIBLE);
				finishAnimations();
			}
		};
		anime8.setAnimationListener(new HelpAnimListener(globo7, animeFadeOut,
				animListener));
		globo7.setAnimation(anime8);

		// iniciamos las animaciones
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// All animations start together; their start offsets set the order in which they
				// appear.
				anime.start();
				anime3.start();
				anime4.start();
				anime5.start();
				anime6.start();
				anime7.start();
				anime8.start();
				fadeIn.start();
				animeClose.start();
				animeText.start();
			}
		});
	}

	/**
	 * Restores the screen after the help tour and records that it has been seen; it dereferences
	 * the animation fields, so it must run after showHelp and only once per tour.
	 */
	public void finishAnimations() {
		// mostramos de nuevo el titulo
		View animado = findViewById(R.id.rewards_lbl_title);
		animado.setVisibility(View.VISIBLE);
		close.setVisibility(View.INVISIBLE);

		// eliminamos las referencias a las vistas
		text = null;
		globo1 = null;
		globo2 = null;
		globo3 = null;
		globo4 = null;
		globo5 = null;
		globo6 = null;
		globo7 = null;
		// removemos el listener y las animaciones antes de cerrar la vista
		anime3.setAnimationListener(null);
		anime.setAnimationListener(null);
		anime4.setAnimationListener(null);
		anime5.setAnimationListener(null);
		anime6.setAnimationListener(null);
		anime7.setAnimationListener(null);
		anime8.setAnimationListener(null);
		fadeIn.setAnimationListener(null);

		anime3 = null;
		anime = null;
		anime4 = null;
		anime5 = null;
		anime6 = null;
		anime7 = null;
		anime8 = null;
		animeClose = null;
		animeText = null;
		fadeIn = null;
		// rehabilitado de nuevo el RewardsID
		Button boton = (Button) findViewById(R.id.rewards_btn_miid);
		boton.setEnabled(true);

		// habilitamos el tabhost de vuelta
		MyTabsActivity mytabs = (MyTabsActivity) this.getParent().getParent();
		mytabs.enableTabs(true);

		// guardamos en memoria el haber visto el helping
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.pref_name), Context.MODE_PRIVATE);
		// commit writes the preference synchronously, before the method returns.
		Editor edit = settings.edit();
		edit.putBoolean(getString(R.string.pref_user_firstrew), false);
		edit.commit();
		firsttime = false;
	}

	/**
	 * Sharing from the rating dialog happens only while that dialog is showing.
	 */
	public void publishFace() {
		if (dialogo != null) {
			if (dialogo.isShowing())
				dialogo.publicarFacebook();
		}
	}

	
	/**
	 * Posts the selected reward to the user's Facebook feed when a session is open with the
	 * publish permissions; otherwise it asks the tab host to open a session or request
	 * permissions.
	 */
	public void publicarFacebookRec() {

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {

			if (session != null && session.isOpened()) {

				List<String> permissions = session.getPermissions();
				// Without the publish permissions in FB_PUBLISH_PERM, the tab host asks for them
				// with TIPO_REC. openFBSession uses the same code when no session is open.
				// selectedRew is kept in both cases.
				if (!BeriaUtils.isSubsetOf(BeriaUtils.FB_PUBLISH_PERM,
						permissions)) {

					MyTabsActivity act = ((MyTabsActivity) getParent()
							.getParent());
					act.askFBPermissions(session, MyTabsActivity.TIPO_REC);
				} else {

					// The post title combines the reward title and the card name; selectedRew must
					// still be set here.
					String fb_text = getString(R.string.share_text_reward);

					String titulo = String.format(fb_text,
							selectedRew.getTitulo(), tarjeta.getNombre());

					String descripcion = getString(R.string.share_text_description);

					Bundle postParams = new Bundle();
					postParams.putString("name", titulo);
					postParams.putString("caption", "LoyalKlip para Android");
					postParams.putString("description", descripcion);
					postParams.putString("link", "http://www.stamp-rewards.example/");
					postParams
							.putString("picture",
									"http://www.stamp-rewards.example/images/ico_principal.png");

					// The callback runs when the post request completes; it clears the chosen
					// reward and shows the error message or a success notice.
					Request.Callback callback = new Request.Callback() {
						public void onCompleted(Response response) {

							selectedRew = null;

							FacebookRequestError error = response.getError();
							if (error != null) {
								Toast.makeText(
										((MyTabsActivity) getParent()
												.getParent())
												.getApplicationContext(),
										error.getErrorMessage(),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										((MyTabsActivity) getParent()
												.getParent())
												.getApplicationContext(),
										"Publicación Compartida",
										Toast.LENGTH_LONG).show();
							}
						}
					};
					// The post goes to the me/feed graph path and runs on its own async task, off
					// the main thread.
					Request request = new Request(session, "me/feed",
							postParams, HttpMethod.POST, callback);
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}

			}

		} else {
			MyTabsActivity act = ((MyTabsActivity) getParent().getParent());
			act.openFBSession(MyTabsActivity.TIPO_REC);
		}
	}

	/**
	 * Called by the web query through WSRewardsUpdate; the gallery is reloaded only when asked to
	 * refresh.
	 */
	@Override
	public void sucess(boolean refrescar) {

		if (refrescar)
			loadContent();

	}

	@Override
	public void error(String errorcode, String text) {

	}
}
