/*
 * Tests TarjetaData on the Robolectric application's database, starting from one card "m1" with
 * one reward "r1" saved in setUp. The tests cover refusing a second card with the same id,
 * deleting a card together with its rewards, marking favourites, and limiting scans by the day.
 * They also cover the pending queue's kinds and order, and opening a database left at schema
 * version 4.
 */
package com.renroza.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renroza.objects.Pendiente;
import com.renroza.objects.RewardCard;

/** The wallet kept on the phone: cards, their rewards, history and the queue of unsent transactions. */
@RunWith(RobolectricTestRunner.class)
public class TarjetaDataTest {

	/**
	 * Fresh for each test, and replaced in the upgrade test once the old database is built.
	 */
	TarjetaData data;

	@Before
	public void setUp() {
		data = new TarjetaData(RuntimeEnvironment.getApplication());
		// Every test starts with this card, so any other card a test saves is extra.
		data.saveTarjeta(1, "m1", "", "Cafe Sello", "", "", "", 0, "", "Sellos", 0, "", "");
		data.saveReward("r1", "m1", "Cafe gratis", "", 2, 5, "", 0, "", "", "", "", "", "", "", true);
	}

	@Test
	public void aCardKeepsItsRewardsUntilItIsDeleted() {
		assertTrue(data.hayTarjeta("m1"));
		// Saving an id that is already stored returns -1 and keeps the first card.
		assertEquals(-1, data.saveTarjeta(1, "m1", "", "Otra", "", "", "", 0, "", "", 0, "", ""));
		data.addSello("r1", 3);
		// The 3 passed to addSello is the count read back.
		assertEquals(3, data.searchRewardById("r1", "m1").getCantActual());

		// Deleting the card also removes the rewards stored under "m1", which queryRewards then
		// shows.
		assertTrue(data.deleteTarjeta("m1"));
		assertFalse(data.hayTarjeta("m1"));
		assertTrue(data.queryRewards("m1").isEmpty());
	}

	@Test
	public void favouritesAreOnlyTheMarkedCards() {
		data.saveTarjeta(2, "m2", "", "Puntos", "", "", "pts", 10, "", "", 0, "", "");
		data.updateFavorito("m2", true);
		assertEquals(1, data.queryTarjetasFavoritas().size());
		assertEquals("m2", data.queryTarjetasFavoritas().get(0).getId());
		data.updateFavorito("m2", false);
		assertTrue(data.queryTarjetasFavoritas().isEmpty());
	}

	@Test
	public void aScanOfTodayLimitsTheCardForTheDayOnly() {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("es", "MX"));
		// 86400000 ms is one day, so this scan is two days old and sets no limit.
		data.saveHistorial("r1", "Cafe gratis", "m1", true, 1, format.format(new Date(System.currentTimeMillis() - 86400000L * 2)));
		assertFalse(data.hayRestriccion24hrs("m1", "r1", true));

		data.saveHistorial("r1", "Cafe gratis", "m1", true, 1, format.format(new Date()));
		assertTrue(data.hayRestriccion24hrs("m1", "r1", true));
		// The two-argument form asks about the card as a whole, without naming a reward.
		assertTrue(data.hayRestriccion24hrs("m1", true));
		// The boolean chooses the kind of movement, and only scans were saved.
		assertFalse("a redemption is another kind", data.hayRestriccion24hrs("m1", false));
		// Both history rows are listed, the old one and today's.
		assertEquals(2, data.queryMovimientosByTarjeta("m1", true).size());
	}

	@Test
	public void queuedTransactionsKeepTheirKindUntilCleared() {
		// Queued first as an abono, so the list holds it at index 0 with tipo 0 and the redemption
		// after it with tipo 1.
		data.addAbondoPendiente("u1", "r1", 1, "s1", "m1", "qr-a");
		data.addRedencionPendiente("u1", "r1", 5, "s1", "m1", "qr-b");

		Pendiente first = data.getPendientes().get(0);
		assertEquals(0, first.getTipo());
		assertEquals(1, data.getPendientes().get(1).getTipo());

		// The return value is the number of rows removed, 1 for one existing id.
		assertEquals(1, data.deletePendiente(first.getId()));
		assertEquals(1, data.getPendientes().size());
		assertEquals("qr-b", data.getPendientes().get(0).getCodigo());
	}

	@Test
	public void aVersion4WalletUpgradesWithItsCardsAndRewards() {
		// The open helper is closed before its database file is deleted and rebuilt.
		data.close();
		Context app = RuntimeEnvironment.getApplication();
		// The tables are built by hand in the older layout, with its own column names, so that
		// opening TarjetaData at version 4 runs its upgrade.
		app.deleteDatabase("DB_TARJETAS");
		SQLiteDatabase old = app.openOrCreateDatabase("DB_TARJETAS", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE TarjetaData (tar_id TEXT PRIMARY KEY, imagen TEXT, imagenid INTEGER, titulo TEXT, autorizacion TEXT, requisito TEXT, vencimiento TEXT,"
				+ " inicio TEXT, idcode TEXT, nombre_comp TEXT, web_usr TEXT, web_pwd TEXT, telefono TEXT, puntos TEXT, notas TEXT, data_sent TEXT)");
		old.execSQL("CREATE TABLE RewardsData (rew_id TEXT, titulo TEXT, descripcion TEXT, cant_acual INTEGER, cant_necesiaria INTEGER, idtarjeta TEXT, fecha_termina TEXT,"
				+ " tipo_caducidad INTEGER, imagen TEXT, tipo TEXT, imagen_fondo TEXT, imagen_sello TEXT, sucursales TEXT, nueva INTEGER, info TEXT)");
		old.execSQL("CREATE TABLE HistorialData (his_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, abono INTEGER, fecha TEXT, idtarjeta TEXT, idreward TEXT,"
				+ " nombre_reward TEXT, puntos INTEGER)");
		old.execSQL("INSERT INTO TarjetaData (tar_id, titulo, puntos) VALUES ('m1', 'Cafe Sello', '0')");
		old.execSQL("INSERT INTO RewardsData (rew_id, titulo, idtarjeta, cant_acual, cant_necesiaria) VALUES ('r1', 'Cafe gratis', 'm1', 2, 5)");
		// This version is what makes the new TarjetaData upgrade rather than create the tables.
		old.setVersion(4);
		old.close();

		data = new TarjetaData(app);
		assertEquals("Cafe Sello", data.searchTarjeta("m1").getNombre());
		RewardCard reward = data.searchRewardById("r1", "m1");
		assertEquals(2, reward.getCantActual());
		// The upgrade gives a reward that lacked a modification stamp the fixed value asserted
		// here.
		assertEquals("01-07-2014 00:00:00", reward.getFechamodif());
	}
}
