/*
 * Robolectric tests of signing up by e-mail and by Facebook, and of logging in by Facebook. setUp
 * installs empty id, mail and password, so no user is signed in and the stored user id reads "".
 * The Facebook user is read from a properties file whose path is held in a system property;
 * facebook writes that file, and tearDown clears the property so it cannot reach the next test.
 * Outcomes are checked in the server's record from App.serverUser, in the stored user id and in
 * the toasts shown.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.renroza.host.Phone;

/** Signing up by e-mail (terms, privacy text) and by Facebook, and logging in by Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	@Before
	public void setUp() throws Exception {
		App.fresh();
		App.installed("", "", "");
	}

	@After
	public void tearDown() {
		// Runs after every test, including those that fail before reaching their own cleanup.
		System.clearProperty("facebook.user.properties");
	}

	/** The sign-up screen as the login screen opens it. */
	private Activity registro() {
		// Phone.next returns the activity that the tap on "Registrarse" started.
		Phone.tap(Phone.root(App.start(LoginActivity.class)), "Registrarse");
		return Phone.next();
	}

	/** Fills the form, chooses the country at pais, sets the terms box and taps Registrarse. */
	private void register(Activity screen, String mail, String mail2, String pwd, String pwd2, int pais, boolean terms) {
		View r = Phone.root(screen);
		Phone.type(r, R.id.registro_txt_mail, mail);
		Phone.type(r, R.id.registro_txt_mail2, mail2);
		Phone.type(r, R.id.registro_txt_password, pwd);
		Phone.type(r, R.id.registro_txt_password2, pwd2);
		((Spinner) r.findViewById(R.id.spinPaises)).setSelection(pais);
		// performClick toggles the box, so calling this twice with terms true on the same screen
		// would leave it unchecked.
		if (terms)
			r.findViewById(R.id.registro_check_terminos).performClick();
		Phone.tap(r, "Registrarse");
	}

	/** Taps the Facebook button of screen's fragment; the stand-in user is given by the properties. */
	private void facebook(Activity screen, String properties) throws Exception {
		// deleteOnExit removes the temporary file when the JVM exits, not when the test ends.
		File file = File.createTempFile("facebook", ".properties");
		file.deleteOnExit();
		// Written as UTF-8 so accented names in the properties reach the reader intact.
		try (FileWriter out = new FileWriter(file, StandardCharsets.UTF_8)) {
			out.write(properties);
		}
		// Must be set before the click, because the click reads the file named by this property.
		System.setProperty("facebook.user.properties", file.getPath());
		Phone.root(screen).findViewById(R.id.login_button).performClick();
	}

	@Test
	public void emailSignUpShowsThePrivacyTextAndEntersTheTabs() throws Exception {
		Activity screen = registro();
		Phone.tap(Phone.root(screen), Phone.app().getString(R.string.title_terminos_y_condiciones));
		Dialog privacidad = Phone.dialog();
		// Waits for the accept button before reading the WebView, which is filled in only after
		// the dialog opens.
		Phone.until(() -> privacidad.findViewById(R.id.privacidad_btn_aceptar).getVisibility() == View.VISIBLE);
		// shadowOf gives the data of the last loadData call, which must hold the privacy heading.
		assertTrue(shadowOf((WebView) privacidad.findViewById(R.id.webView)).getLastLoadData().data.contains("Aviso de privacidad"));
		Phone.tap(Phone.root(privacidad), "Aceptar");
		assertFalse(privacidad.isShowing());

		// Country index 1 is a real country; index 0 is refused with "Seleccione su país".
		register(screen, "nuevo@ejemplo.com", "nuevo@ejemplo.com", "secreto9", "secreto9", 1, true);
		Phone.toast("Bienvenido");
		assertTrue(Phone.next() instanceof MyTabsActivity);
		JSONObject user = App.serverUser("nuevo@ejemplo.com");
		assertEquals(user.getString("id"), App.pref(R.string.pref_user_id));
		// The server record holds the password exactly as typed.
		assertEquals("secreto9", user.getString("pwd"));
	}

	@Test
	public void signUpChecksItsFieldsInOrder() {
		Activity screen = registro();
		// Each row is mail, repeated mail, password, repeated password, country index and expected
		// toast. Each row passes every earlier check and fails only the next one: row 3 has
		// matching mails but no password, row 4 has mismatched mails with a 7-character password,
		// and row 5's "corta" has 5 characters, under the 6-character minimum.
		String[][] cases = { { "", "", "", "", "1", "Escriba su correo electrónico" }, { "ana", "ana", "", "", "1", "Su correo electrónico no es válido" },
				{ "al@ejemplo.mx", "al@ejemplo.mx", "", "", "1", "Escriba su contraseña" }, { "al@ejemplo.mx", "bo@ejemplo.mx", "secreto", "secreto", "1", "Los correos electrónicos no concuerdan" },
				{ "al@ejemplo.mx", "al@ejemplo.mx", "corta", "corta", "1", "La contraseña debe ser 6 caracteres mínimo" },
				{ "al@ejemplo.mx", "al@ejemplo.mx", "secreto", "secreta", "1", "Las contraseñas no concuerdan" },
				{ "al@ejemplo.mx", "al@ejemplo.mx", "secreto", "secreto", "0", "Seleccione su país" },
				{ "al@ejemplo.mx", "al@ejemplo.mx", "secreto", "secreto", "1", "Debe aceptar los Términos y Polóticas de Privacidad" } };
		for (String[] c : cases) {
			// Terms stay unchecked in every row, so the last row, with all fields right, fails
			// only at the terms check.
			register(screen, c[0], c[1], c[2], c[3], Integer.parseInt(c[4]), false);
			assertEquals(c[5], ShadowToast.getTextOfLatestToast());
		}
		// No row may sign anyone in.
		assertEquals("", App.pref(R.string.pref_user_id));
	}

	@Test
	public void anEmailAlreadyRegisteredIsRefused() {
		Activity screen = registro();
		// The server already holds this address, so sign-up is refused and the screen stays open.
		register(screen, "ana@ejemplo.com", "ana@ejemplo.com", "secreto9", "secreto9", 1, true);
		Phone.toast("El correo ana@ejemplo.com ya está registrado");
		assertEquals("", App.pref(R.string.pref_user_id));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void facebookSignUpMakesTheAccountFromTheFacebookUser() throws Exception {
		Activity screen = registro();
		// The birthday is given as month/day/year and the location as a city line.
		facebook(screen, "id=1001\nfirst_name=Laura\nmiddle_name=Isabel\nlast_name=Gómez\nemail=laura@ejemplo.com\nbirthday=07/23/1990\ngender=female\n"
				+ "location.name=Guadalajara, Jalisco, Mexico\n");
		Phone.toast("Bienvenido");
		assertTrue(Phone.next() instanceof MyTabsActivity);
		JSONObject user = App.serverUser("laura@ejemplo.com");
		assertEquals("1001", user.getString("idfb"));
		assertEquals(user.getString("id"), App.pref(R.string.pref_user_id));
		// Traced: birthday 07/23/1990 is stored as 23071990, that is day, month and year with the
		// slashes removed.
		assertEquals("23071990", user.getJSONObject("perfil").getString("fecnac"));
		// The name is the first and middle names joined by a space; the last name is not part of
		// it.
		assertEquals("Laura Isabel", user.getJSONObject("perfil").getString("nombre"));
	}

	@Test
	public void facebookLoginWithoutALocationAsksTheCountryAndEntersTheAccount() throws Exception {
		Phone.tap(Phone.root(App.start(LoginActivity.class)), "Iniciar sesión");
		Activity screen = Phone.next();
		// a birthday shown without its year
		facebook(screen, "id=2002\nfirst_name=Beto\nlast_name=Ruiz\nemail=beto@ejemplo.com\nbirthday=01/02\ngender=male\n");
		Dialog pais = App.dialog("Aceptar");
		((Spinner) pais.findViewById(R.id.spinPaises)).setSelection(1);
		Phone.tap(Phone.root(pais), "Aceptar");
		Phone.toast("Bienvenido");
		assertTrue(Phone.next() instanceof MyTabsActivity);
		// The new account is given id 2.
		assertEquals("2", App.pref(R.string.pref_user_id));
		assertEquals("2002", App.serverUser("beto@ejemplo.com").getString("idfb"));
	}

	@Test
	public void facebookFailuresAreToldAndEnterNothing() throws Exception {
		Phone.tap(Phone.root(App.start(LoginActivity.class)), "Iniciar sesión");
		Activity screen = Phone.next();
		// A path to a file that does not exist, so reading the Facebook user fails.
		System.setProperty("facebook.user.properties", new File("no-such-user.properties").getAbsolutePath());
		Phone.root(screen).findViewById(R.id.login_button).performClick();
		// String.valueOf turns a null latest toast into "null", so polling before any toast
		// appears does not throw.
		Phone.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Cannot read the user's file"));
		// logged out, then in again: the user is read, but the server does not answer
		Phone.root(screen).findViewById(R.id.login_button).performClick();
		// Nothing listens on port 1 of the loopback address, so the request to the server fails.
		App.pref(R.string.pref_server_url, "http://127.0.0.1:1/");
		facebook(screen, "id=2002\nfirst_name=Beto\nlast_name=Ruiz\nemail=beto@ejemplo.com\nlocation.name=Guadalajara, Jalisco, Mexico\n");
		Phone.toast("No pudo obtenerse resultados");
		// The failed server call leaves no user stored and the login screen open.
		assertEquals("", App.pref(R.string.pref_user_id));
		assertFalse(screen.isFinishing());
	}
}
