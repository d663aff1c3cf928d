package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.widget.Gallery;

import com.renroza.host.Phone;

import stubserver.ServerStub;

/** The Klip tab: scanning a shop's QR code. */
@RunWith(RobolectricTestRunner.class)
public class KlipScanTest {

	MyTabsActivity tabs;

	@Before
	public void signIn() throws Exception {
		tabs = Ana.signIn();
	}

	@Test
	public void aStampCodeAddsAStampToTheCard() throws Exception {
		// Operation, membership 1, reward 11, branch 101, one stamp.
		AlertDialog alert = Ana.klip(tabs, Ana.qr("abonar", "1", "11", "101", 1));
		assertEquals("Nuevo Sello|!Felicidades!, tus sellos se abonarán a tu membresía Aroma Club|Aceptar", Ana.text(alert));
		Ana.press(alert, "Aceptar");
		RewardsActivity card = App.screen(tabs, MyTabsActivity.idTarjetero, RewardsActivity.class);
		assertEquals("Café americano gratis", Ana.shown(card, R.id.rewards_lbl_title));
		// One stamp takes the count from 3 to 4; the server's copy follows later.
		assertEquals(4, Ana.data().searchRewardById("11", "1").getCantActual());
		Phone.until(() -> Ana.served("1").optJSONObject("sellos").optInt("11") == 4);
	}

	@Test
	public void aPointsCodeCountsThePointsUpOnTheCard() throws Exception {
		AlertDialog alert = Ana.klip(tabs, Ana.qr("abonar", "3", "0", "301", 30));
		assertEquals("Nuevos puntos|!Felicidades!, se abonarán 30 puntos a tu membresía Lectores Páginas|Aceptar", Ana.text(alert));
		Ana.press(alert, "Aceptar");
		RewardPuntosActivity card = App.screen(tabs, MyTabsActivity.idTarjetero, RewardPuntosActivity.class);
		// Lets the points label count up to its final value; a second alert then lists the rewards
		// now redeemable.
		Ana.later(4000);
		// 120 + 30 = 150.
		assertEquals("150 puntos", Ana.shown(card, R.id.rewpoints_lbl_puntos));
		assertEquals("!Enhorabuena!|Ya puedes canjear las siguientes recompensas\n- Separador de regalo|Aceptar", Ana.text(Ana.alert()));
		assertEquals(150, Ana.data().searchTarjeta("3").getPuntos());
		Phone.until(() -> Ana.served("3").optInt("puntos") == 150);
	}

	@Test
	public void aRedeemCodeRedeemsTheRewardAndShowsTheCard() throws Exception {
		AlertDialog alert = Ana.klip(tabs, Ana.qr("redimir", "3", "31", "301", 50));
		assertEquals("Premio completado|!Felicidades!, el canje de la membresía Lectores Páginas se ha realizado|Aceptar", Ana.text(alert));
		Ana.press(alert, "Aceptar");
		RewardPuntosActivity card = App.screen(tabs, MyTabsActivity.idTarjetero, RewardPuntosActivity.class);
		// 120 − 50 = 70.
		assertEquals("70 puntos", Ana.shown(card, R.id.rewpoints_lbl_puntos));
		Phone.until(() -> Ana.served("3").optInt("puntos") == 70);
	}

	@Test
	public void aMembershipCodeShowsTheCardOrOffersToAddIt() throws Exception {
		Ana.tab(tabs, MyTabsActivity.idAbonar);
		// A membership code for a card the user holds opens the wallet with that card selected;
		// below, one for a card not held opens its page offering to add it.
		Ana.scan(tabs, Ana.qr("mmb", "3", "0", "0", 0));
		TarjeteroActivity wallet = App.screen(tabs, MyTabsActivity.idTarjetero, TarjeteroActivity.class);
		Phone.until(() -> "Lectores Páginas".equals(((Gallery) wallet.findViewById(R.id.gallery1)).getSelectedItem().toString()));

		Ana.tab(tabs, MyTabsActivity.idAbonar);
		Ana.scan(tabs, Ana.qr("mmb", "5", "0", "0", 0));
		TarjetaDetalleActivity offer = App.screen(tabs, MyTabsActivity.idTarjetero, TarjetaDetalleActivity.class);
		Phone.until(() -> Phone.texts(Phone.root(offer)).contains("Tu quinto lavado es gratis."));
		assertEquals("Burbujas", Ana.shown(offer, R.id.tarjetadetalle_label_title));
	}

