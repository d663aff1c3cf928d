/*
 * Shows the user's cards, or only favorites when the "favorito" extra is true, in a Gallery with
 * one dot per card and a looping hand hint, and lets the user open, search for, delete or
 * unfavorite a card. Each onResume rebuilds the screen from TarjetaData through loadContent, then
 * sends every card's id and modification date to WSDeltamembresiasupdate, whose sucess callback
 * reloads again when it reports a refresh. Selection changes move the highlighted dot through
 * prevDot and restart the hint. The activity runs inside a MainGroupActivity whose parent is a
 * MyTabsActivity: child screens start through the group, and dialogs use the tab host's context.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.customs.GalleryAdapter;
import com.renroza.database.TarjetaData;
import com.renroza.dialogs.Dialogos;
import com.renroza.dialogs.PasswordDialog;
import com.renroza.interfaces.DialogOkListener;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSDeltaMembresiasUpdate;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.objects.TarjetaNueva;
import com.renroza.web.WSCardDelete;
import com.renroza.web.WSDeltamembresiasupdate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TarjeteroActivity extends Activity implements AdapterView.OnItemSelectedListener, WSDeltaMembresiasUpdate
{
	/**
	 * Cards behind the gallery, the search suggestions and the dot row. When the query returns
	 * nothing, loadContent adds one placeholder card with id "0", so the list is never empty after
	 * a load.
	 */
	ArrayList<TarjetaNueva> lista;
	Animation fadeIn, fadeOut, moveRight, moveLeft;
	Gallery gallery;
	/**
	 * Index of the dot currently drawn as highlighted, or -1 when none is. Gallery position i
	 * always maps to dot child i.
	 */
	int prevDot;
	boolean posLeft;
	PasswordDialog passDialog;
	TarjetaData data;
	LinearLayout root;
	/**
	 * True from initAnimations until cancelAnimations. runAnimation checks it so a delayed post
	 * that fires after a cancel does nothing. cancelAnimations checks it so it never touches
	 * animation fields that were never loaded or were nulled in onStop.
	 */
	boolean animate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tarjetero);
		posLeft = true;
		prevDot = 0;
		animate = false;
		gallery = (Gallery) findViewById(R.id.gallery1);
		final AutoCompleteTextView autoText = (AutoCompleteTextView) findViewById(R.id.tarjetero_txt_search);
		autoText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the search field clears the previous query, so the dropdown filters
				// again from an empty text.
				EditText et = (EditText) findViewById(R.id.tarjetero_txt_search);
				et.setText("");
			}
		});
		// The first layout pass while this screen is shown moves focus off the search field onto
		// tarjetero_null, which keeps the field from taking focus by itself. The listener then
		// removes itself, so a field the user taps keeps its focus.
		autoText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				AutoCompleteTextView autoText = (AutoCompleteTextView) findViewById(R.id.tarjetero_txt_search);
				if (!autoText.isShown())
					return;
				autoText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				autoText.clearFocus();
				findViewById(R.id.tarjetero_null).requestFocus();
			}
		});
		// In favorites mode there is nothing to add, so the add button is hidden and the title
		// changes.
		boolean isFav = getIntent().getBooleanExtra("favorito", false);
		if (isFav)
		{
			findViewById(R.id.tarjetero_btn_add).setVisibility(View.INVISIBLE);
			TextView tv = (TextView) findViewById(R.id.tarjetero_title);
			tv.setText("Mis Favoritos");
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Must run before the loop below, which reads the lista that loadContent fills.
		loadContent();

		// Builds a JSON array of {"fechamodif", "id"} objects, one per entry in lista. When there
		// are no cards, the placeholder card is sent too.
		JSONArray list=new JSONArray();
		for(int i=0;i<lista.size();i++ ){
			JSONObject obj=new JSONObject();
			try
			{
				obj.put("fechamodif", lista.get(i).getFechamodificacion());
				obj.put("id", lista.get(i).getId());
			}
			catch (JSONException e)
			{
				// If a put fails, the object is still appended, holding whatever keys were set
				// before the failure.
				e.printStackTrace();
			}
			list.put(obj);
		}
		WSDeltamembresiasupdate mmbupdate= new WSDeltamembresiasupdate(list.toString(),getApplicationContext());	
		// The answer arrives through sucess and error at the end of this class.
		mmbupdate.setListener(TarjeteroActivity.this);
		mmbupdate.execute();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Releases the gallery's bitmaps while the screen is hidden. The next onResume builds a
		// fresh adapter through loadContent.
		GalleryAdapter adapter = (GalleryAdapter) gallery.getAdapter();
		adapter.recycleBitmaps();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Must run before the fields are nulled, because cancelAnimations dereferences all four
		// animations whenever animate is true.
		cancelAnimations();
		fadeIn = null;
		moveRight = null;
		moveLeft = null;
		fadeOut = null;
	}

	public void loadContent()
	{
		// On the first call from onResume the gallery has no adapter yet. Later calls recycle the
		// bitmaps of the adapter that is about to be replaced.
		if(gallery.getAdapter()!=null)
		{
			GalleryAdapter adapter = (GalleryAdapter) gallery.getAdapter();
			adapter.recycleBitmaps();
		}
		
		data = new TarjetaData(getApplicationContext());
		boolean isFav = getIntent().getBooleanExtra("favorito", false);
		lista = isFav ? data.queryTarjetasFavoritas() : data
				.queryTarjetas();
		gallery = (Gallery) findViewById(R.id.gallery1);
		gallery.setOnItemSelectedListener(this);
		ImageButton boton = (ImageButton) findViewById(R.id.tarjetero_btn_delete);
		if (lista.size() != 0)
		{
			boton.setEnabled(true);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					Bitmap newBmp = null;
					TarjetaNueva tarjeta = (TarjetaNueva) gallery
							.getItemAtPosition(position);
					Intent intent = null;
					String childId = "";
					// The card type picks the child screen. Type 0 opens the custom-card detail
					// and type 2 opens the points reward screen, and both also receive the card
					// image. Type 1 opens the rewards screen without an image.
					switch (tarjeta.getTipo())
					{
						case 0:
							childId = "TarjetaCustomDetalleActivity";
							intent = new Intent(TarjeteroActivity.this,
									TarjetaCustomDetalleActivity.class);
							Bitmap oldBmp = tarjeta.getImagen();
							if(oldBmp!=null){
								// The child gets a copy rather than the card's own Bitmap object.
								// A card without an image sends a null "bitmap" extra.
								newBmp = oldBmp.copy(oldBmp.getConfig(),
									oldBmp.isMutable());
							}
							intent.putExtra("bitmap", newBmp);
							break;
						case 1:
							childId = "RewardsActivity";
							intent = new Intent(TarjeteroActivity.this,
									RewardsActivity.class);
							break;
						case 2:
							intent = new Intent(TarjeteroActivity.this,
									RewardPuntosActivity.class);
							childId = "RewardPuntosActivity";
							oldBmp = tarjeta.getImagen();
							if(oldBmp!=null){
							newBmp = oldBmp.copy(oldBmp.getConfig(),
									oldBmp.isMutable());
							}
							intent.putExtra("bitmap", newBmp);
							break;
					}
					intent.putExtra("tarjeta", tarjeta);

					MainGroupActivity mainGroup = (MainGroupActivity) getParent();
					// The child screen opens inside the group, keyed by childId, instead of
					// through startActivity on this activity.
					mainGroup.startChildActivity(childId, intent);
					cancelAnimations();
					// Stores the clicked position in this activity's own intent. When the user
					// comes back, loadContent reselects that card and then removes the extra.
					// Example: open card 3, press back, and onResume selects 3 again.
					getIntent().putExtra("clickPositon", position);
				}
			});

			// ArrayAdapter shows and filters each suggestion using TarjetaNueva.toString().
			ArrayAdapter<TarjetaNueva> adapter = new ArrayAdapter<TarjetaNueva>(
					this, android.R.layout.simple_dropdown_item_1line, lista);

			final AutoCompleteTextView searchText = (AutoCompleteTextView) findViewById(R.id.tarjetero_txt_search);
			searchText.setAdapter(adapter);
			searchText.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id)
				{
					// The position here is in the filtered suggestion list, not in lista, so the
					// card is found again by matching ids.
					TarjetaNueva tar = (TarjetaNueva) parent.getItemAtPosition(position);
					for (int i = 0; i < lista.size(); i++)
					{
						if (lista.get(i).getId().equals(tar.getId()))
						{
							gallery.setSelection(i);
							// After jumping to the card, the soft keyboard is hidden and focus
							// moves to tarjetero_null, as in the first layout pass.
							final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							AutoCompleteTextView searchText = (AutoCompleteTextView) findViewById(R.id.tarjetero_txt_search);
							imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
							searchText.clearFocus();
							findViewById(R.id.tarjetero_null).requestFocus();
							break;
						}
					}
				}
			});

		}
		else
		{
			// There is no real card to delete, so the delete button is turned off.
			boton.setEnabled(false);
			// Tarjeta vacia de relleno cuando no hay tarjetas
			lista.add(new TarjetaNueva(1, "0", "", "", "", "", "", "", 0,
					"", getIntent().getBooleanExtra("favorito", false), 0,
					"0", ""));
			// Clicking the placeholder opens nothing and only stops the hint.
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id)
				{
					cancelAnimations();
				}
			});
		}
		GalleryAdapter adapter = new GalleryAdapter(lista, this, getIntent()
				.getBooleanExtra("favorito", false));
		gallery.setAdapter(adapter);
		// All dots are inflated gray below, so there is no earlier highlight left to clear.
		prevDot = -1;
		// Restores the position saved by the gallery click. The extra is removed at once, so later
		// reloads, such as after a delete, do not jump back to it.
		int p = getIntent().getIntExtra("clickPositon", -1);
		if (p != -1)
		{
			gallery.setSelection(p);
			getIntent().removeExtra("clickPositon");
		}
		root = (LinearLayout) findViewById(R.id.ly_dots);
		// Removing old dots first keeps exactly one dot per entry, the placeholder included.
		// onItemSelected relies on that when it indexes root by gallery position.
		root.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < lista.size(); i++)
		{
			inflater.inflate(R.layout.ly_dot_gray, root);
		}
		// The swipe hint only makes sense with at least two entries to swipe between.
		if (lista.size() > 1)
			initAnimations();
		else
			cancelAnimations();
	}

	public void deleteTarjeta(View v)
	{
		// Goes up two levels, through the group to the tabs activity, because the dialogs are
		// built on the tab host's context.
		MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();

		boolean isFav = getIntent().getBooleanExtra("favorito", false);
		if (!isFav)
		{
			Dialogos.makeYesNoAlert(mytabs.getTabHost().getContext(),
					"¿Estas seguro que deseas eliminar esta tarjeta?, tambien se eliminarán tus sellos y/o puntos permanentemente",
					new DialogOkListener()
					{
						@Override
						public void ok(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							SharedPreferences settings = getSharedPreferences(
									getString(R.string.pref_name),
									Context.MODE_PRIVATE);
							String pwd = settings.getString(
									getString(R.string.pref_user_password), "");
							boolean pref_eliminar = settings.getBoolean(
									getString(R.string.pref_seg_check_eliminar),
									false);
							// A password is asked for only when a password is saved and the
							// delete-protection preference is on. Otherwise the card is deleted as
							// soon as the user confirms.
							if (pwd.equals("") || !pref_eliminar)
								startDeleteTask();
							else
								showPasswordDialog();
						}

						@Override
						public void cancel(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
		}
		else
		{
			Dialogos.makeYesNoAlert(mytabs.getTabHost().getContext(),
					"¿Desea quitar esta membresía de sus favoritos?",
					new DialogOkListener()
					{
						@Override
						public void ok(DialogInterface dialog, int id)
						{
							// Unfavoriting only clears the flag in the local TarjetaData, with no
							// web call, and then rebuilds the screen without that card.
							Gallery gallery = (Gallery) findViewById(R.id.gallery1);
							TarjetaNueva tarjeta = (TarjetaNueva) gallery
									.getSelectedItem();
							dialog.dismiss();
							TarjetaData data = new TarjetaData(
									getApplicationContext());
							data.updateFavorito(tarjeta.getId(), false);
							loadContent();
						}

						@Override
						public void cancel(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
		}
	}

	public void agregarMembresia(View v)
	{
		if (lista != null)
		{
			// Uses the selected card, and skips the placeholder card with id "0", so
			// PlacesActivity only opens for a real card.
			TarjetaNueva tarjeta = lista.get(gallery.getSelectedItemPosition());
			if (!tarjeta.getId().equals("0"))
			{
				MainGroupActivity mainAct = (MainGroupActivity) getParent();
				Intent intent = new Intent(this, PlacesActivity.class);
				intent.putExtra("estable", tarjeta.getId());
				intent.putExtra("imagen", tarjeta.getUrl());
				mainAct.startChildActivity("PlacesActivity", intent);
			}
		}
	}

	/*********************************** INICIO ANIMACION *********************************/
	private Runnable runAnimation = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs 5000 ms after initAnimations. If the hint was cancelled in the meantime,
			// nothing starts.
			if(!animate)
				return;
			final View view = findViewById(R.id.tarjetero_img_mano);
			// Chains the four animations on the hand image: fadeIn, moveRight, moveLeft, fadeOut,
			// then fadeIn again. Each end listener starts the next step, so the loop runs until
			// cancelAnimations removes the listeners.
			fadeIn.setAnimationListener(new FadeInAnimation());

			moveRight.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
				@Override
				public void onAnimationEnd(Animation animation)
				{
					view.startAnimation(moveLeft);
				}
			});

			fadeOut.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
				@Override
				public void onAnimationEnd(Animation animation)
				{
					view.startAnimation(fadeIn);
				}
			});

			moveLeft.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
				@Override
				public void onAnimationEnd(Animation animation)
				{
					view.startAnimation(fadeOut);
				}
			});

			// The hand is made visible here because cancelAnimations leaves it INVISIBLE.
			view.setVisibility(View.VISIBLE);
			view.startAnimation(fadeIn);
		}
	};

	/**
	 * Loads new animation objects on every call, since onStop nulls them. Each selection change
	 * calls this again after a cancel, so the 5-second wait restarts whenever the user picks a
	 * card.
	 */
	public void initAnimations()
	{
		animate = true;
		View manita = findViewById(R.id.tarjetero_img_mano);
		fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fadein);
		moveRight = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.moveright);
		moveLeft = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.moveleft);
		fadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fadeout);
		manita.postDelayed(runAnimation, 5000);
	}

	public void cancelAnimations()
	{
		if(animate)
		{
			// The listeners are removed first, so no end callback starts the next step of the loop
			// while the animation is being cleared.
			fadeIn.setAnimationListener(null);
			fadeOut.setAnimationListener(null);
			moveRight.setAnimationListener(null);
			moveLeft.setAnimationListener(null);
			View view = findViewById(R.id.tarjetero_img_mano);
			view.clearAnimation();
			// Drops a runAnimation post that has not fired yet, so no new loop starts after the
			// cancel.
			view.removeCallbacks(runAnimation);
			view.setVisibility(View.INVISIBLE);
			animate = false;
		}
	}

	private class FadeInAnimation implements Animation.AnimationListener
	{
		/**
		 * The hand view is looked up once, when runAnimation creates this listener.
		 */
		View view = findViewById(R.id.tarjetero_img_mano);
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
		@Override
		public void onAnimationEnd(Animation animation)
		{
			view.startAnimation(moveRight);
		}
	}

	/*********************************** FIN ANIMACION **********************************/
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		GalleryAdapter adapter = (GalleryAdapter) gallery.getAdapter();
		// Highlights the new dot and grays the previous one. Example: selecting 0 and then 2
		// leaves dot 2 circled, dot 0 gray, and prevDot at 2. After a reload prevDot is -1, so
		// nothing is grayed.
		View dotView = root.getChildAt(position);
		((ImageView) dotView.findViewById(R.id.dot_img))
				.setImageResource(R.drawable.dot_circle);
		if (prevDot >= 0)
		{
			((ImageView) root.getChildAt(prevDot).findViewById(R.id.dot_img))
					.setImageResource(R.drawable.dot_gray);
		}
		prevDot = position;
		Gallery gallery = (Gallery) parent;
		// Any selection stops the current hint and, with more than one entry, schedules it again
		// from the start.
		cancelAnimations();
		if (gallery.getCount() > 1)
			initAnimations();

	}
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		cancelAnimations();
		Gallery gallery = (Gallery) parent;
		if (gallery.getCount() > 1)
			initAnimations();
	}

	public void startDeleteTask()
	{
		// Deletes the gallery's selected card through WSCardDelete. The custom flag is set when
		// the card's type is 0.
		Gallery gallery = (Gallery) findViewById(R.id.gallery1);
		TarjetaNueva tarjeta = (TarjetaNueva) gallery.getSelectedItem();
		MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
		boolean custom = tarjeta.getTipo() == 0;
		WSCardDelete ws = new WSCardDelete(mytabs.getTabHost().getContext(), custom);
		ws.setIdTarjeta(tarjeta.getId());
		ws.setListener(new WSGenericListener()
		{
			@Override
			public void success()
			{
				Toast.makeText(getApplicationContext(), "Tarjeta eliminada",
						Toast.LENGTH_SHORT).show();
				// The dot index is reset with the list, so the next selection does not gray a
				// stale position.
				prevDot = -1;
				loadContent();
			}

			@Override
			public void error(String errorcode, String text)
			{
				MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
				// A failed delete shows the service's text in an OK dialog built on the tab host's
				// context, and the list stays as it was.
				Dialogos.makeOkAlert(mytabs.getTabHost().getContext(), text, null);
			}
		});
		ws.execute();
	}

	public void showPasswordDialog()
	{
		// Builds a new dialog only when none is showing, so repeated taps do not stack password
		// prompts.
		if (passDialog == null || !passDialog.isShowing())
		{
			MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
			passDialog = new PasswordDialog(mytabs.getTabHost().getContext());
			// Permite ejecutar codigo despues de cerrar o cancelar el dialogo
			passDialog.setDialogSuccesListener(new DialogSuccessListener()
			{
				@Override
				public void dialogFinished(boolean flag)
				{
					// The dialog reports through this callback whether the password matched. Only
					// a match starts the delete.
					if (flag)
						startDeleteTask();
					else
						Toast.makeText(getApplicationContext(),
								"La contraseña es incorrecta", Toast.LENGTH_LONG).show();
				}
			});
			passDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			});
			passDialog.show();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		Activity parent = getParent();
		// Back is handled by the parent group, which owns the stack of child screens.
		parent.onBackPressed();
	}

	public void showMembresia(String idMmb)
	{
		// Selects the first card whose id equals idMmb. An unknown id leaves the selection
		// unchanged.
		int pos = 0;
		for (TarjetaNueva current : lista)
		{
			if (current.getId().equals(idMmb))
			{
				gallery.setSelection(pos);
				break;
			}
			pos++;
		}
	}

	@Override
	public void sucess(boolean refresh)
	{
		// A refresh reloads the list, and the adapter and dots are rebuilt from the database.
		// Otherwise the screen stays as it is.
		if(refresh){
			System.out.println("*** REFRESH DATA");
			loadContent();
		}	
		
		
	}

	/**
	 * Update failures leave the list exactly as loadContent built it.
	 */
	@Override
	public void error(String errorcode, String text)
	{
		
	}
	/**
	 * Deletes a card only from the local TarjetaData on a background thread, with a progress
	 * dialog open while it runs. When it finishes, a true result shows a toast and reloads, and a
	 * false result shows an error toast.
	 */
	private class DeleteTask extends AsyncTask<String, Void, Boolean>
	{
		ProgressDialog pd;
		Context con;
		public DeleteTask(Context con)
		{
			this.con = con;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (pd.isShowing())
				pd.dismiss();
			if (result)
			{
				Toast.makeText(con, "Tarjeta eliminada", Toast.LENGTH_SHORT).show();
				loadContent();
			}
			else
				Toast.makeText(con, "No pudo eliminarse la tarjeta", Toast.LENGTH_SHORT)
						.show();

		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = new ProgressDialog(con);
			pd.setTitle("Eliminando tarjeta...");
			pd.setMessage("Espere por favor...");
			pd.setIndeterminate(true);
			pd.show();
		}
		@Override
		protected Boolean doInBackground(String... id)
		{
			TarjetaData data = new TarjetaData(getApplicationContext());
			// Only the first id passed to execute is used.
			return data.deleteTarjeta(id[0]);
		}

	}
}
