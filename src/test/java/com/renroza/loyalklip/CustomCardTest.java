/*
 * Robolectric tests of the user's own custom cards, run with native graphics so that barcode
 * bitmaps are really drawn and can be decoded back to text. Before each test the user is signed in
 * with synced data, and the tab host is kept in the tabs field. Each test drives the app's own
 * screens through the tab stacks: the Inicio stack for the new-card form and artwork choice, the
 * wallet stack for an existing card. It then checks the local database and the stub server's JSON
 * state. One test swaps the server address for a local HTTP server that answers every path with an
 * error.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.renroza.host.Phone;
import com.sun.net.httpserver.HttpServer;
import com.renroza.objects.CustomCard;

import stubserver.ServerStub;

/** Cards of Ana's own making: made with artwork from the server, edited, shown with their barcode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCardTest {

	/**
	 * The tab host from Ana.signIn; every helper here reaches its screens through its tab stacks.
	 */
	MyTabsActivity tabs;

	@Before
	public void signIn() throws Exception {
		tabs = Ana.signIn();
	}

	/** Ana's custom cards as the server keeps them. */
	static JSONArray served() throws Exception {
		// Reads the stub server's whole state on each call and takes the first user of its list as
		// the signed-in one; "custom" holds that user's cards in the server's order.
		return new JSONObject(ServerStub.state()).getJSONArray("usuarios").getJSONObject(0).getJSONArray("custom");
	}

	/** The form for a new custom card, as the all-memberships list of Inicio opens it. */
	AddTarCustomActivity form() {
		Activity home = App.top(tabs, MyTabsActivity.idInicio);
		((Gallery) home.findViewById(R.id.gallery1)).setSelection(2);
		// The list sits on the gallery's third page, which setSelection(2) brings up.
		ListView list = (ListView) home.findViewById(R.id.lista_places);
		Phone.until(() -> list.getChildCount() > 1);
		// Position 1 is the first row past the list's header (its search field), the entry for a
		// new custom card; waiting for more than one child makes sure that row is laid out before
		// the click.
		list.performItemClick(list.getChildAt(1), 1, 0);
		return App.screen(tabs, MyTabsActivity.idInicio, AddTarCustomActivity.class);
	}

	@Test
	public void aCardIsMadeWithArtworkChosenFromTheServersList() throws Exception {
		AddTarCustomActivity form = form();
		Phone.type(Phone.root(form), R.id.addcustom_txt_nombre, "Biblioteca");
		Phone.type(Phone.root(form), R.id.addcustom_txt_comp, "UNAM");
		Phone.type(Phone.root(form), R.id.addcustom_txt_code, "B-778");

		Phone.tap(Phone.root(form), "Elegir imagen");
		CustomSelectionActivity artwork = App.screen(tabs, MyTabsActivity.idInicio, CustomSelectionActivity.class);
		GridView grid = (GridView) artwork.findViewById(R.id.gridview);
		// a thumbnail can be chosen once it has loaded
		Phone.until(() -> grid.getChildCount() == 5 && !((CustomCard) grid.getAdapter().getItem(2)).getCacheKey().isEmpty());
		// The chosen thumbnail is checked at the end through the idimagen the server keeps.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		// A tap on a thumbnail opens a preview dialog whose image loads later, so the select
		// button is pressed only once a drawable shows.
		Dialog preview = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) Ana.find(preview.findViewById(android.R.id.custom), ImageView.class);
		Phone.until(() -> image.getDrawable() != null);
		Ana.press(preview, "Selecionar");
		App.screen(tabs, MyTabsActivity.idInicio, AddTarCustomActivity.class);

		Phone.tap(Phone.root(form), "Vista previa");
		Dialog card = ShadowDialog.getLatestDialog();
		// Texts in view order: title, the three typed fields, then both buttons.
		assertEquals("Vista previa|Biblioteca|UNAM|B-778|Cancelar|Guardar", Ana.text(card));
		Ana.press(card, "Guardar");
		Phone.toast("Membresía agregada");
		TarjetaCustomDetalleActivity made = App.screen(tabs, MyTabsActivity.idTarjetero, TarjetaCustomDetalleActivity.class);
		assertEquals("Biblioteca", Ana.shown(made, R.id.item_custom_txttitulo));
		// Index 1 because index 0 already holds the user's existing custom card (the one the edit
		// test renames), and the new card follows it.
		JSONObject kept = served().getJSONObject(1);
		assertEquals("Biblioteca B-778 3", kept.getString("titulo") + " " + kept.getString("codigo") + " " + kept.getString("idimagen"));
	}

	@Test
	public void aCardIsEditedAndAnEmptyPointsFieldCountsAsNone() throws Exception {
		// Wallet position 2 is the existing custom card, as the detail screen class it opens
		// shows.
		TarjetaCustomDetalleActivity card = Ana.open(tabs, 2, TarjetaCustomDetalleActivity.class);
		ImageView barcode = (ImageView) card.findViewById(R.id.item_custom_imgcode);
		// The barcode is drawn in the background; it is awaited here and again after saving, when
		// it is drawn from the edited code.
		Phone.until(() -> barcode.getDrawable() != null);
		Phone.tap(Phone.root(card), "Editar");
		AddTarCustomActivity form = App.screen(tabs, MyTabsActivity.idTarjetero, AddTarCustomActivity.class);
		assertEquals("Gimnasio Fuerza", Ana.shown(form, R.id.addcustom_txt_nombre));
		// Focusing the expiry field opens a date picker filled with the stored date; its month is
		// zero-based, hence the +1 below.
		form.findViewById(R.id.addcustom_txt_vigencia).requestFocus();
		DatePickerDialog vigencia = (DatePickerDialog) Phone.dialog();
		DatePicker date = vigencia.getDatePicker();
		assertEquals("2015-12-31", date.getYear() + "-" + (date.getMonth() + 1) + "-" + date.getDayOfMonth());
		vigencia.dismiss();
		Phone.type(Phone.root(form), R.id.addcustom_txt_nombre, "Gimnasio Fuerza Sur");
		// a code with a space
		Phone.type(Phone.root(form), R.id.addcustom_txt_code, "FG 00999");
		// An emptied points field, which the save must accept.
		Phone.type(Phone.root(form), R.id.addcustom_txt_puntos, "");
		Phone.tap(Phone.root(form), "Vista previa");
		Ana.press(ShadowDialog.getLatestDialog(), "Guardar");
		Phone.toast("Cambios guardados");
		App.screen(tabs, MyTabsActivity.idTarjetero, TarjetaCustomDetalleActivity.class);
		// The card is looked up locally by its id; the server's copy at index 0 must carry the new
		// name too.
		assertEquals("Gimnasio Fuerza Sur", Ana.data().searchTarjeta("1409000000000").getNombre());
		assertEquals("Gimnasio Fuerza Sur", served().getJSONObject(0).getString("titulo"));
		Phone.until(() -> barcode.getDrawable() != null);
		// Decoding the redrawn barcode gives the code back with its space.
		assertEquals("FG 00999", Ana.decode(((BitmapDrawable) barcode.getDrawable()).getBitmap()));
	}

	@Test
	public void theServersRefusalOfTheArtworkListIsToldAsItIs() throws Exception {
		AddTarCustomActivity form = form();
		// Started once the form is open, so only the artwork request reaches this server; every
		// path gets errorcode 3 and its text, shown as the toast.
		HttpServer server = App.server(path -> "{\"errorcode\":\"3\",\"errortext\":\"Sin imágenes por ahora\"}");
		Phone.tap(Phone.root(form), "Elegir imagen");
		Phone.toast("Sin imágenes por ahora");
		server.stop(0);
	}

	/** A swipe across the screen, right to left. */
	static void swipe(Activity screen) {
		// The four events share one down time t and come 10 ms apart; x runs 250, 190, 130, 70 at
		// y 200, so DOWN, two MOVEs and UP carry the finger 180 px to the left.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++)
			Phone.root(screen).dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10,
					i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 250 - i * 60, 200, 0));
	}

	@Test
	public void aCardShowsItsCodeAsABarcodeTurnsOverAndShowsItsNotes() throws Exception {
		TarjetaCustomDetalleActivity card = Ana.open(tabs, 2, TarjetaCustomDetalleActivity.class);
		ImageView barcode = (ImageView) card.findViewById(R.id.item_custom_imgcode);
		// layout passes go on while the barcode is drawn (the hint's frames, on a phone)
		Phone.until(() -> {
			Phone.root(tabs).requestLayout();
			return barcode.getDrawable() != null;
		});
		assertEquals("FG-00123", Ana.decode(((BitmapDrawable) barcode.getDrawable()).getBitmap()));
		View front = card.findViewById(R.id.customtardetalle_frontview), back = card.findViewById(R.id.customtardetalle_backview);
		// it opens turned to the face with the barcode, and stays so
		Ana.later(1000);
		assertEquals(View.GONE, front.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		// Each swipe turns the card over: first to the front, where Notas shows its note as a
		// toast, then back to the barcode.
		swipe(card);
		assertEquals(View.VISIBLE, front.getVisibility());
		assertEquals(View.GONE, back.getVisibility());
		Phone.tap(front, "Notas");
		Phone.toast("Casillero 14");
		swipe(card);
		assertEquals(View.GONE, front.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
	}
}
