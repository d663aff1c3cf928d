/*
 * Shows one loyalty card's point balance and its list of rewards, lets the user redeem a reward
 * they can afford, and can animate newly credited points. Card, optional target reward, animation
 * flag and amount arrive as intent extras in onCreate; loadContent then reads the rewards from
 * local storage, warns about rewards that have expired or expire soon, and fills the list. A
 * background web-service call compares the stored rewards with the server and reloads the content
 * when rewards were added or removed. The activity lives two levels inside a tab activity, whose
 * context is used for dialogs and from which redemption is launched. The card id is published to a
 * shared static field while the screen is active.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.customs.RewPuntosAdapter;
import com.renroza.database.TarjetaData;
import com.renroza.database.UserData;
import com.renroza.dialogs.CalificarDialog;
import com.renroza.dialogs.Dialogos;
import com.renroza.dialogs.DivisionDialog;
import com.renroza.dialogs.PasswordDialog;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSRewardsDeltaListener;
import com.renroza.interfaces.WSRewardsUpdate;
import com.renroza.objects.RewardCard;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSRewardsDelta;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class RewardPuntosActivity extends Activity implements WSRewardsUpdate
{

	/**
	 * Card being shown; replaced with a fresh copy from storage by reloadContent and updated in
	 * memory once the point animation ends.
	 */
	TarjetaNueva tarjeta;
	/**
	 * Reward the screen was opened for, or null; while set, loadContent skips the expiry check,
	 * and redimir clears it.
	 */
	RewardCard reward;
	boolean animar;
	/**
	 * Points being credited; animAbono counts from 0 up to this value and then resets it to 0.
	 */
	int cantidad;
	ListView listaRecs;
	TextView textPuntos;
	CalificarDialog dialogo;
	WSRewardsDelta ws;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reward_puntos);

		tarjeta = (TarjetaNueva) getIntent().getSerializableExtra("tarjeta");
		reward = (RewardCard) getIntent().getSerializableExtra("reward");
		animar = getIntent().getBooleanExtra("animar", false);
		cantidad = getIntent().getIntExtra("cantidad", 0);
		listaRecs = (ListView) findViewById(R.id.list);

		TextView text = (TextView) findViewById(R.id.rewpoints_lbl_titulo);
		text.setText(tarjeta.getNombre());
		textPuntos = (TextView) findViewById(R.id.rewpoints_lbl_puntos);
		StringBuffer finicio = new StringBuffer(tarjeta.getInicio());
		// The start date is eight digits; inserting at 6 before 4 keeps the second index valid,
		// since the first slash sits after position 4.
		finicio.insert(6, "/");
		finicio.insert(4, "/");
		TextView text1 = (TextView) findViewById(R.id.rewpoints_lbl_fechainicio);
		text1.setText(finicio);

		Bitmap bmp = (Bitmap) getIntent().getParcelableExtra("bitmap");
		ImageView img = (ImageView) findViewById(R.id.rewpoints_img);
		if (bmp != null)
			img.setImageBitmap(bmp);
		else
		{
			// With no bitmap passed in, the card image is loaded in the background from a URL or
			// from Base64 data.
			BmpDecoder decoder = new BmpDecoder(img);
			decoder.execute(new String[] { tarjeta.getUrl() });
		}

		if(!animar)
		consultaNuevas();
			// loadContent runs whether or not the server check is started; the server check
			// reloads again if it finds changes.
			loadContent();

		listaRecs.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				RewPuntosAdapter adapter = (RewPuntosAdapter) parent.getAdapter();
				final RewardCard reco = adapter.getItem(position);

				String msg = reco.getDescripcion();
				// A reward is redeemable once the card's points reach its required amount; equal
				// counts.
				if (reco.getCantNecesaria() <= tarjeta.getPuntos())
				{
					msg += "\n- !Ya puedes canjear esta recompensa! -";
					DialogOkListener myListener = new DialogOkListener()
					{

						@Override
						public void ok(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
							// The chosen reward is stored on the tab activity's intent before
							// scanning starts.
							mytabs.getIntent().putExtra("reward", reco);
							SharedPreferences settings = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
							// When the security setting is on, the password must be confirmed
							// before the scanner opens.
							boolean pref_redimir = settings.getBoolean(getString(R.string.pref_seg_check_redimir), false);
							if (pref_redimir)
								pideContrasena();
							else
								redimir();
						}

						@Override
						public void cancel(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}

					};

					Dialogos.makeYesNoAlert(getTabContext(), msg, myListener, "Canjear", "Cerrar", reco.getTitulo());
				}
				else
				{
					// Shows the shortfall, for example 50 required with 30 held reads "Necesitas
					// 20".
					msg += "\n- Necesitas " + (reco.getCantNecesaria() - tarjeta.getPuntos()) + " " + tarjeta.getNombre_puntos() + " para canjear esta recompensa";

					Dialogos.makeOkAlert(getTabContext(), reco.getTitulo(), msg, null);
				}

			}
		});

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Publishes this card's id in shared static state for as long as this screen is active; it
		// is reset to an empty string in onDestroy.
		BeriaUtils.TEMP_MEMBRESIA_ID = tarjeta.getId();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		BeriaUtils.TEMP_MEMBRESIA_ID = "";
	}

	public void back(View v)
	{
		finish();
	}

	public void infoClick(View v)
	{
		// Places screen is started as a child of the enclosing group activity rather than as a
		// separate activity.
		MainGroupActivity mainAct = (MainGroupActivity) getParent();
		Intent intent = new Intent(getTabContext(), PlacesActivity.class);
		intent.putExtra("estable", tarjeta.getId());
		intent.putExtra("imagen", tarjeta.getUrl());
		mainAct.startChildActivity("PlacesActivity", intent);
	}

	public void reloadContent()
	{
		TarjetaData data = new TarjetaData(getTabContext());
		tarjeta = data.searchTarjeta(tarjeta.getId());
		if (reward != null)
			reward = data.searchRewardById(reward.getId(),tarjeta.getId());
		loadContent();
	}

	public void loadContent()
	{
		textPuntos.setText(tarjeta.getPuntos() + " " + tarjeta.getNombre_puntos());

		// Rewards are read from local storage each time, so deletions made here and changes saved
		// by the service show on the next call.
		TarjetaData data = new TarjetaData(getApplicationContext());
		ArrayList<RewardCard> lista = data.queryRewards(tarjeta.getId());

		TextView text = (TextView) findViewById(R.id.rewards_text_none);
		if (lista.size() == 0)
			text.setVisibility(View.VISIBLE);
		else
			text.setVisibility(View.GONE);

		if (reward != null)
		{

			int i = 0;
			for (RewardCard rew : lista)
				if (!rew.getId().equals(reward.getId()))
					i++;
				else
					break;

		}
		else
		{
			// Revisa fechas de caducidad
			String msg = "";
			RewardCard rew;
			for (Iterator<RewardCard> iterator = lista.iterator(); iterator.hasNext();)
			{
				rew = iterator.next();
				String caduca = rew.getFecha_caduca();
				int year = Integer.parseInt(caduca.substring(0, 4));
				int month = Integer.parseInt(caduca.substring(4, 6)) - 1;
				int day = Integer.parseInt(caduca.substring(6, 8));

				Calendar calCaduca = Calendar.getInstance();
				// A reward stays valid until 23:59:59 of its expiry day, in the device's time
				// zone.
				calCaduca.set(year, month, day, 23, 59, 59);
				Calendar calNow = Calendar.getInstance();
				long timeBetween = calCaduca.getTimeInMillis() - calNow.getTimeInMillis();

				if (timeBetween <= 0)
				{
					// Expired rewards are deleted from storage and from the list shown as they are found.
					data.deleteReward(rew.getId());
					iterator.remove();
					msg += "- La recompensa " + rew.getTitulo() + " ha caducado\n";
					continue;
				}

				// Whole days by integer division: 36 hours left gives 1 day, under 24 hours gives
				// 0 and the "caduca hoy" message.
				long daysDif = (timeBetween / 1000 / 60 / 60 / 24);
				if (daysDif <= 7)
				{
					msg += daysDif > 0 ? "- La recompensa " + rew.getTitulo() + " caduca en " + daysDif + " días\n" : "- !La recompensa " + rew.getTitulo() + " caduca hoy!\n";
				}

			}
			if (!msg.equals(""))
				Dialogos.makeOkAlert(getTabContext(), "Aviso", msg, null);

		}

		RewPuntosAdapter adapter = new RewPuntosAdapter(lista, this, tarjeta.getPuntos());
		listaRecs.setAdapter(adapter);
		// While animating, the address check is skipped; the rating dialog follows the animation
		// instead.
		if (animar)
			animAbono(0, adapter);
		else
		{
			// A blank second address field brings up the division dialog.
			if (new UserData(getApplicationContext()).getDomicilio()[1].trim().equals(""))
			{
				new DivisionDialog(getTabContext()).show();
			}
		}
	}

	/**
	 * Counts the shown balance up one point per step, each step posted to the main thread; the
	 * stored balance is only written once current passes cantidad.
	 */
	private void animAbono(final int current, final RewPuntosAdapter adapter)
	{
		// Actualiza hasta terminar de animar
		if (current > cantidad)
		{
			// Actualiza los cambios en la BD
			TarjetaData data = new TarjetaData(this);
			// Balance is persisted once, at the end of the animation, then mirrored in memory so
			// the unlock check below sees the new total.
			data.updateTarjetaPuntos(tarjeta.getId(), tarjeta.getPuntos() + cantidad);
			tarjeta.setPuntos(tarjeta.getPuntos() + cantidad);
			animar = false;
			cantidad = 0;
			// Ve alguna recompensa que haya quedado desbloeada
			String msg = "";
			ArrayList<RewardCard> lista = adapter.getList();
			for (RewardCard recom : lista)
			{
				// Lists every reward now affordable, including ones that were already affordable
				// before the credit.
				if (recom.getCantNecesaria() <= tarjeta.getPuntos())
					msg += "\n- " + recom.getTitulo();
			}
			if (msg.length() > 0)
			{
				msg = "Ya puedes canjear las siguientes recompensas" + msg;

				Dialogos.makeOkAlert(getTabContext(), "!Enhorabuena!", msg, new DialogOkListener()
				{

					@Override
					public void ok(DialogInterface dialog, int id)
					{
						showCalificar(CalificarDialog.TIPO_ABONO_PUNTOS);
					}

					@Override
					public void cancel(DialogInterface dialog, int id)
					{

					}
				});
			}
			else
			{
				// With nothing unlocked the rating dialog is shown after a short delay; otherwise
				// it follows the congratulations dialog.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						showCalificar(CalificarDialog.TIPO_ABONO_PUNTOS);
					}
				}, 100);
			}
		}
		else
		// Si no ha llegado al final, continua actualizando
		{
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Display shows base points plus the step count; with cantidad 20 there are 21
					// steps of 100 ms before the save.
					textPuntos.setText((tarjeta.getPuntos() + current) + " " + tarjeta.getNombre_puntos());
					adapter.setCurrentValue(tarjeta.getPuntos() + current);
					animAbono(current + 1, adapter);
				}
			}, cantidad >= 100 ? 50 : 100);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void consultaNuevas()
	{
		TarjetaData data = new TarjetaData(getApplicationContext());

		ws = new WSRewardsDelta(this);
		ws.setListener_refresh(this);
		ws.setMembresiaId(tarjeta.getId());
		// Stored dates and reward ids are sent so the service can report which rewards were added
		// or deleted.
		ws.setFechas(data.queryRewardsfechas(tarjeta.getId()));
		ws.setRecompensas(data.queryRewardsIds(tarjeta.getId()));

		ws.setRewardsListener(new WSRewardsDeltaListener()
		{

			@Override
			public void success(int total_nuevos,boolean deleted)
			{
				// Content is reloaded only when something changed; the header progress bar is
				// hidden on both success and error.
				if (total_nuevos > 0)
				{
					Toast.makeText(getApplicationContext(), "Hay " + total_nuevos + " nuevas Recompensas!", Toast.LENGTH_SHORT).show();
					loadContent();
				}
				else if(deleted)
				{
					loadContent();
				}
				ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar_header);
				progress.setVisibility(View.GONE);
			}

			@Override
			public void error(String errorcode,String text)
			{
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				findViewById(R.id.progressBar_header).setVisibility(View.GONE);
			}

		});

		ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar_header);
		progress.setVisibility(View.VISIBLE);

		// From Honeycomb on, execute() runs tasks one after another, so the thread pool lets this
		// call run alongside the image download.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			ws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			ws.execute();

	}

	public void pideContrasena()
	{
		String msg = "Escriba su contraseña para canjear sus puntos";
		PasswordDialog passDialog = new PasswordDialog(getTabContext(), msg);
		passDialog.setDialogSuccesListener(new DialogSuccessListener()
		{

			@Override
			public void dialogFinished(boolean flag)
			{
				if (flag)
					redimir();
				else
					Toast.makeText(getApplicationContext(), "La contraseña es incorrecta", Toast.LENGTH_LONG).show();
			}
		});
		passDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling the password dialog switches the outer tab host back to its first
				// tab.
				MyTabsActivity tabsAct = (MyTabsActivity) getParent().getParent();
				tabsAct.getTabHost().setCurrentTab(0);
			}
		});
		passDialog.show();
	}

	public void showCalificar(int tipo)
	{
		// The rating dialog is owned by the tab activity and kept in a field so dialogFinished and
		// publishFace can reach it later.
		dialogo = new CalificarDialog((MyTabsActivity) getParent().getParent(), tarjeta, tipo);
		dialogo.setDialogSuccessListener(new DialogSuccessListener()
		{
			@Override
			public void dialogFinished(boolean flag)
			{
			}
		});
		dialogo.show();
	}

	public Context getTabContext()
	{
		// Dialogs use the tab host's context because this activity is nested inside group and tab
		// activities.
		MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
		return mytabs.getTabHost().getContext();
	}

	public void redimir()
	{
		MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
		Intent intent = new Intent(mytabs.getApplicationContext(), CaptureActivity.class);
		intent.addCategory("com.google.zxing.client.android.SCAN");
		intent.setAction("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		// The scan is started from the tab activity with request code 1, so the scan result goes
		// to that activity, not here.
		mytabs.startActivityForResult(intent, 1);
		// Clearing the reward means later loadContent calls run the expiry check again.
		getIntent().removeExtra("reward");
		reward = null;
	}

	public void dialogFinished()
	{
		if (dialogo != null)
			dialogo.closeDialog();
	}

	public void publishFace()
	{
		// Publishing only happens while the rating dialog is open.
		if (dialogo != null)
			if (dialogo.isShowing())
				dialogo.publicarFacebook();
	}

	private class BmpDecoder extends AsyncTask<String, Void, Bitmap>
	{
		ImageView img;

		public BmpDecoder(ImageView img)
		{
			this.img = img;
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap bmp;
			// Values starting with "http" are downloaded; anything else is decoded as Base64 image
			// data.
			if (params[0].startsWith("http"))
				bmp = BeriaUtils.downloadBmpFromUrl(params[0]);
			else
				bmp = BeriaUtils.Base64decode(params[0]);
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			// A failed load leaves the image view unchanged.
			if (result != null)
				img.setImageBitmap(result);
		}
	}


	@Override
	public void sucess(boolean refreshrewards) {
		if(refreshrewards)
		{
				loadContent();
		}
	}

	@Override
	public void error(String errorcode, String text) {
		
		
	}
	
}
