/*
 * Robolectric tests of BgTasks.verificarPendientes, which sends what the phone queued to
 * ServerStub as user 1. setUp resets the server's state and writes its address and the user id
 * into the app's preferences. Each test queues work in TarjetaData, calls verificarPendientes
 * once, then checks both the local queue and the server's state.
 */
package com.renroza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.renroza.database.TarjetaData;
import com.renroza.loyalklip.R;

import stubserver.ServerStub;

/** What the app could not send waits in the phone and goes once the server takes it. */
@RunWith(RobolectricTestRunner.class)
public class BgTasksTest {

	Context con;
	TarjetaData data;

	@Before
	public void setUp() throws Exception {
		ServerStub.reset();
		con = RuntimeEnvironment.getApplication();
		con.getSharedPreferences(con.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
				.putString(con.getString(R.string.pref_server_url), ServerStub.BASE)
				.putString(con.getString(R.string.pref_user_id), "1").commit();
		data = new TarjetaData(con);
	}

	@Test
	public void aQueuedTransactionIsClearedOnceAcceptedAndKeptWhileRefused() throws Exception {
		// One stamp and one redemption of 8, each with a QR code built for membership 1, reward 11
		// and branch 101.
		data.addAbondoPendiente("1", "11", 1, "101", "1", ServerStub.codigo("abonar", "1", "11", "101", 1));
		data.addRedencionPendiente("1", "11", 8, "101", "1", ServerStub.codigo("redimir", "1", "11", "101", 8));

		BgTasks.verificarPendientes(con);

		// The redemption is refused for lack of stamps and stays queued, with type 1, while the
		// stamp is accepted and cleared, bringing reward 11 to 4 stamps.
		assertEquals("the redemption lacks stamps", 1, data.getPendientes().size());
		assertEquals(1, data.getPendientes().get(0).getTipo());
		assertEquals(4, stamps("1", "11"));
	}

	@Test
	public void aCustomCardNotYetSentIsSentOnce() throws Exception {
		data.saveTarjetaCustom("777", "", 2, "Biblioteca", "Ciudad", "B-42", "", "", "", "", "", 0, "", "1");

		BgTasks.verificarPendientes(con);

		// The card is marked sent locally, and its code B-42 shows up on the server.
		assertEquals("0", data.searchTarjetaDataSent("777"));
		assertTrue(ServerStub.state().contains("B-42"));
	}

	/**
	 * Reads the stamp count for a reward from the first membership of the user in the server's
	 * state, or fails when that user is missing.
	 */
	private int stamps(String idUsuario, String idRecompensa) throws Exception {
		JSONArray users = new JSONObject(ServerStub.state()).getJSONArray("usuarios");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("id").equals(idUsuario))
				return users.getJSONObject(i).getJSONArray("membresias").getJSONObject(0).getJSONObject("sellos").getInt(idRecompensa);
		throw new AssertionError("no user " + idUsuario);
	}
}
