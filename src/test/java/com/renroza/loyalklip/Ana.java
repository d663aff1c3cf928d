package com.renroza.loyalklip;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.renroza.database.TarjetaData;
import com.renroza.host.Phone;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.objects.TarjetaNueva;
import com.renroza.web.WSSyncDatos;

import stubserver.ServerStub;

/** Ana (user 1 of the server's data) on her phone: signed in, her cards synced, in the tabs. */
class Ana {

	/** At Aroma Centro, branch 101 of Aroma Club. */
	static final double LAT = 19.4336, LNG = -99.1410;

	static TarjetaData data() {
		return new TarjetaData(Phone.app());
	}

	/** Signed in as user id, the data synced from the server as the app syncs it; the tabs open on Inicio. */
	static MyTabsActivity signIn(String id) throws Exception {
		App.fresh(LAT, LNG);
		App.pref(R.string.pref_server_url, Phone.app().getString(R.string.prod_url));
		App.pref(R.string.pref_user_id, id);
		App.pref(R.string.pref_seg_verif, true);
		boolean[] done = { false };
		WSSyncDatos sync = new WSSyncDatos(Robolectric.buildActivity(Activity.class).setup().get());
		sync.setGenericListener(new WSGenericListener() {
			public void success() {
				done[0] = true;
			}

			public void error(String code, String text) {
				done[0] = true;
			}
		});
		sync.execute();
		Phone.until(() -> done[0]);
		running = Robolectric.buildActivity(MyTabsActivity.class, new Intent(Phone.app(), MyTabsActivity.class)).setup();
		Phone.until(() -> true);
		return running.get();
	}

	/** The tabs as the system runs them (to leave the app and come back). */
	static ActivityController<MyTabsActivity> running;

	static MyTabsActivity signIn() throws Exception {
		return signIn("1");
	}

	/** Opens a tab as a tap on it would, and gives the screen on top. */
	static Activity tab(MyTabsActivity tabs, String tab) {
		tabs.getTabHost().setCurrentTabByTag(tab);
		Phone.until(() -> true);
		return App.top(tabs, tab);
	}

	/** In the stand-in scanner the app opened: types the shop's code, OK; the result goes back to the tabs. */
	static void scan(MyTabsActivity tabs, String code) {
		Activity capture = Phone.next();
		((EditText) find(Phone.root(capture), EditText.class)).setText(code);
		Phone.tap(Phone.root(capture), "OK");
		ShadowActivity shadow = shadowOf(capture);
		App.shadow(tabs).receiveResult(capture.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Opens the Klip tab (which opens the scanner), scans the code and gives the answer the app shows. */
	static AlertDialog klip(MyTabsActivity tabs, String code) {
		if (MyTabsActivity.idAbonar.equals(tabs.getTabHost().getCurrentTabTag()))
			tab(tabs, MyTabsActivity.idInicio);
		tab(tabs, MyTabsActivity.idAbonar);
		scan(tabs, code);
		return alert();
	}

	/** What the app answers to a code scanned in the Klip tab. */
	static String answer(MyTabsActivity tabs, String code) {
		return text(klip(tabs, code));
	}

	/** Opens the card at position in the wallet, once its picture shows, and gives its screen. */
	static <T extends Activity> T open(MyTabsActivity tabs, int position, Class<T> type) {
		Gallery cards = (Gallery) tab(tabs, MyTabsActivity.idTarjetero).findViewById(R.id.gallery1);
		cards.setSelection(position);
		Phone.until(() -> ((TarjetaNueva) cards.getSelectedItem()).getImagen() != null);
		cards.performItemClick(cards.getSelectedView(), position, position);
		return App.screen(tabs, MyTabsActivity.idTarjetero, type);
	}

	/** The page of a membership, reached by scanning its code, once it can be added. */
	static TarjetaDetalleActivity page(MyTabsActivity tabs, String idm) {
		tab(tabs, MyTabsActivity.idAbonar);
		scan(tabs, qr("mmb", idm, "0", "0", 0));
		TarjetaDetalleActivity page = App.screen(tabs, MyTabsActivity.idTarjetero, TarjetaDetalleActivity.class);
		Phone.until(() -> page.findViewById(R.id.tarjetadetalle_btn_agregar).isEnabled());
		return page;
	}

	/** The text a TextView of the screen shows. */
	static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A shop's QR code (metros 0: no distance check). */
	static String qr(String operacion, String idmembresia, String idrecompensa, String idsucursal, int cantidad) {
		return ServerStub.codigo(operacion, idmembresia, idrecompensa, idsucursal, cantidad);
	}

	static View find(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The alert on top once background work is done (not a progress dialog). */
	static AlertDialog alert() {
		Phone.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** What a dialog shows, its texts joined by "|". */
	static String text(Dialog dialog) {
		return String.join("|", Phone.texts(Phone.root(dialog)));
	}

	/** Taps the dialog's button that shows text. */
	static void press(Dialog dialog, String text) {
		Phone.tap(Phone.root(dialog), text);
		Phone.until(() -> true);
	}

	/** Lets time pass on the phone (delayed steps, frames). */
	static void later(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the view animations under root run to their end, as the screen's frames would; gives how many there were. */
	static int endAnimations(View root) {
		int ended = 0;
		Animation a = root.getAnimation();
		if (a != null && !a.hasEnded()) {
			a.getTransformation(SystemClock.uptimeMillis() + 60000, new Transformation());
			ended++;
		}
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				ended += endAnimations(((ViewGroup) root).getChildAt(i));
		return ended;
	}

	/** The texts of each row a list shows. */
	static List<String> rows(AdapterView<?> list) {
		List<String> out = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			out.add(String.join("|", Phone.texts(adapter.getView(i, null, list))));
		return out;
	}

	/** Ana's card of membership idm as the server keeps it, or null. */
	static JSONObject served(String idm) {
		try {
			JSONArray cards = new JSONObject(ServerStub.state()).getJSONArray("usuarios").getJSONObject(0).getJSONArray("membresias");
			for (int i = 0; i < cards.length(); i++)
				if (cards.getJSONObject(i).getString("id").equals(idm))
					return cards.getJSONObject(i);
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The text of the barcode or QR code a bitmap shows, read across or, turned, top to bottom. */
	static String decode(Bitmap code) throws Exception {
		int w = code.getWidth(), h = code.getHeight();
		int[] pixels = new int[w * h], turned = new int[w * h];
		code.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				turned[x * h + y] = pixels[y * w + x];
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		} catch (NotFoundException e) {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(h, w, turned)))).getText();
		}
	}
}
