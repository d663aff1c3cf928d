/*
 * Drives the branches map on a signed-in app. Each test reaches MapSucursalActivity through the
 * home screen or the wallet screens, or reaches StaticMapActivity when the host.gles2 property is
 * "false". It then taps markers and info windows by their text, and checks the toasts and the stub
 * server's state. The checkIn and camera helpers read the map only through the texts Phone.texts
 * finds under the activity's root, where index 2 is the camera line and index 3 the first marker.
 * tearDown clears the property that one test sets, so the other tests open the default map.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.renroza.database.TarjetaData;
import com.renroza.dialogs.FoursquareDialog;
import com.renroza.host.Phone;
import com.sun.net.httpserver.HttpServer;

import stubserver.ServerStub;

/** The branches map (the stand-in Google map, or the static map without OpenGL ES 2.0) and the check-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Before
	public void setUp() throws Exception {
		Tabs.signedIn();
	}

	@After
	public void tearDown() {
		// Without this, the "false" set by the static-map test would stay a JVM system property,
		// and later tests in the same JVM would open StaticMapActivity too.
		System.clearProperty("host.gles2");
	}

	/** Taps a branch's marker, then its info window: the check-in dialog. */
	static Dialog checkIn(MapSucursalActivity map, String marker) {
		// The first tap selects the marker by its full "X - Y" label, and the second taps its info
		// window, labelled with the part before " - ". The marker text must contain " - ", or
		// indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
		Phone.tap(Phone.root(map), marker);
		Phone.tap(Phone.root(map), marker.substring(0, marker.indexOf(" - ")));
		return Phone.dialog();
	}

	/** The camera line the stand-in map shows, once the first camera change has run. */
	static String camera(MapSucursalActivity map) {
		// The camera line first ends in "zoom 12.0". Waiting until that changes means the first
		// camera update has run, so callers compare the final centre and zoom.
		Phone.until(() -> !Phone.texts(Phone.root(map)).get(2).endsWith("zoom 12.0"));
		return Phone.texts(Phone.root(map)).get(2);
	}

	@Test
	public void homeMapShowsTheNearestBranchesAndChecksInAtOneNearby() throws Exception {
		MyTabsActivity tabs = Tabs.open();
		Phone.tap(Phone.root(HomeTest.home(tabs)), "Más lugares");
		MapSucursalActivity map = App.screen(tabs, MyTabsActivity.idInicio, MapSucursalActivity.class);
		List<String> texts = Phone.texts(Phone.root(map));
		// Index 3 is the first marker line, so this checks that the nearest branch is listed
		// first.
		assertEquals("Librería Páginas - Páginas Zócalo", texts.get(3));
		assertTrue(texts.containsAll(List.of("Café Aroma - Aroma Centro", "Cine Estrella - Estrella Guadalajara")));

		// This branch is out of range, so the check-in is refused with a toast giving the
		// distance, 825 m. The dialog is dismissed by hand before the next marker is tapped.
		Dialog far = checkIn(map, "Café Aroma - Aroma Centro");
		Phone.tap(Phone.root(far), "Hacer Check-in");
		Phone.toastShown("Error. Estás a 825 m de Aroma Centro: acércate para hacer check-in");
		far.dismiss();

		Dialog near = checkIn(map, "Librería Páginas - Páginas Zócalo");
		// Ticking both sharing boxes sends this check-in down the Facebook and Twitter paths, and
		// the success toast and the closing dialog are still expected.
		near.findViewById(R.id.checkin_checkbox_facebook).performClick();
		near.findViewById(R.id.checkin_checkbox_twitter).performClick();
		Phone.tap(Phone.root(near), "Hacer Check-in");
		Phone.toastShown("Se ha realizado el Check-in con éxito!");
		Phone.until(() -> !near.isShowing());
		// The stub server's state records branch 301, which shows the check-in reached the server
		// and did not stop at the toast.
		assertTrue(ServerStub.state().contains("\"sucursal\": \"301\""));
	}

	@Test
	public void checkInFromMembresiasSharesOnFacebookTwitterAndFoursquare() throws Exception {
		// Called before Tabs.open, so these coordinates are in place when the screens start.
		Phone.on(19.418, -99.16);
		// Stores a stamp card (type "sellos") with id 1, so the wallet tab has a card whose Info
		// page leads to its branches.
		new TarjetaData(Phone.app()).saveTarjeta(1, "1", "", "Aroma Club", "0", "", "sellos", 0, "", "", 0, "", "");
		MyTabsActivity tabs = Tabs.open();
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		Phone.tap(Phone.root(App.screen(tabs, MyTabsActivity.idTarjetero, TarjeteroActivity.class)), "Info");
		PlacesActivity places = App.screen(tabs, MyTabsActivity.idTarjetero, PlacesActivity.class);
		// Sucursales is tapped only after its button turns visible, once the places page has
		// loaded.
		Phone.until(() -> places.findViewById(R.id.places_btn_sucs).getVisibility() == View.VISIBLE);
		Phone.tap(Phone.root(places), "Sucursales");
		MapSucursalActivity map = App.screen(tabs, MyTabsActivity.idTarjetero, MapSucursalActivity.class);

		Dialog checkin = checkIn(map, "Café Aroma - Aroma Roma");
		Phone.tap(Phone.root(checkin), "Hacer Check-in");
		Phone.toastShown("Se ha realizado el Check-in con éxito!");
		Phone.toastShown("Publicación Compartida");
		// Twitter is started for a result. Answering it with RESULT_OK lets the flow go on to the
		// Foursquare step.
		IntentForResult tweet = App.shadow(tabs).getNextStartedActivityForResult();
		assertEquals("com.twitter.android", tweet.intent.getPackage());
		assertEquals("Hice check-in en Aroma Roma - Café Aroma con LoyalKlip", tweet.intent.getStringExtra(Intent.EXTRA_TEXT));
		App.shadow(tabs).receiveResult(tweet.intent, Activity.RESULT_OK, new Intent());

		Phone.until(() -> ShadowDialog.getLatestDialog() instanceof FoursquareDialog);
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
		// Robolectric's WebView loads no pages, so the client callbacks are called by hand. The
		// callback URL carrying an access_token fragment comes first, then the check-in API page,
		// and together they lead to the Foursquare toast.
		shadowOf(page).getWebViewClient().onPageStarted(page, FoursquareDialog.CALLBACK_URL + "#access_token=t0k3n", null);
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://api.foursquare.com/v2/checkins/add");
		Phone.toastShown("Check-in en Foursquare realizado");
		Phone.until(() -> !checkin.isShowing());
		// Branch 102 differs from the home-map test's 301, which ties the recorded check-in to
		// this branch.
		assertTrue(ServerStub.state().contains("\"sucursal\": \"102\""));
	}

	@Test
	public void withNoFixTheMapCentresOnTheFirstBranch() {
		MyTabsActivity tabs = Tabs.open();
		PlacesActivity places = PlacesTest.places(tabs, 1);
		// Called after the places page has loaded and before the map opens, so the map starts with
		// no location and centres on the first branch at zoom 17.
		Tabs.noFix();
		Phone.tap(Phone.root(places), "Sucursales");
		MapSucursalActivity map = App.screen(tabs, MyTabsActivity.idInicio, MapSucursalActivity.class);
		assertEquals("19.43360, -99.14100  zoom 17.0", camera(map));
	}

	@Test
	public void withoutOpenGlEs2TheStaticMapComesFromTheServerAndZooms() {
		// The app then sees no OpenGL ES 2.0, so Sucursales opens StaticMapActivity.
		System.setProperty("host.gles2", "false");
		MyTabsActivity tabs = Tabs.open();
		Phone.tap(Phone.root(PlacesTest.places(tabs, 1)), "Sucursales");
		StaticMapActivity map = App.screen(tabs, MyTabsActivity.idInicio, StaticMapActivity.class);
		ImageView image = map.findViewById(R.id.staticmap_image);
		Phone.until(() -> image.getDrawable() instanceof BitmapDrawable);
		View area = map.findViewById(R.id.staticmap_layout);
		// The bitmap fetched from the server is as wide as the layout holding it.
		assertEquals(area.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		Phone.tap(Phone.root(map), "+");
		assertEquals(15, map.zoom);
	}

	@Test
	public void aBranchWithoutCoordinatesIsToldAsAnError() throws Exception {
		MyTabsActivity tabs = Tabs.open();
		PlacesActivity places = PlacesTest.places(tabs, 1);
		// App.server answers every path with the same JSON: a single branch whose latitud and
		// longitud are empty strings.
		HttpServer server = App.server(path -> "{\"errorcode\":\"0\",\"sucursales\":[{\"idsucursal\":\"101\",\"idempresa\":\"1\",\"nombre\":\"Aroma Roma\","
				+ "\"latitud\":\"\",\"longitud\":\"\",\"direccion\":\"\",\"nombre_empresa\":\"Café Aroma\",\"idfoursquare\":\"\"}]}");
		Phone.tap(Phone.root(places), "Sucursales");
		Phone.toast("No pudo obtenerse resultados");
		// Stops the server with zero delay before the last check.
		server.stop(0);
		// The map never opens: after the error toast, the places page is still the top screen of
		// the inicio tab.
		assertTrue(App.top(tabs, "inicio") == places);
	}
}
