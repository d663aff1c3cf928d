/*
 * Robolectric tests of the KlipWidget home-screen widget. place() binds a new widget id with a
 * width range, runs WidgetConfActivity to pick a kind, then fetch() runs the WidgetFetchService
 * the widget started and waits for its result. The fetch result is read from the static
 * WidgetFetchService.listItemList, which is cleared in setUp and before each fetch, so a list left
 * by an earlier run can't end a wait too early. grid() builds the grid's items from
 * WidgetService's RemoteViewsFactory, as a launcher would.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.renroza.appwidgets.WidgetFetchService;
import com.renroza.appwidgets.WidgetService;
import com.renroza.cache.CacheData;
import com.renroza.host.Phone;
import com.renroza.location.MyLocationControl;
import com.renroza.objects.CustomCard;

/** The home-screen widget: configure its kind, fetch, the grid, refresh, open an item's membership page. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	AppWidgetManager widgets;
	/**
	 * Counts the ids handed out within a test, so the widgets placed get 1, 2, 3 and so on.
	 */
	int placed;

	@Before
	public void setUp() throws Exception {
		Tabs.signedIn();
		WidgetFetchService.listItemList = null;
		widgets = AppWidgetManager.getInstance(Phone.app());
		// Without this, the shadow refuses bindAppWidgetIdIfAllowed.
		shadowOf(widgets).setAllowedToBindAppWidgets(true);
	}

	/** The launcher places the widget at a width and opens its configuration, where the user taps a kind. */
	int place(int minWidth, int maxWidth, String kind) {
		AppWidgetHost host = new AppWidgetHost(Phone.app(), 1);
		// Pre-increment: the first widget placed gets id 1.
		shadowOf(host).setAppWidgetIdToAllocate(++placed);
		int id = host.allocateAppWidgetId();
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
		// The width range goes in the bind options, where the widget reads its size.
		widgets.bindAppWidgetIdIfAllowed(id, new ComponentName(Phone.app(), KlipWidget.class), size);
		// Started as a launcher does, with the widget id as an extra; choosing a kind must end it
		// with RESULT_OK.
		Activity conf = Phone.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(Phone.app(), WidgetConfActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Phone.choose((ListView) conf.findViewById(R.id.widgetconf_list), kind);
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		assertTrue(conf.isFinishing());
		fetch(id);
		return id;
	}

	/** Runs the fetch the widget asked for, as the system runs a service, until the widget shows what came. */
	void fetch(int id) {
		// A one-element array, since the lambda below can't assign a local variable.
		Intent[] asked = new Intent[1];
		Phone.until(() -> (asked[0] = shadowOf(Phone.app()).getNextStartedService()) != null);
		// Cleared right before the run, so the wait below sees only this fetch's list.
		WidgetFetchService.listItemList = null;
		Robolectric.buildService(WidgetFetchService.class, asked[0]).create().startCommand(0, 1);
		// Both the list and the widget's views must be there, since the list can be set before the
		// widget is updated.
		Phone.until(() -> WidgetFetchService.listItemList != null && shadowOf(widgets).getViewFor(id) != null);
	}

	View widget(int id) {
		return shadowOf(widgets).getViewFor(id);
	}

	/** The names of the memberships the widget's grid is made from. */
	static List<String> fetched() {
		List<String> names = new ArrayList<>();
		for (CustomCard card : WidgetFetchService.listItemList)
			names.add(card.getNombre());
		return names;
	}

	/** The widget's grid as the launcher fills it from the widget's RemoteViewsService, once its pictures have come. */
	GridView grid(int id) {
		CacheData pictures = new CacheData(Phone.app());
		// Every fetched card's picture must be in the memory cache first, or the items would be
		// built without images.
		Phone.until(() -> WidgetFetchService.listItemList.stream().allMatch(card -> pictures.getBitmapFromMemCache(card.getCacheKey()) != null));
		Intent intent = new Intent(Phone.app(), WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsFactory items = Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
		// onCreate and then onDataSetChanged, the order the RemoteViewsFactory contract sets
		// before getCount and getViewAt are used.
		items.onCreate();
		items.onDataSetChanged();
		GridView grid = widget(id).findViewById(R.id.widget_grid);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return items.getCount();
			}

			public Object getItem(int position) {
				// The grid never asks for items here, so null is enough.
				return null;
			}

			public long getItemId(int position) {
				return items.getItemId(position);
			}

			public View getView(int position, View old, ViewGroup parent) {
				RemoteViews item = items.getViewAt(position);
				// Without this flag, apply ignores the item's fill-in click intent, and the
				// picture click below would open nothing.
				item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return item.apply(Phone.app(), parent);
			}
		});
		return laidOut(grid);
	}

	/** Lays out the widget's grid as the launcher does on the home screen. */
	static GridView laidOut(GridView grid) {
		// The grid is always laid out at 330 by 400 pixels, so the 1, 2 and 3 columns expected
		// below for minimum widths 110, 220 and 330 must come from the widget's own views (220 /
		// 110 = 2).
		grid.measure(MeasureSpec.makeMeasureSpec(330, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		grid.layout(0, 0, 330, 400);
		return grid;
	}

	int columns(int id) {
		return laidOut(widget(id).findViewById(R.id.widget_grid)).getNumColumns();
	}

	@Test
	public void aNewWidgetShowsTheNearbyMembershipsAndOpensOnesPage() {
		int id = place(220, 340, "Membresías cercanas");
		assertTrue(Phone.texts(widget(id)).contains("Cercanas"));
		assertEquals(List.of("Lectores Páginas", "Aroma Club", "Burbujas", "Güero Frecuente"), fetched());
		GridView grid = grid(id);
		assertEquals(4, grid.getChildCount());
		ImageView picture = grid.getChildAt(0).findViewById(R.id.grid_item_img);
		assertNotNull(picture.getDrawable());

		// The click opens MyTabsActivity with PlacesActivity under Inicio for the first item.
		picture.performClick();
		MyTabsActivity tabs = (MyTabsActivity) Phone.next();
		PlacesActivity places = App.screen(tabs, MyTabsActivity.idInicio, PlacesActivity.class);
		Phone.until(() -> Phone.texts(Phone.root(places)).contains("Librería Páginas"));
	}

	@Test
	public void recentAndCatalogueWidgetsFetchTheirKind() {
		int recent = place(220, 340, "Membresías recientes");
		assertTrue(Phone.texts(widget(recent)).contains("Recientes"));
		assertEquals(List.of("Estrella Plus", "Güero Frecuente", "Aroma Club", "Lectores Páginas", "Burbujas"), fetched());
		int all = place(220, 340, "Todas las membresías");
		assertTrue(Phone.texts(widget(all)).contains("Todas"));
		assertEquals(List.of("Aroma Club", "Güero Frecuente", "Lectores Páginas", "Estrella Plus"), fetched());
	}

	@Test
	public void refreshFetchesAgainFromTheLastKnownPlace() {
		int id = place(220, 340, "Membresías cercanas");
		// A widget of another kind is placed in between; the one-item result after the refresh
		// differs from the "Todas" list, so the refresh keeps widget id's own kind.
		place(220, 340, "Todas las membresías");
		// The place is stored as the raw long bits of each double, under the keys
		// MyLocationControl names.
		App.prefs().edit().putLong(MyLocationControl.PREF_LOCATION_LAT, Double.doubleToRawLongBits(4.648))
				.putLong(MyLocationControl.PREF_LOCATION_LON, Double.doubleToRawLongBits(-74.063)).commit();
		widget(id).findViewById(R.id.widget_img_refresh).performClick();
		fetch(id);
		assertEquals(List.of("Sierra Café"), fetched());
	}

	@Test
	public void theLayoutHasAColumnFor110dpOfWidth() {
		assertEquals(1, columns(place(110, 220, "Membresías recientes")));
		assertEquals(2, columns(place(220, 340, "Membresías recientes")));
		assertEquals(3, columns(place(330, 500, "Membresías recientes")));
	}

	@Test
	public void theFetchServiceRestartedWithoutAnIntentFetchesNothing() {
		WidgetFetchService service = Robolectric.buildService(WidgetFetchService.class).create().get();
		// A null intent is what the system passes when it restarts a sticky service; the list must
		// stay as setUp left it.
		service.onStartCommand(null, 0, 2);
		assertEquals(null, WidgetFetchService.listItemList);
	}
}
