/*
 * Checks an establishment's page opened from the home grid: its texts, the call, mail and web
 * actions, the ratings screen, and adding the membership. Every test starts signed in and goes
 * through places(), which taps one grid cell and returns only once the page has filled in. Most
 * tests use grid position 1. The last test uses position 0, after storing a points card for it.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;

import com.renroza.database.TarjetaData;
import com.renroza.host.Phone;

/** An establishment's page (PlacesActivity) from the home grid: its company and membership, contact, ratings, adding it. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	@Before
	public void setUp() throws Exception {
		Tabs.signedIn();
	}

	/** Taps a nearby membership on the home grid and waits for its page to fill in. */
	static PlacesActivity places(MyTabsActivity tabs, int position) {
		MainActivity home = HomeTest.home(tabs);
		HomeTest.grid(home);
		// The grid fills asynchronously, and getChildAt returns null for a position not yet laid
		// out, so the wait comes before the click.
		Phone.until(() -> home.grid.getChildCount() > position);
		home.grid.performItemClick(home.grid.getChildAt(position), position, position);
		PlacesActivity places = App.screen(tabs, MyTabsActivity.idInicio, PlacesActivity.class);
		// The membership button becomes visible once the page's data is in, so callers always get
		// a filled page.
		Phone.until(() -> places.findViewById(R.id.places_btn_memb).getVisibility() == View.VISIBLE);
		return places;
	}

	@Test
	public void showsTheCompanyAndItsMembership() {
		List<String> texts = Phone.texts(Phone.root(places(Tabs.open(), 1)));
		assertTrue(texts.toString(), texts.containsAll(List.of("Café Aroma", "Cafetería de especialidad con granos de Veracruz y Chiapas.",
				"Aroma Club", "Junta sellos con cada bebida y canjéalos por premios.", "Llamar", "Correo", "Página web")));
	}

	@Test
	public void callsMailsAndOpensTheWebPageOfTheCompany() {
		PlacesActivity places = places(Tabs.open(), 1);
		Phone.tap(Phone.root(places), "Llamar");
		// The first "Llamar" opens only a confirmation dialog. The second one, inside that dialog,
		// starts the intent.
		Dialog confirm = Phone.dialog();
		assertTrue(Phone.texts(Phone.root(confirm)).contains("¿Desea llamar al numero 5555123401?"));
		Phone.tap(Phone.root(confirm), "Llamar");
		Intent dial = shadowOf(Phone.app()).getNextStartedActivity();
		// ACTION_DIAL opens the dialer with the number filled in rather than calling at once.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5555123401", dial.getDataString());

		Phone.tap(Phone.root(places), "Correo");
		assertEquals("mailto:hola@cafearoma.example", shadowOf(Phone.app()).getNextStartedActivity().getDataString());

		Phone.tap(Phone.root(places), "Página web");
		// The web page opens inside the app's own WebActivity, and Robolectric records the company
		// URL as its WebView's last loaded URL.
		WebActivity web = (WebActivity) Phone.next();
		assertEquals("http://cafearoma.example", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void ratingsListTheCommentsAndTheirAverage() {
		MyTabsActivity tabs = Tabs.open();
		Phone.tap(Phone.root(places(tabs, 1)), "Valoraciones");
		ValoracionesActivity ratings = App.screen(tabs, MyTabsActivity.idInicio, ValoracionesActivity.class);
		// Waits for both comment rows. The rating bar then shows their average, 4.0, checked with
		// a 0.01 tolerance.
		Phone.until(() -> ratings.getListView().getChildCount() == 2);
		assertEquals(4.0f, ((RatingBar) ratings.findViewById(R.id.ratingBar1)).getRating(), 0.01f);
		List<String> texts = Phone.texts(Phone.root(ratings));
		assertTrue(texts.toString(), texts.containsAll(List.of("El mejor americano del centro.", "Buen café, pero tardaron en atender.")));
	}

	@Test
	public void addsTheMembershipAfterAsking() {
		MyTabsActivity tabs = Tabs.open();
		Phone.tap(Phone.root(places(tabs, 1)), "Membresía");
		Dialog ask = Phone.dialog();
		assertTrue(Phone.texts(Phone.root(ask)).contains("¿Desea Agregar esta membresía?"));
		// Accepting opens the card detail in the same inicio tab, showing the membership's name.
		Phone.tap(Phone.root(ask), "Aceptar");
		TarjetaDetalleActivity detail = App.screen(tabs, MyTabsActivity.idInicio, TarjetaDetalleActivity.class);
		assertTrue(Phone.texts(Phone.root(detail)).contains("Aroma Club"));
	}

	@Test
	public void aStoredPointsCardOpensItsPointsScreen() {
		// Stores a points card (type "puntos", 40 points) with id 3, the establishment at grid
		// position 0.
		new TarjetaData(Phone.app()).saveTarjeta(2, "3", "", "Lectores Páginas", "0", "", "puntos", 40, "20140705", "", 0, "", "");
		MyTabsActivity tabs = Tabs.open();
		Phone.tap(Phone.root(places(tabs, 0)), "Membresía");
		App.screen(tabs, MyTabsActivity.idTarjetero, RewardPuntosActivity.class);
		// For a membership already stored, Membresía switches to the wallet tab and opens the
		// points screen there, instead of offering to add it.
		assertEquals(MyTabsActivity.idTarjetero, tabs.getTabHost().getCurrentTabTag());
	}
}