	@Test
	public void aRewardCodeDownloadsARewardThePhoneLacks() throws Exception {
		// With reward 12 gone from the phone, a stamp-list code asks to download it; accepting
		// brings it back with 10 stamps needed.
		Ana.data().deleteReward("12");
		AlertDialog alert = Ana.klip(tabs, Ana.qr("sellos", "1", "12", "0", 0));
		assertEquals("Aviso|¿Desea descargar esta recompensa?|Cancelar|Aceptar", Ana.text(alert));
		Ana.press(alert, "Aceptar");
		RewardsActivity card = App.screen(tabs, MyTabsActivity.idTarjetero, RewardsActivity.class);
		Phone.until(() -> "Rebanada de pastel".equals(Ana.shown(card, R.id.rewards_lbl_title)));
		assertEquals(10, Ana.data().searchRewardById("12", "1").getCantNecesaria());
	}

	@Test
	public void aScanTheServerDoesNotConfirmIsQueuedAndSentLater() throws Exception {
		String url = Phone.app().getString(R.string.prod_url);
		// Port 1 on localhost is expected to have no listener, so the scan cannot be confirmed: it
		// is queued as pending while the local count already reads 4 and the server stays at 3.
		App.pref(R.string.pref_server_url, "http://127.0.0.1:1/");
		Ana.press(Ana.klip(tabs, Ana.qr("abonar", "1", "11", "101", 1)), "Aceptar");
		Phone.until(() -> Ana.data().getPendientes().size() == 1);
		assertEquals(4, Ana.data().searchRewardById("11", "1").getCantActual());
		assertEquals(3, Ana.served("1").optJSONObject("sellos").optInt("11"));

		App.pref(R.string.pref_server_url, url);
		// Pausing and resuming the tabs, with the real address back, sends the queue.
		Ana.running.pause().resume();
		Phone.until(() -> Ana.data().getPendientes().isEmpty());
		assertEquals(4, Ana.served("1").optJSONObject("sellos").optInt("11"));
	}

	@Test
	public void aStampCountsOnlyAtABranchOfItsRewardAndNearIt() throws Exception {
		// Branch 103 does not offer reward 11.
		assertEquals("!Ooops!|La recompensa no es válida en la sucursal|Aceptar", Ana.answer(tabs, Ana.qr("abonar", "1", "11", "103", 1)));
		// codes that ask to be within 200 m of the branch: Aroma Roma is 2.6 km away, Aroma Centro is here
		assertEquals("!Ooops!|Hemos detectado que estas lejos de la sucursal. Te sugerimos activar tu GPS.|Aceptar",
				Ana.answer(tabs, ServerStub.codigo("abonar", "1", "11", "102", 1, 200, 19.4180, -99.1600)));
		// The position given is the one signIn puts the phone at, within 200 m, so the stamp is
		// taken; only the dialog title is compared.
		assertEquals("Nuevo Sello", Ana.answer(tabs, ServerStub.codigo("abonar", "1", "11", "101", 1, 200, 19.4336, -99.1410)).split("[|]")[0]);
		Phone.until(() -> Ana.served("1").optJSONObject("sellos").optInt("11") == 4);
	}

	@Test
	public void aOnceADayRewardTakesOneStampADay() throws Exception {
		// A stamp for reward 12 dated one day back, in the date format the history keeps; the
		// first scan today passes, the second is refused.
		String yesterday = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("es", "MX")).format(new Date(System.currentTimeMillis() - 86400000L));
		Ana.data().saveHistorial("12", "Rebanada de pastel", "1", true, 1, yesterday);
		assertEquals("Nuevo Sello", Ana.answer(tabs, Ana.qr("abonar", "1", "12", "101", 1)).split("[|]")[0]);
		assertTrue(Ana.answer(tabs, Ana.qr("abonar", "1", "12", "101", 1)).startsWith("!Ooops!|Solo es posible abonar una vez por d"));
		// One accepted stamp brings reward 12 to 10.
		assertEquals(10, Ana.data().searchRewardById("12", "1").getCantActual());
		Phone.until(() -> Ana.served("1").optJSONObject("sellos").optInt("12") == 10);
	}

	@Test
	public void aOnceADayPointsCardTakesOneCreditADay() throws Exception {
		// Turns off both social-network checks.
		App.pref(R.string.pref_seg_check_facebook, false);
		App.pref(R.string.pref_seg_check_twitter, false);
		// Adds membership 4 from its page; a dialog with "Continuar" follows the toast.
		Ana.page(tabs, "4").findViewById(R.id.tarjetadetalle_btn_agregar).performClick();
		Phone.toast("Tarjeta agregada");
		Ana.press(ShadowDialog.getLatestDialog(), "Continuar");
		assertEquals("Nuevos puntos", Ana.answer(tabs, Ana.qr("abonar", "4", "0", "401", 4)).split("[|]")[0]);
		// A second credit the same day is refused, so the server keeps the first 4 points.
		assertEquals("!Ooops!|Solo es posible abonar una vez por día con esta membresía|Aceptar", Ana.answer(tabs, Ana.qr("abonar", "4", "0", "401", 4)));
		Phone.until(() -> Ana.served("4").optInt("puntos") == 4);
	}
}
