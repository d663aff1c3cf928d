/*
 * Robolectric tests of the Inicio home screen: its nearby, recent and all-memberships pages,
 * switched by tapping ">", plus search. Each test is signed in by Tabs.signedIn, opens the tabs
 * with Tabs.open and reads MainActivity's fields grid, lista, editSearch and wsAll directly. The
 * all page loads one page at a time through an AsyncTask. allWithThePageHeld catches that task's
 * work so a test can search, click or swap the server before the page lands. Counts in the waits
 * include the list's header and its paging footer.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.os.AsyncTask;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;

import com.renroza.database.TarjetaData;
import com.renroza.host.Phone;
import com.renroza.objects.CustomCard;
import com.renroza.objects.TarjetaNueva;
import com.sun.net.httpserver.HttpServer;

/** Home (Inicio): nearby, recent and all memberships, search, the entry for a custom card. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		Tabs.signedIn();
	}

	static MainActivity home(MyTabsActivity tabs) {
		return App.screen(tabs, MyTabsActivity.idInicio, MainActivity.class);
	}

	/** The names the grid shows, once it shows some. */
	static List<String> grid(MainActivity home) {
		// The grid stays empty until its page has loaded, so a non-empty adapter means the data
		// arrived.
		Phone.until(() -> home.grid.getAdapter() != null && !home.grid.getAdapter().isEmpty());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < home.grid.getAdapter().getCount(); i++)
			names.add(((CustomCard) home.grid.getAdapter().getItem(i)).getNombre());
		return names;
	}

	/** Taps the arrow to the third tab, "all", and waits for its first page. */
	static MainActivity all(MyTabsActivity tabs) {
		MainActivity home = home(tabs);
		// Two taps of ">" go from page one to two to three; grid(home) before each tap waits for
		// the current page so no tap lands mid-load.
		for (int tab = 1; tab <= 2; tab++) {
			grid(home);
			Phone.tap(Phone.root(home), ">");
		}
		Phone.until(() -> loaded(home));
		return home;
	}

	/** Goes on to the "all" tab with its first page asked for and held back; gives what lets it go on. */
	static Runnable allWithThePageHeld(MainActivity home) {
		grid(home);
		Phone.tap(Phone.root(home), ">");
		grid(home);
		List<Runnable> held = new ArrayList<>();
		// The next AsyncTask executed is put in held instead of running; the third page's first
		// request is that task.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Phone.tap(Phone.root(home), ">");
		Phone.until(() -> held.size() == 1);
		// later work runs at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Running this finishes the held page load whenever the test chooses.
		return held.get(0);
	}

	static boolean loaded(MainActivity home) {
		// wsAll is null until the all page asks for data; FINISHED comes only after the task's
		// result has been handled.
		return home.wsAll != null && home.wsAll.getStatus() == AsyncTask.Status.FINISHED;
	}

	/** The rows the "all" list shows past its search field. */
	static List<String> rows(MainActivity home) {
		// The search field is a header, so lista's adapter is a HeaderViewListAdapter; its wrapped
		// adapter leaves header and footer out. Row 0 is read as a view's texts (the custom-card
		// entry), later rows by item name.
		Adapter adapter = ((HeaderViewListAdapter) home.lista.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<>(Phone.texts(adapter.getView(0, null, home.lista)));
		for (int i = 1; i < adapter.getCount(); i++)
			rows.add(((TarjetaNueva) adapter.getItem(i)).getNombre());
		return rows;
	}

	@Test
	public void nearbyMembershipsOpenFirst() {
		MainActivity home = home(Tabs.open());
		assertEquals(List.of("Lectores Páginas", "Aroma Club", "Burbujas", "Güero Frecuente"), grid(home));
	}

	@Test
	public void nearbyMembershipsLieWithinTheDistanceSet() {
		// With distance 1 only two memberships show; with 10, "Actualizar" brings five.
		App.pref(R.string.pref_seg_seek_distancia, 1);
		MainActivity home = home(Tabs.open());
		assertEquals(List.of("Lectores Páginas", "Aroma Club"), grid(home));
		App.pref(R.string.pref_seg_seek_distancia, 10);
		Phone.tap(Phone.root(home), "Actualizar");
		// Waiting on a count of 5, since the grid still shows the two-item list until the refresh
		// ends.
		Phone.until(() -> home.grid.getAdapter().getCount() == 5);
		assertEquals(List.of("Lectores Páginas", "Aroma Club", "Burbujas", "Güero Frecuente", "Estrella Plus"), grid(home));
	}

	@Test
	public void recentMembershipsAreTheSecondTab() {
		MainActivity home = home(Tabs.open());
		grid(home);
		Phone.tap(Phone.root(home), ">");
		Phone.until(() -> home.getRecientes);
		assertEquals(List.of("Estrella Plus", "Güero Frecuente", "Aroma Club", "Lectores Páginas", "Burbujas"), grid(home));
	}

	@Test
	public void allMembershipsPageAsTheListScrollsUntilAnEmptyPageLeavingOutTheUsersCards() {
		// Saving membership 2 locally makes it one of the user's cards, so the all list leaves it
		// out.
		new TarjetaData(Phone.app()).saveTarjeta(1, "2", "", "Güero Frecuente", "0", "", "sellos", 0, "", "", 0, "", "");
		MainActivity home = all(Tabs.open());
		Phone.until(() -> {
			// Each poll scrolls to the last row once the last page has finished, which asks for
			// the next; it ends when an empty page has removed the paging footer and no load is
			// running.
			if (loaded(home))
				home.lista.setSelection(home.lista.getCount() - 1);
			return home.lista.getFooterViewsCount() == 0 && loaded(home);
		});
		assertEquals(List.of("Nueva membresía personalizada", "Aroma Club", "Lectores Páginas", "Estrella Plus", "Burbujas"), rows(home));
	}

	@Test
	public void searchFindsMembershipsByTheirCompany() {
		MainActivity home = all(Tabs.open());
		home.editSearch.setText("café");
		home.editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Three rows: header, custom-card entry and one match; the search leaves no paging footer.
		Phone.until(() -> home.lista.getAdapter().getCount() == 3);
		assertEquals(List.of("Nueva membresía personalizada", "Aroma Club"), rows(home));
		assertEquals(0, home.lista.getFooterViewsCount());
	}

	@Test
	public void theSearchRowAndThePagingRowOfTheAllListOpenNothing() {
		MyTabsActivity tabs = Tabs.open();
		MainActivity home = home(tabs);
		allWithThePageHeld(home);
		// Position 0 is the search header and the last is the paging footer; clicking either must
		// leave MainActivity on top.
		home.lista.performItemClick(null, 0, 0);
		home.lista.performItemClick(null, home.lista.getCount() - 1, 0);
		assertEquals(home, App.top(tabs, "inicio"));
	}

	@Test
	public void aPageStillLoadingJoinsNoSearchResults() {
		MainActivity home = home(Tabs.open());
		Runnable page = allWithThePageHeld(home);
		home.editSearch.setText("café");
		home.editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The held page finishes after the search, and its rows must not join the results.
		page.run();
		Phone.until(() -> loaded(home));
		assertEquals(List.of("Nueva membresía personalizada", "Aroma Club"), rows(home));
	}

	@Test
	public void aMembershipWithoutANumericTypeIsAnErrorInTheListAndTheSearch() throws Exception {
		MainActivity home = home(Tabs.open());
		Runnable page = allWithThePageHeld(home);
		// A listing whose tipo_membresia is empty; the held page and the later search must each
		// show the same error toast.
		HttpServer server = App.server(path -> "{\"errorcode\":\"0\",\"listado\":[{\"sid\":\"9\",\"nombre\":\"Nueva\",\"imagen\":\"\",\"desc\":\"\",\"autorizacion\":\"0\","
				+ "\"requisito\":\"\",\"fechamodif\":\"\",\"tipo_membresia\":\"\",\"nombre_puntos\":\"\"}]}");
		page.run();
		Phone.toast("No pudo obtenerse resultados");
		// Clears toasts so the next check sees a new toast, not the first one.
		ShadowToast.reset();
		home.editSearch.setText("nueva");
		home.editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Phone.toast("No pudo obtenerse resultados");
		server.stop(0);
	}
}
