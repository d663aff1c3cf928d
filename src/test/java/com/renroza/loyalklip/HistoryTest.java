/*
 * Robolectric test of one card's history screen, reached through Inicio's options menu and the
 * grid of cards with history. The show helper taps a filter and waits for the list to get its new
 * adapter, so each assertion reads the list built for that tap. A period and a kind filter stay
 * set together, so the same tap gives different rows depending on what was tapped before.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.renroza.host.Phone;

/** Ana's history: a card, then its movements by period and kind. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Set once the detail screen is open; show reads it.
	 */
	HistorialDetalleActivity history;

	/** Taps the radio button or toggle that shows text, and gives the movements listed (reward|quantity). */
	List<String> show(String text) {
		ListView list = (ListView) history.findViewById(R.id.list);
		Object before = list.getAdapter();
		Phone.tap(Phone.root(history), text);
		// The screen puts in a new adapter for each filter, so an unchanged adapter means the rows
		// are not ready yet.
		Phone.until(() -> list.getAdapter() != before);
		List<String> out = new ArrayList<>();
		for (String row : Ana.rows(list))
			out.add(row.substring(row.indexOf('|') + 1));
		return out;
	}

	@Test
	public void aCardsMovementsShowByPeriodAndKind() throws Exception {
		MyTabsActivity tabs = Ana.signIn();
		Activity home = App.top(tabs, MyTabsActivity.idInicio);
		Phone.tap(Phone.root(home), "Opciones");
		Activity menu = App.screen(tabs, MyTabsActivity.idInicio, DatosMenuActivity.class);
		Phone.tap(Phone.root(menu), "Historial");
		GridView cards = (GridView) App.screen(tabs, MyTabsActivity.idInicio, HistorialActivity.class).findViewById(R.id.gridview);
		// Two cards have history; the one at index 0 is opened.
		Phone.until(() -> cards.getChildCount() == 2);
		cards.performItemClick(cards.getChildAt(0), 0, 0);
		history = App.screen(tabs, MyTabsActivity.idInicio, HistorialDetalleActivity.class);

		assertEquals(Arrays.asList(), show("Semana"));
		assertEquals(Arrays.asList("Café americano gratis|8"), show("Mes"));
		assertEquals(Arrays.asList("Café americano gratis|1", "Café americano gratis|1"), show("Canjes"));
		assertEquals(Arrays.asList("Café americano gratis|1"), show("Semana"));
		assertEquals(Arrays.asList(), show("Hoy"));
		assertEquals(Arrays.asList("Café americano gratis|1", "Café americano gratis|1"), show("2 meses"));
	}
}
