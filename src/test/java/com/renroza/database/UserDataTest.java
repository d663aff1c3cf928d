/*
 * Tests UserData's profile on the Robolectric application. The basic data, the address and the
 * occupation are each saved by their own call, and each getter returns its part as an array. A
 * state saved alone starts an address with blanks and country "1". isMissinData maps required keys
 * to the labels of the empty fields.
 */
package com.renroza.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile kept on the phone: each part saved alone keeps the others. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

	@Test
	public void eachPartOfTheProfileKeepsTheOthers() {
		UserData user = new UserData(RuntimeEnvironment.getApplication());
		assertNull(user.getInfoBasica());
		// With no address saved, the country id reads "-1".
		assertEquals("-1", user.getIdPais());

		user.saveDataUser("Ana", "Lopez", "Ruiz", "01/02/1990", "F", "1", "5512345678", "");
		// The ninth argument is the country id, and getDomicilio's index 4 holds the fifth
		// argument, the colonia.
		user.saveDataDomicilio("06700", "CDMX", "Cuauhtemoc", "Mexico", "Roma", "Orizaba", "10", "", "2");
		user.saveDataOcupacion("Ingeniera", "3", "");

		assertArrayEquals(new String[] { "Ana", "Lopez", "Ruiz", "01/02/1990", "F", "1", "5512345678", "" },
				user.getInfoBasica());
		assertEquals("Roma", user.getDomicilio()[4]);
		assertEquals("2", user.getIdPais());
		assertEquals("Ingeniera", user.getOcupacion()[0]);
	}

	@Test
	public void aStateSavedFirstLeavesTheRestOfTheAddressBlank() {
		UserData user = new UserData(RuntimeEnvironment.getApplication());
		user.saveDataEstado("Jalisco");
		// The state sits at index 1 and the country defaults to "1" at index 8.
		assertArrayEquals(new String[] { "", "Jalisco", "", "", "", "", "", "", "1" }, user.getDomicilio());
	}

	@Test
	public void missingDataListsTheEmptyRequiredFields() {
		UserData user = new UserData(RuntimeEnvironment.getApplication());
		// Keys come comma separated with a "c" prefix, and each empty field is returned as its
		// label, in the order the keys were given.
		assertEquals(Arrays.asList("Nombre", "Ciudad", "Calle"), user.isMissinData("cnombre,cciudad,ccalle"));

		user.saveDataUser("Ana", "", "Ruiz", "", "F", "", "", "");
		// csexo is left out because "F" was saved, while the empty apellido paterno is listed.
		assertEquals(Arrays.asList("Apellido Paterno", "Calle"), user.isMissinData("cnombre,capaterno,ccalle,csexo"));
	}
}
