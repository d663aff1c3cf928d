/*
 * Covers a stamp card (card 1, rewards 11 and 12, branch 101) and a points card (card 3, rewards
 * 31 and 32, branch 301) in the wallet tab, signed in through Ana.signIn before each test. Stamps
 * are counted from the drawn stamp pictures of the gallery's selected reward, and points rewards
 * are read from their list rows and progress wheels. Redemption runs by scanning codes built with
 * Ana.qr or ServerStub.codigo, then checking the alert text and what the stub server and the local
 * store hold. Native graphics mode gives bitmaps real pixels, which decoding the QR image needs.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.renroza.host.Phone;
import com.renroza.objects.RewardCard;
import com.renroza.objects.TarjetaNueva;
import com.todddavies.components.progressbar.ProgressWheel;

import stubserver.ServerStub;

/** A stamp card and a points card: their rewards, and redeeming them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardsTest {

	/**
	 * Set anew before each test by signIn, and every test and helper works on these tabs.
	 */
	MyTabsActivity tabs;

	@Before
	public void signIn() throws Exception {
		tabs = Ana.signIn();
	}

	/** Taps the reward at position on a points card, once the list shows. */
	static void tapReward(RewardPuntosActivity card, int position) {
		ListView list = (ListView) card.findViewById(R.id.list);
		// The points card lists two rewards, and the click waits until both rows are laid out so
		// getChildAt finds the one at position.
		Phone.until(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The stamps the reward on show has, once its pictures are in. */
	static int stamps(RewardsActivity card) {
		// Each stamp slot has a top image with id sello_img_top, and a slot counts as stamped when
		// that image has a drawable. For the stamp card this reaches 3 on the first reward and 9
		// on the second.
		List<View> tops = new ArrayList<>();
		collect(((Gallery) card.findViewById(R.id.gallery1)).getSelectedView(), tops);
		int inked = 0;
		for (View top : tops)
			if (((ImageView) top).getDrawable() != null)
				inked++;
		return inked;
	}

	static void collect(View view, List<View> tops) {
		// A depth-first walk over the view and every descendant, collecting each view that has the
		// stamp-top id.
		if (view.getId() == R.id.sello_img_top)
			tops.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), tops);
	}

	@Test
	public void aStampCardShowsEachRewardWithItsStamps() throws Exception {
		RewardsActivity card = Ana.open(tabs, 0, RewardsActivity.class);
		// Stamp pictures load asynchronously, so the test waits for the count instead of reading
		// it once.
		Phone.until(() -> stamps(card) == 3);
		assertEquals("Café americano gratis", Ana.shown(card, R.id.rewards_lbl_title));
		// The first text of the reward on show is its expiry line.
		assertTrue(Phone.texts(((Gallery) card.findViewById(R.id.gallery1)).getSelectedView()).get(0).startsWith("Vence en: "));
		((Gallery) card.findViewById(R.id.gallery1)).setSelection(1);
		Phone.until(() -> stamps(card) == 9);
		assertEquals("Rebanada de pastel", Ana.shown(card, R.id.rewards_lbl_title));
	}

	@Test
	public void rewardsAboutToExpireAreAnnouncedAndExpiredOnesRemoved() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// Each row holds a reward id, a card id and a new expiry day in yyyyMMdd. Reward 11
		// expires three days from now (3 × 86400000 ms ahead), and rewards 12 and 32 expired
		// yesterday.
		for (String[] change : new String[][] { { "11", "1", day.format(new Date(System.currentTimeMillis() + 3 * 86400000L)) },
				{ "12", "1", day.format(new Date(System.currentTimeMillis() - 86400000L)) }, { "32", "3", day.format(new Date(System.currentTimeMillis() - 86400000L)) } }) {
			RewardCard reward = Ana.data().searchRewardById(change[0], change[1]);
			reward.setFecha_caduca(change[2]);
			// The reward is deleted and saved again, so the stored row carries the new date.
			Ana.data().deleteReward(change[0]);
			Ana.data().saveReward(reward);
		}
		RewardsActivity card = Ana.open(tabs, 0, RewardsActivity.class);
		// Opening the stamp card announces both changes, 11 expiring in 3 days and 12 expired.
		// Reward 12 is then removed, which leaves one reward in the gallery.
		assertEquals("Aviso|- La recompensa Café americano gratis caduca en 3 días\n- La recompensa Rebanada de pastel ha caducado\n|Aceptar",
				Ana.text(Ana.alert()));
		assertEquals(1, ((Gallery) card.findViewById(R.id.gallery1)).getCount());
		Phone.tap(Phone.root(card), "Atrás");
		// The points card does the same for 32, leaving only 31 in its list.
		RewardPuntosActivity points = Ana.open(tabs, 1, RewardPuntosActivity.class);
		assertTrue(Ana.text(Ana.alert()).contains("ha caducado"));
		assertEquals(1, ((ListView) points.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(null, Ana.data().searchRewardById("12", "1"));
		// With reward 12 gone from the local store, a stamp code for it is refused.
		assertEquals("!Ooops!|No cuenta con la recompensa en estos momentos|Aceptar", Ana.answer(tabs, Ana.qr("abonar", "1", "12", "101", 1)));
	}

	@Test
	public void aCardOpenedWithoutAnAnswerFromTheServerSaysSo() {
		Gallery cards = (Gallery) Ana.tab(tabs, MyTabsActivity.idTarjetero).findViewById(R.id.gallery1);
		// The server address is switched to one that does not answer only after the first card's
		// picture is in. The card opening that follows is the request meant to fail.
		Phone.until(() -> ((TarjetaNueva) cards.getSelectedItem()).getImagen() != null);
		App.pref(R.string.pref_server_url, "http://127.0.0.1:1/");
		cards.performItemClick(cards.getSelectedView(), 0, 0);
		RewardsActivity card = App.screen(tabs, MyTabsActivity.idTarjetero, RewardsActivity.class);
		Phone.toast("No pudo obtenerse resultados");
		// The failed request ends with the error toast, and the header's progress bar is hidden,
		// not left showing.
		assertEquals(View.GONE, card.findViewById(R.id.progressBar_header).getVisibility());
	}

	@Test
	public void newRewardsComeFromTheServer() throws Exception {
		// With reward 12 removed locally, opening the card brings it back from the server: one new
		// reward, two in the gallery, and its stored title restored.
		Ana.data().deleteReward("12");
		RewardsActivity card = Ana.open(tabs, 0, RewardsActivity.class);
		Phone.toast("Hay 1 nuevas Recompensas!");
		assertEquals(2, ((Gallery) card.findViewById(R.id.gallery1)).getCount());
		assertEquals("Rebanada de pastel", Ana.data().searchRewardById("12", "1").getTitulo());
	}

	/** Reward 12 takes its tenth stamp by a Klip scan; the card shows it and offers to redeem it. */
	Dialog fullCard() {
		// Accepting a Klip scan of an "abonar" code for reward 12 at branch 101 adds one stamp,
		// taking it from 9 to 10, and the server records that.
		Ana.press(Ana.klip(tabs, Ana.qr("abonar", "1", "12", "101", 1)), "Aceptar");
		Phone.until(() -> Ana.served("1").optJSONObject("sellos").optInt("12") == 10);
		RewardsActivity card = App.screen(tabs, MyTabsActivity.idTarjetero, RewardsActivity.class);
		Phone.until(() -> Ana.endAnimations(Phone.root(card)) > 0);
		Dialog offer = Ana.alert();
		assertEquals("Canjear|!Felicidades, ya puedes cobrar tu recompensa!|Canjear después|Canjear ahora", Ana.text(offer));
		return offer;
	}

	@Test
	public void aFullCardIsRedeemedAtOnceByScanningTheShopsCode() throws Exception {
		Ana.press(fullCard(), "Canjear ahora");
		// The "redimir" code asks for 10 stamps, the count the full reward now holds.
		Ana.scan(tabs, Ana.qr("redimir", "1", "12", "101", 10));
		Dialog done = Ana.alert();
		assertEquals("Premio completado|!Felicidades!, el canje de la membresía Aroma Club se ha realizado|Aceptar", Ana.text(done));
		Ana.press(done, "Aceptar");
		RewardsActivity card = App.screen(tabs, MyTabsActivity.idTarjetero, RewardsActivity.class);
		// The redeemed reward leaves the gallery, which goes from two rewards to one, and the
		// server lists one redemption.
		assertEquals(1, ((Gallery) card.findViewById(R.id.gallery1)).getCount());
		Phone.until(() -> Ana.served("1").optJSONArray("canjeadas").length() == 1);
	}

	@Test
	public void aVisitIsRated() throws Exception {
		// Postponing the redemption opens the rating dialog for the visit.
		Ana.press(fullCard(), "Canjear después");
		Dialog rate = ShadowDialog.getLatestDialog();
		((RatingBar) rate.findViewById(R.id.ratingBar1)).setRating(4);
		((EditText) rate.findViewById(R.id.calif_txt_coment)).setText("El pastel de zanahoria, muy rico");
		Ana.press(rate, "Enviar calificación");
		Phone.toast("Gracias, su Calificación fue enviada");
		// The new rating is the fourth entry (index 3) of the stub server's comentarios: 4 stars,
		// branch 101, reward 12 and the comment text.
		JSONObject comment = new JSONObject(ServerStub.state()).getJSONArray("comentarios").getJSONObject(3);
		assertEquals("4 101 12 El pastel de zanahoria, muy rico", comment.getString("numstars") + " " + comment.getString("sucursal") + " "
				+ comment.getString("recompensa") + " " + comment.getString("comment"));
	}

	@Test
	public void aTappedRewardIsRedeemedByScanning() throws Exception {
		// Both sharing preferences are off before the full-card flow runs.
		App.pref(R.string.pref_seg_check_facebook, false);
		App.pref(R.string.pref_seg_check_twitter, false);
		Ana.press(fullCard(), "Canjear después");
		Ana.press(ShadowDialog.getLatestDialog(), "Continuar");
		Gallery rewards = (Gallery) App.top(tabs, MyTabsActivity.idTarjetero).findViewById(R.id.gallery1);
		// Gallery position 1 is reward 12, the full one, so tapping it asks to confirm the
		// redemption.
		rewards.performItemClick(rewards.getSelectedView(), 1, 1);
		Dialog sure = Ana.alert();
		assertEquals("Rebanada de pastel|¿Estas seguro de canjear tus sellos?|Cancelar|Aceptar", Ana.text(sure));
		Ana.press(sure, "Aceptar");
		Ana.scan(tabs, Ana.qr("redimir", "1", "12", "101", 10));
		assertEquals("Premio completado|!Felicidades!, el canje de la membresía Aroma Club se ha realizado|Aceptar", Ana.text(Ana.alert()));
		Phone.until(() -> Ana.served("1").optJSONArray("canjeadas").length() == 1);
	}

	@Test
	public void aRewardIsSharedByMail() throws Exception {
		RewardsActivity card = Ana.open(tabs, 0, RewardsActivity.class);
		((Gallery) card.findViewById(R.id.gallery1)).getSelectedView().findViewById(R.id.rew_btn_share).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		Phone.until(() -> Ana.text(menu).equals("Compartir por...|Facebook|Twitter|Correo electrónico"));
		Phone.choose(menu, "Correo electrónico");
		// Sharing by mail starts a chooser. The mail intent inside it has type message/rfc822 and
		// the sharing text.
		Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822 Estoy juntando sellos para Café americano gratis en Aroma Club con LoyalKlip",
				mail.getType() + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void myQrIdShowsMyUserId() throws Exception {
		Phone.tap(Phone.root(Ana.open(tabs, 0, RewardsActivity.class)), "Mi ID");
		IDQRActivity id = App.screen(tabs, MyTabsActivity.idTarjetero, IDQRActivity.class);
		ImageView qr = (ImageView) id.findViewById(R.id.idqr_image);
		Phone.until(() -> qr.getDrawable() != null);
		// The QR image decodes to "1", the signed-in user's id.
		assertEquals("1", Ana.decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
	}

	/** Each reward of a points card: title, the points it needs, its progress wheel in degrees. */
	static List<String> wheels(RewardPuntosActivity card) {
		ListView list = (ListView) card.findViewById(R.id.list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a new row for each item, so every reward is
			// read even when the list has not laid it out.
			View row = list.getAdapter().getView(i, null, list);
			ProgressWheel wheel = (ProgressWheel) Ana.find(row, ProgressWheel.class);
			// Each entry joins the row's first text (the title), the wheel's text (the points
			// needed) and the wheel's progress in degrees.
			out.add(Phone.texts(row).get(0) + " " + wheel.getText() + " " + wheel.getProgress());
		}
		return out;
	}

	@Test
	public void aPointsCardShowsItsPointsAndEachRewardsProgress() throws Exception {
		RewardPuntosActivity card = Ana.open(tabs, 1, RewardPuntosActivity.class);
		assertEquals("Lectores Páginas|Info|120 puntos|Desde: |2014/09/01", String.join("|", Phone.texts(Phone.root(card)).subList(1, 6)));
		// The degrees match the card's 120 points as a share of each reward's need, times 360: 120
		// / 50 × 360 = 864 and 120 / 300 × 360 = 144.
		assertEquals(Arrays.asList("Separador de regalo 50 864", "Libro de bolsillo 300 144"), wheels(card));
	}

	@Test
	public void aPointsRewardIsRedeemedByScanning() throws Exception {
		RewardPuntosActivity card = Ana.open(tabs, 1, RewardPuntosActivity.class);
		tapReward(card, 0);
		Dialog offer = Ana.alert();
		// Reward 31 needs 50 of the card's 120 points, so its offer says it can be redeemed.
		assertEquals("Separador de regalo|Separador de piel grabado.\n- !Ya puedes canjear esta recompensa! -|Cerrar|Canjear", Ana.text(offer));
		Ana.press(offer, "Canjear");
		Ana.scan(tabs, Ana.qr("redimir", "3", "31", "301", 50));
		Ana.press(Ana.alert(), "Aceptar");
		// Redeeming 50 points leaves 120 − 50 = 70, both on screen and on the server.
		assertEquals("70 puntos", Ana.shown(card, R.id.rewpoints_lbl_puntos));
		Phone.until(() -> Ana.served("3").optInt("puntos") == 70);
	}

	@Test
	public void aRedemptionCodeFarFromItsBranchIsRefused() throws Exception {
		tapReward(Ana.open(tabs, 1, RewardPuntosActivity.class), 0);
		Ana.press(Ana.alert(), "Canjear");
		// a code that asks to be within 200 m of a branch 2.6 km away
		Ana.scan(tabs, ServerStub.codigo("redimir", "3", "31", "301", 50, 200, 19.4180, -99.1600));
		assertEquals("!Ooops!|Hemos detectado que estas lejos de la sucursal. Te sugerimos activar tu GPS.|Aceptar", Ana.text(Ana.alert()));
		// The refusal leaves the card's stored points at 120.
		assertEquals(120, Ana.data().searchTarjeta("3").getPuntos());
	}

	@Test
	public void aRewardIsNotRedeemedWithoutEnoughStampsOrPoints() throws Exception {
		// Reward 11 holds 3 stamps, so a code asking for 8 is refused. Reward 32 needs 300 points
		// while the card has 120.
		assertEquals("!Ooops!|Aun no puedes canjear esta recompensa. Sigue participando acumulando sellos.|Aceptar",
				Ana.answer(tabs, Ana.qr("redimir", "1", "11", "101", 8)));
		assertEquals("!Ooops!|Aun no puedes canjear esta recompensa. Sigue participando acumulando tus puntos.|Aceptar",
				Ana.answer(tabs, Ana.qr("redimir", "3", "32", "301", 300)));
		// Tapping reward 32 tells the points still missing, 300 − 120 = 180, and the server's
		// balance stays at 120.
		tapReward(Ana.open(tabs, 1, RewardPuntosActivity.class), 1);
		assertEquals("Libro de bolsillo|Cualquier libro de bolsillo de la mesa de novedades.\n- Necesitas 180 puntos para canjear esta recompensa|Aceptar",
				Ana.text(Ana.alert()));
		assertEquals(120, Ana.served("3").optInt("puntos"));
	}

	@Test
	public void aCodeForAnotherRewardIsRefused() throws Exception {
		RewardPuntosActivity points = Ana.open(tabs, 1, RewardPuntosActivity.class);
		tapReward(points, 0);
		Ana.press(Ana.alert(), "Canjear");
		// The code names reward 32 while reward 31 was chosen, so it is refused.
		Ana.scan(tabs, Ana.qr("redimir", "3", "32", "301", 300));
		assertEquals("!Ooops!|El código de canje no es el correcto.|Aceptar", Ana.text(Ana.alert()));

		Phone.tap(Phone.root(points), "Atrás");
		RewardsActivity stamps = Ana.open(tabs, 0, RewardsActivity.class);
		Gallery rewards = (Gallery) stamps.findViewById(R.id.gallery1);
		// Reward 11 is not full, so tapping it offers to go and add stamps.
		rewards.performItemClick(rewards.getSelectedView(), 0, 0);
		Dialog notYet = Ana.alert();
		Ana.press(notYet, "Ir a abonar");
		// This "abonar" code is for reward 12, which does not match the chosen reward 11.
		Ana.scan(tabs, Ana.qr("abonar", "1", "12", "101", 1));
		assertEquals("!Ooops!|El código escaneado no corresponde a la recompensa seleccionada.|Aceptar", Ana.text(Ana.alert()));
		// Neither refused scan changed the stamp counts: 3 for reward 11 and 9 for reward 12.
		assertEquals(3, Ana.data().searchRewardById("11", "1").getCantActual());
		assertEquals(9, Ana.data().searchRewardById("12", "1").getCantActual());
	}
}
