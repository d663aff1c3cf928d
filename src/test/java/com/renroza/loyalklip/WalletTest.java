/*
 * Robolectric tests of TarjeteroActivity under the Membresías and Favoritos tags: the gallery of a
 * user's cards when the server answers and when it doesn't, searching, starring, deleting with a
 * password, the establishment's info, and adding a membership from its page. The tabs field holds
 * the signed-in MyTabsActivity; wallet() fills it with Ana's sign-in on first use, while page()
 * and some tests sign in first themselves.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import com.renroza.host.Phone;
import com.renroza.objects.TarjetaNueva;

/** The Membresías and Favoritos tabs: Ana's cards, and adding a membership. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/**
	 * JUnit makes a new instance for each test method, so this is null when each test begins.
	 */
	MyTabsActivity tabs;

	/**
	 * Signs in only when tabs is still null, so a test that signed in itself, or through page(),
	 * keeps that activity; both tab ids give a TarjeteroActivity.
	 */
	TarjeteroActivity wallet(String tab) throws Exception {
		if (tabs == null)
			tabs = Ana.signIn();
		return (TarjeteroActivity) Ana.tab(tabs, tab);
	}

	static Gallery gallery(Activity screen) {
		return (Gallery) screen.findViewById(R.id.gallery1);
	}

	@Test
	public void myCardsShowWithTheServersLatestData() throws Exception {
		tabs = Ana.signIn();
		TarjetaNueva aroma = Ana.data().searchTarjeta("1");
		// The local copy of card 1 is given an old change date and the name "Aroma", so the wait
		// below can only end once the server's "Aroma Club" has replaced it.
		Ana.data().updateDeltaTarjetadata("", "01-01-2014 00:00:00", "1", aroma.getUrl(), "Aroma", "");
		Gallery cards = gallery(wallet(MyTabsActivity.idTarjetero));
		Phone.until(() -> Ana.rows(cards).get(0).equals("Aroma Club"));
		assertEquals(Arrays.asList("Aroma Club", "Lectores Páginas", "Gimnasio Fuerza|Fuerza Gym|FG-00123"), Ana.rows(cards));
	}

	@Test
	public void myCardsShowWhenTheServerDoesNotAnswer() throws Exception {
		tabs = Ana.signIn();
		// The server address is moved to a loopback port the test expects no answer from; the
		// three rows must still come from what the phone stored.
		App.pref(R.string.pref_server_url, "http://127.0.0.1:1/");
		// background work runs at once, so that what it throws reaches the test
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Gallery cards = gallery(wallet(MyTabsActivity.idTarjetero));
		// No wait is needed here: with the executor running work inline, the rows are set once
		// wallet() returns.
		assertEquals(Arrays.asList("Aroma Club", "Lectores Páginas", "Gimnasio Fuerza|Fuerza Gym|FG-00123"), Ana.rows(cards));
	}

	@Test
	public void aCardIsFoundByName() throws Exception {
		TarjeteroActivity wallet = wallet(MyTabsActivity.idTarjetero);
		AutoCompleteTextView search = (AutoCompleteTextView) wallet.findViewById(R.id.tarjetero_txt_search);
		// the field the user taps keeps its focus through the layout passes that follow (the keyboard's)
		search.requestFocus();
		Phone.root(wallet).requestLayout();
		Phone.until(() -> true);
		assertTrue(search.hasFocus());
		search.setText("Lec");
		// Waits until the filter for "Lec" leaves a single match.
		Phone.until(() -> search.getAdapter().getCount() == 1);
		// Robolectric reports the tabs' window as not visible, so the framework does not pop the list up itself.
		search.showDropDown();
		Phone.until(() -> true);
		// The suggestion list lives in its own PopupWindow root; if several such roots exist, the
		// last one found is used.
		ListView suggestions = null;
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames())
			if (name.startsWith("PopupWindow"))
				suggestions = (ListView) Ana.find(WindowManagerGlobal.getInstance().getRootView(name), ListView.class);
		assertEquals("Lectores Páginas", Phone.texts(suggestions.getChildAt(0)).get(0));
		// Choosing the suggestion must move the gallery's selection to that card.
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		assertEquals("Lectores Páginas", gallery(wallet).getSelectedItem().toString());
	}

	@Test
	public void aCardIsMadeAFavouriteAndTakenOff() throws Exception {
		Gallery cards = gallery(wallet(MyTabsActivity.idTarjetero));
		View star = cards.getSelectedView().findViewById(R.id.gallery_btn_star);
		// The star is waited for until visible before the click.
		Phone.until(() -> star.getVisibility() == View.VISIBLE);
		star.performClick();
		Phone.toast("Membresía agregada a Favoritos");
		// The selected card is the first one, so Favoritos must then list Aroma Club alone.
		TarjeteroActivity favourites = wallet(MyTabsActivity.idFavoritos);
		assertEquals(Arrays.asList("Aroma Club"), Ana.rows(gallery(favourites)));

		favourites.findViewById(R.id.tarjetero_btn_delete).performClick();
		Dialog ask = Ana.alert();
		assertTrue(Ana.text(ask).contains("¿Desea quitar esta membresía de sus favoritos?"));
		Ana.press(ask, "Aceptar");
		// After removal, the gallery shows its empty-state row.
		assertEquals(Arrays.asList("No has agregado ningún Favorito"), Ana.rows(gallery(favourites)));
	}

	@Test
	public void deletingACardAsksThePasswordWhenTheSettingSaysSo() throws Exception {
		App.pref(R.string.pref_user_password, "secreta1");
		App.pref(R.string.pref_seg_check_eliminar, true);
		TarjeteroActivity wallet = wallet(MyTabsActivity.idTarjetero);
		// Index 1 selects the second card, Lectores Páginas, which the remaining rows below lack.
		gallery(wallet).setSelection(1);
		wallet.findViewById(R.id.tarjetero_btn_delete).performClick();
		Ana.press(Ana.alert(), "Aceptar");
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.text_pwd)).setText("otra");
		// A wrong password gives a toast and leaves the same dialog open, so the second attempt
		// reuses it.
		Ana.press(password, "Entrar");
		Phone.toast("La contraseña es incorrecta");
		((EditText) password.findViewById(R.id.text_pwd)).setText("secreta1");
		Ana.press(password, "Entrar");
		Phone.toast("Tarjeta eliminada");
		assertEquals(Arrays.asList("Aroma Club", "Gimnasio Fuerza|Fuerza Gym|FG-00123"), Ana.rows(gallery(wallet)));
		// The server must no longer hold card 3 for the user.
		assertNull(Ana.served("3"));
	}

	@Test
	public void infoShowsTheCardsEstablishment() throws Exception {
		TarjeteroActivity wallet = wallet(MyTabsActivity.idTarjetero);
		Phone.tap(Phone.root(wallet), "Info");
		// Info opens PlacesActivity inside the Membresías tab.
		PlacesActivity place = App.screen(tabs, MyTabsActivity.idTarjetero, PlacesActivity.class);
		Phone.until(() -> Phone.texts(Phone.root(place)).contains("Café Aroma"));
		assertTrue(Phone.texts(Phone.root(place)).contains("Cafetería de especialidad con granos de Veracruz y Chiapas."));
	}

	/** The page of a membership for user, reached by scanning its code, once it can be added. */
	TarjetaDetalleActivity page(String user, String idm) throws Exception {
		tabs = Ana.signIn(user);
		return Ana.page(tabs, idm);
	}

	@Test
	public void aMembershipIsAddedFromItsPageAndOfferedForSharing() throws Exception {
		// User 1 adds membership 5; the share dialog follows the toast, and Continuar opens the
		// card's RewardsActivity in the same tab.
		page("1", "5").findViewById(R.id.tarjetadetalle_btn_agregar).performClick();
		Phone.toast("Tarjeta agregada");
		Dialog share = ShadowDialog.getLatestDialog();
		assertEquals("¡Membresía agregada!|Compartir en:|Facebook|Twitter|Continuar", Ana.text(share));
		share.findViewById(R.id.nuevatar_checkbox_facebook).performClick();
		share.findViewById(R.id.nuevatar_checkbox_twitter).performClick();
		Ana.press(share, "Continuar");
		RewardsActivity card = App.screen(tabs, MyTabsActivity.idTarjetero, RewardsActivity.class);
		Phone.until(() -> "Lavado gratis".equals(Ana.shown(card, R.id.rewards_lbl_title)));
		assertNotNull(Ana.served("5"));
	}

	@Test
	public void addingAMembershipAsksForTheProfileDataItNeeds() throws Exception {
		// User 2 lacks the name fields membership 2 requires, so an alert lists them and leads to
		// OpcionesActivity.
		page("2", "2").findViewById(R.id.tarjetadetalle_btn_agregar).performClick();
		Dialog ask = Ana.alert();
		assertEquals("Requisitos|Esta membresía requiere que ingreses los siguientes datos: \n- Nombre\n- Apellido Paterno\n|Cancelar|Ir a mis datos",
				Ana.text(ask));
		Ana.press(ask, "Ir a mis datos");
		App.screen(tabs, MyTabsActivity.idTarjetero, OpcionesActivity.class);
	}
}
