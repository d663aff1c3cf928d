/*
 * Shows an establishment's details and its membership offer, loaded by one WSEmpresaInfo request
 * started in onCreate. The banner image loads at the same time, by one of two paths. If a "cache"
 * key was passed, it is read from the memory cache and the activity counts as home. Otherwise an
 * image string is downloaded or Base64-decoded. When the request succeeds, the callback stores the
 * membership id, contact data and point names in fields and reveals the action buttons. The click
 * handlers then read those fields, so they rely on the request having succeeded. The map actions
 * pass branches to MapSucursalActivity or StaticMapActivity using the "length"/"placeN" extra
 * contract.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.cache.CacheData;
import com.renroza.database.TarjetaData;
import com.renroza.dialogs.Dialogos;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.WSEmpresaInfoListener;
import com.renroza.interfaces.WSSucursalesListener;
import com.renroza.objects.Sucursal;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSEmpresaInfo;
import com.renroza.web.WSSucursalesEst;

import java.util.ArrayList;
import java.util.HashMap;

public class PlacesActivity extends Activity implements WSEmpresaInfoListener {
	/**
	 * idEstable comes from the launching intent; idMembresia stays null until success arrives.
	 */
	String idEstable, idMembresia;
	/**
	 * Set to "" in onCreate, then replaced by success; each of telefono, mail and web must be
	 * non-empty for its button to show.
	 */
	String telefono, mail, web, nompuntos, fechamodif;
	ArrayList<Sucursal> sucursales;
	ProgressBar progress;
	double latitud, longitud;
	Bitmap bmp;
	/**
	 * True only when opened with a "cache" key; clickMembs does nothing otherwise.
	 */
	boolean isHome;
	Sucursal sucursal;
	int tipo_mmb;
	HashMap<String, String> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_places);
		progress = (ProgressBar) findViewById(R.id.progressBar1);

		idEstable = getIntent().getStringExtra("estable");
		WSEmpresaInfo ws = new WSEmpresaInfo(getTabContext());
		ws.setIdEmpresa(idEstable);
		ws.setEmpresaListener(this);
		ws.execute();
		telefono = "";
		mail = "";
		web = "";
		if (getIntent().getStringExtra("cache") != null) {
			isHome = true;
			// Reads the banner off the UI thread; a cache miss leaves the placeholder image in
			// place.
			AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
				}

				protected Bitmap doInBackground(String... params) {
					CacheData cache = new CacheData(PlacesActivity.this);
					return cache.getBitmapFromMemCache(params[0]);
				}

				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					findViewById(R.id.progressBar2).setVisibility(View.GONE);
					if (result != null) {
						ImageView image = (ImageView) findViewById(R.id.places_img_banner);
						image.setImageBitmap(result);
					}
				};
			};
			task.execute(getIntent().getStringExtra("cache"));

		} else {
			isHome = false;
			ImageView image = (ImageView) findViewById(R.id.places_img_banner);
			BmpDecoder decoder = new BmpDecoder(image);
			decoder.execute(getIntent().getStringExtra("imagen"));

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared id that onResume set, so it does not outlive this screen.
		BeriaUtils.TEMP_MEMBRESIA_ID = "";
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Publishes this establishment's id globally while the screen is in the foreground; it is
		// set again on every resume.
		BeriaUtils.TEMP_MEMBRESIA_ID = idEstable;
	}

	public Context getTabContext() {
		MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
		return mytabs.getTabHost().getContext();
	}

	public void back(View v) {
		finish();
	}

	public void rate(View v) {
		Intent intent = new Intent(this, ValoracionesActivity.class);
		intent.putExtra("idmembresia", idMembresia);
		((MainGroupActivity) getParent()).startChildActivity(
				"ValoracionesActivity", intent);
	}

	/**
	 * Fetches the branches on demand and opens the map centred on the device's current location. A
	 * failed fetch only shows the server's error text.
	 */
	public void clickSucursales(View v) {
		final WSSucursalesEst ws = new WSSucursalesEst(getTabContext());
		ws.setIdMembresia(idMembresia);
		ws.setSucursalesListener(new WSSucursalesListener() {
			@Override
			public void success(ArrayList<Sucursal> sucursales) {
				Intent intent;
				// Devices without OpenGL ES 2.0 get the static map activity; both receive the same
				// extras.
				if (BeriaUtils.checkGL20Support(PlacesActivity.this)) {
					intent = new Intent(getParent(), MapSucursalActivity.class);
				} else {// No GL2.0
					intent = new Intent(getParent(), StaticMapActivity.class);
				}
				intent.putExtra("latitud", BeriaUtils.locationControl.getLatitud());
				intent.putExtra("longitud", BeriaUtils.locationControl.getLongitud());
				// The receiver reads "length" and then "place0" through "place(length-1)", so both
				// must agree with the list size.
				intent.putExtra("length", sucursales.size());
				for (int i = 0; i < sucursales.size(); i++) {
					intent.putExtra("place" + i, sucursales.get(i));
				}
				((MainGroupActivity) getParent()).startChildActivity("MapActivity",
						intent);
			}

			@Override
			public void error(String errocode, String text) {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
		ws.execute();
	}

	public void clickTel(View v) {
		Dialogos.makeYesNoAlert(getTabContext(),
				"¿Desea llamar al numero " + telefono + "?", new DialogOkListener() {
					@Override
					public void ok(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:" + telefono));
						startActivity(intent);
					}

					@Override
					public void cancel(DialogInterface arg0, int arg1) {

					}

				}, "Llamar", "Cancelar", "Aviso");

	}

	public void clickMail(View v) {
		Uri uri = Uri.parse("mailto:" + mail);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

	public void clickWeb(View v) {
		 Intent intent=new Intent(getTabContext(),WebActivity.class);
		 intent.putExtra("url", web);
		 startActivity(intent);
	}

	public void clickMembs(View v) {
		if (isHome) {
			// Open the card if it is already saved, otherwise offer to add it
			TarjetaData data = new TarjetaData(getApplicationContext());
			ArrayList<TarjetaNueva> tarjetas = data.queryTarjetas();
			MyTabsActivity myTabs = (MyTabsActivity) getParent().getParent();
			// Matches stored cards by membership id. The first match opens the points or rewards
			// view, depending on its type, and skips the add prompt.
			for (final TarjetaNueva tar : tarjetas) {
				if (tar.getId().equals(idMembresia)) {
					if (tar.getTipo() == MyTabsActivity.TIPO_PUNTOS)
						myTabs.moveToRewardsPuntos(tar, null, false, 0);
					else
						myTabs.moveToRewards(tar, null, false);
					return;
				}
			}
			Dialogos.makeYesNoAlert(getTabContext(),
					"¿Desea Agregar esta membresía?", new DialogOkListener() {
						@Override
						public void ok(DialogInterface paramDialogInterface, int arg1) {
							paramDialogInterface.dismiss();

							// The new card takes its title and description from the text already
							// on screen, which success filled in.
							TextView desc = (TextView) findViewById(R.id.places_memb_desc);
							String descripcion = desc.getText().toString();
							TextView title = (TextView) findViewById(R.id.places_memb_titulo);
							String titulo = title.getText().toString();
							// Builds a card that is not yet saved, from the fields that success
							// stored, and passes it to the detail screen for the user to confirm.
							TarjetaNueva mem = new TarjetaNueva(tipo_mmb,
									idMembresia, titulo, descripcion, "", "", "", nompuntos,
									0, "", false, 0, "0", fechamodif);
							Intent intent = new Intent(PlacesActivity.this,
									TarjetaDetalleActivity.class);
							intent.putExtra("tarjeta", mem);
							MainGroupActivity mainGroup = (MainGroupActivity) getParent();
							mainGroup
									.startChildActivity("TarjetaDetalleActivity", intent);
						}

						@Override
						public void cancel(DialogInterface paramDialogInterface,
								int paramInt) {
							paramDialogInterface.dismiss();
						}
					});

		}
	}

	public void pressedCheckin(View v) {

		// Does nothing until sucursales holds a list. Latitude and longitude are passed as they
		// stand; if both are 0, the map centres on "place0" instead.
		if (sucursales != null) {
			Intent intent;
			if (BeriaUtils.checkGL20Support(this)) {
				intent = new Intent(getParent(), MapSucursalActivity.class);
			} else {// No GL2.0
				intent = new Intent(getParent(), StaticMapActivity.class);
			}
			intent.putExtra("latitud", latitud);
			intent.putExtra("longitud", longitud);
			intent.putExtra("length", sucursales.size());
			for (int i = 0; i < sucursales.size(); i++) {
				intent.putExtra("place" + i, sucursales.get(i));
			}
			((MainGroupActivity) getParent())
					.startChildActivity("MapActivity", intent);
		}
	}

	@Override
	public void error(String errorcode, String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		// Hides the loading spinner; the action buttons stay hidden because success never ran.
		progress.setVisibility(View.GONE);
	}

	@Override
	public void success(int tipo_mmb, String nomEmpresa, String descEmpresa,
			String idMembresia, String nomMembresia, String descMembresia,
			String thumbnail, String imagenFull, String telefono, String mail,
			String web, String nompuntos, String fechamodif) {
		// The parameters shadow the fields of the same names, hence the this. prefixes when
		// storing them.
		this.idMembresia = idMembresia;
		this.tipo_mmb = tipo_mmb;
		this.nompuntos = nompuntos;
		TextView txt = (TextView) findViewById(R.id.places_txt_title);
		txt.setText(nomEmpresa);

		TextView txtemp = (TextView) findViewById(R.id.places_memb_titulo);
		txtemp.setText(nomMembresia);

		TextView txtdesc = (TextView) findViewById(R.id.places_est_desc);
		txtdesc.setText(descEmpresa);

		TextView txtmem = (TextView) findViewById(R.id.places_memb_desc);
		txtmem.setText(descMembresia);

		this.telefono = telefono;
		this.mail = mail;
		this.web = web;
		this.fechamodif = fechamodif;

		// The branch and membership buttons appear only after a successful load, so their handlers
		// see a set idMembresia.
		findViewById(R.id.places_btn_sucs).setVisibility(View.VISIBLE);
		findViewById(R.id.places_btn_memb).setVisibility(View.VISIBLE);

		// A null telefono, mail or web would throw here; an empty one keeps its button hidden.
		if (!telefono.equals("")) {
			findViewById(R.id.places_btn_tel).setVisibility(View.VISIBLE);
		}
		if (!mail.equals("")) {
			findViewById(R.id.places_btn_mail).setVisibility(View.VISIBLE);
		}
		if (!web.equals("")) {
			findViewById(R.id.places_btn_web).setVisibility(View.VISIBLE);
		}
		progress.setVisibility(View.GONE);

	}

	/**
	 * Runs the banner load for the non-cache path and puts the result into the given view.
	 */
	private class BmpDecoder extends AsyncTask<String, Void, Bitmap> {
		ImageView img;

		public BmpDecoder(ImageView img) {
			this.img = img;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp;

			// A string starting with "http" is treated as a URL and downloaded; any other string
			// is decoded as Base64 image data.
			if (params[0].startsWith("http")) {
				bmp = BeriaUtils.downloadBmpFromUrl(params[0]);
			} else {
				bmp = BeriaUtils.Base64decode(params[0]);
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			super.onPostExecute(bitmap);

			findViewById(R.id.progressBar2).setVisibility(View.INVISIBLE);

			// A failed download or decode yields null, which leaves the view's current image.
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
			}

		}

	}

}
