/*
 * Robolectric tests of start-up and sign-in: first run, later runs, the new-version prompt, the
 * push registration id, e-mail and guest login, the password to enter and password recovery. Every
 * test begins with App.fresh; those that call App.installed start as a returning install, while
 * the others start as a first run. launch starts the app as the launcher would, chooseMexico walks
 * the country dialog, loginWith goes from LoginActivity through "Iniciar sesión" to the filled
 * form, and passwordToEnter installs an account with the entry password turned on.
 * assertKeptOnlyAsHash checks how the password is stored after a login.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import com.renroza.database.TarjetaData;
import com.renroza.database.UserData;
import com.renroza.host.Phone;
import com.renroza.utils.BeriaUtils;
import com.sun.net.httpserver.HttpServer;

import stubserver.ServerStub;

/** Opening the app, signing in by e-mail or as a guest, the password to enter, the new-version prompt, the push id. */
@RunWith(RobolectricTestRunner.class)
public class StartSignInTest {

	@Before
	public void setUp() throws Exception {
		App.fresh();
	}

	private Activity launch() {
		// Uses the package's launch intent, as the home-screen icon would, and returns the first
		// activity started.
		return Phone.start(Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName()));
	}

	/** The country dialog: no choice is refused, México lets the user in. */
	private void chooseMexico(Dialog pais) {
		// The first tap, with nothing selected, must be refused and the dialog must stay open.
		Phone.tap(Phone.root(pais), "Aceptar");
		assertEquals("Debe seleccionar un país", ShadowToast.getTextOfLatestToast());
		assertTrue(pais.isShowing());
		((Spinner) pais.findViewById(R.id.spinPaises)).setSelection(1);
		Phone.tap(Phone.root(pais), "Aceptar");
		// Choosing index 1 stores country id "1".
		assertEquals("1", new UserData(Phone.app()).getIdPais());
	}

	/** LoginNuevoActivity as the login screen opens it, with e-mail and password typed. */
	private Activity loginWith(String email, String pwd) {
		Activity login = App.start(LoginActivity.class);
		Phone.tap(Phone.root(login), "Iniciar sesión");
		Activity nuevo = Phone.next();
		Phone.type(Phone.root(nuevo), R.id.login_text_correo, email);
		Phone.type(Phone.root(nuevo), R.id.login_text_pwd, pwd);
		Phone.tap(Phone.root(nuevo), "Entrar");
		// Returned so callers can check whether the form finished.
		return nuevo;
	}

	/** The login screen of ana, who asked for her password to enter. */
	private Activity passwordToEnter() {
		App.installed("1", "ana@ejemplo.com", "secreta1");
		// With this preference on, LoginActivity opens the password dialog instead of its own
		// form.
		App.pref(R.string.pref_seg_check_entrar, true);
		return App.start(LoginActivity.class);
	}

	@Test
	public void firstRunAsksTheCountryThenOpensTheTabsAsGuest() {
		launch();
		chooseMexico(Phone.dialog());
		assertTrue(Phone.next() instanceof MyTabsActivity);
		// A guest enters the tabs with an empty user id.
		assertEquals("", App.pref(R.string.pref_user_id));
	}

	@Test
	public void laterRunsOpenTheLogin() {
		App.installed("", "", "");
		launch();
		Activity login = Phone.next();
		assertTrue(login instanceof LoginActivity);
		Phone.find(Phone.root(login), "Registrarse");
		// A later run sets the server URL to the production URL from resources.
		assertEquals(Phone.app().getString(R.string.prod_url), App.pref(R.string.pref_server_url));
	}

	@Test
	public void aNewerVersionOnTheServerOffersTheStoreOrGoesOnToTheLogin() throws Exception {
		App.installed("", "", "");
		// A request to the stub's control path sets the version the server reports before the app
		// checks it at launch.
		new URL(ServerStub.BASE + "_stub/version?android=1.1").openStream().close();
		launch();
		App.answer("Decargar");
		Intent store = Phone.asked();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.renroza.loyalklip", store.getDataString());

		// The second launch answers "Cancelar", which must continue to the login screen.
		launch();
		App.answer("Cancelar");
		assertTrue(Phone.next() instanceof LoginActivity);
	}

	@Test
	public void theRegistrationIdReachesTheServerForAUser() throws Exception {
		App.installed("2", "beto@ejemplo.com", "clave123");
		Activity splash = launch();
		// Waits until the registration id is stored, then keeps it to compare with the server's
		// copy.
		Phone.until(() -> !App.prefs().getString("registration_id", "").isEmpty());
		String id = App.prefs().getString("registration_id", "");
		Phone.until(splash::isFinishing);
		// the server has answered the push registration once the push flag is off
		Phone.until(() -> !App.prefs().getBoolean(Phone.app().getString(R.string.pref_push_flag), true));
		assertEquals(id, App.serverUser("beto@ejemplo.com").optString("token"));
	}

	@Test
	public void emailLoginSyncsTheAccountAndEntersTheTabs() throws Exception {
		App.installed("", "", "");
		Activity nuevo = loginWith("ana@ejemplo.com", "secreta1");
		App.answer("Aceptar");
		Phone.toast("Bienvenido");
		assertEquals("1", App.pref(R.string.pref_user_id));
		assertEquals("Ana", new UserData(Phone.app()).getInfoBasica()[0]);
		// The sync must store cards with ids 1 and 3.
		assertTrue(new TarjetaData(Phone.app()).hayTarjeta("1") && new TarjetaData(Phone.app()).hayTarjeta("3"));
		assertKeptOnlyAsHash("secreta1");
		assertTrue(nuevo.isFinishing());
		// Phone.next returns started activities in order: LoginActivity first, then the tabs.
		assertTrue(Phone.next() instanceof LoginActivity);
		assertTrue(Phone.next() instanceof MyTabsActivity);
	}

	@Test
	public void aWrongPasswordDoesNotEnter() throws Exception {
		App.installed("", "", "");
		// Here the server refuses the password, giving a different toast from the check made on
		// the phone.
		loginWith("ana@ejemplo.com", "otra");
		Phone.toast("Contraseña incorrecta");
		assertEquals("", App.pref(R.string.pref_user_id));
		// the account stored on the phone is checked there
		App.installed("1", "ana@ejemplo.com", "secreta1");
		App.pref(R.string.pref_seg_check_entrar, true);
		loginWith("ana@ejemplo.com", "otra");
		Phone.toast("Correo electrónico o contraseña incorrecta");
		// another account, with no server answering
		App.pref(R.string.pref_server_url, "http://127.0.0.1:1/");
		// A different address from the stored account, so the server must be asked, and there is
		// none to answer.
		loginWith("beto@ejemplo.com", "clave123");
		Phone.toast("No pudo obtenerse resultados");
	}

	@Test
	public void aSyncThatCannotReadAMembershipDoesNotEnter() throws Exception {
		App.installed("", "", "");
		// %s fills tipo_membresia; every other field is fixed.
		String membresia = "{\"idmembresia\":\"1\",\"imagen\":\"\",\"nombre\":\"Aroma Club\",\"tipo_membresia\":\"%s\",\"nombre_puntos\":\"\","
				+ "\"puntos\":\"\",\"fecharegistro\":\"\",\"desc\":\"\",\"mmbfechamodif\":\"\"}";
		// a server that knows ana but sends a membership without its rewards, then one without its type
		for (String[] c : new String[][] { { "1", "No value for recompensas" }, { "", "For input string: \"\"" } }) {
			// The stub answers by path: sync_datos gets errorcode 1, sync_mmb gets the membership,
			// and every other path gets user id 1. Row 1 has a type but no "recompensas" key,
			// giving the JSON library's "No value for recompensas"; row 2 has an empty type,
			// giving a number parse error on "".
			HttpServer server = App.server(path -> path.endsWith("sync_datos") ? "{\"errorcode\":\"1\"}" : path.endsWith("sync_mmb")
					? "{\"errorcode\":\"0\",\"membresias\":[" + String.format(membresia, c[0]) + "]}" : "{\"errorcode\":\"0\",\"idusuario\":\"1\"}");
			loginWith("ana@ejemplo.com", "secreta1");
			App.answer("Aceptar");
			Phone.toast(c[1]);
			// Stopped at the end of each round, before the next round starts another server.
			server.stop(0);
			assertEquals("", App.pref(R.string.pref_user_id));
		}
	}

	@Test
	public void loginChecksItsFields() {
		App.installed("", "", "");
		// Rows: no mail, no password, then a mail without "@".
		String[][] cases = { { "", "x", "Escriba su correo electrónico" }, { "ana@ejemplo.com", "", "Escriba su contraseña" },
				{ "ana.ejemplo.com", "x", "Su correo electónico no es válido" } };
		for (String[] c : cases) {
			loginWith(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aGuestChoosesTheCountryAndEntersTheTabs() {
		App.installed("", "", "");
		Activity login = App.start(LoginActivity.class);
		Phone.tap(Phone.root(login), "Iniciar sesión");
		Phone.tap(Phone.root(Phone.next()), "Entrar como invitado");
		chooseMexico(Phone.dialog());
		assertTrue(Phone.next() instanceof MyTabsActivity);
	}

	@Test
	public void thePasswordToEnterLetsInOnlyTheRightPassword() {
		Activity login = passwordToEnter();
		Dialog dialog = Phone.dialog();
		// The dialog offers no "Ahora no", so the entry password cannot be skipped.
		assertFalse(Phone.texts(Phone.root(dialog)).contains("Ahora no"));
		Phone.type(Phone.root(dialog), R.id.login_text_correo, "ana@ejemplo.com");
		Phone.type(Phone.root(dialog), R.id.login_text_pwd, "equivocada");
		Phone.tap(Phone.root(dialog), "Entrar");
		assertEquals("Correo electrónico o contraseña incorrecta", ShadowToast.getTextOfLatestToast());
		// A wrong password keeps both the dialog and the login screen open for another try.
		assertTrue(dialog.isShowing());
		assertFalse(login.isFinishing());

		Phone.type(Phone.root(dialog), R.id.login_text_pwd, "secreta1");
		Phone.tap(Phone.root(dialog), "Entrar");
		assertTrue(login.isFinishing());
		assertTrue(Phone.next() instanceof MyTabsActivity);
	}

	@Test
	public void anotherAccountAtThePasswordToEnterIsSyncedAndKeptAsAHash() {
		passwordToEnter();
		Dialog dialog = Phone.dialog();
		Phone.type(Phone.root(dialog), R.id.login_text_correo, "beto@ejemplo.com");
		Phone.type(Phone.root(dialog), R.id.login_text_pwd, "clave123");
		Phone.tap(Phone.root(dialog), "Entrar");
		App.answer("Aceptar");
		Phone.toast("Bienvenido");
		// The other account's id 2 replaces id 1 as the stored user.
		assertEquals("2", App.pref(R.string.pref_user_id));
		assertKeptOnlyAsHash("clave123");
	}

	private void assertKeptOnlyAsHash(String pwd) {
		String kept = App.pref(R.string.pref_user_password);
		// The stored value must not contain the plain password, yet checkPwd must match the two.
		assertFalse(kept.contains(pwd));
		assertTrue(BeriaUtils.checkPwd(pwd, kept));
	}

	@Test
	public void thePasswordToEnterChecksItsFields() {
		passwordToEnter();
		Dialog dialog = Phone.dialog();
		String[][] cases = { { "", "x", "Escriba su correo electrónico" }, { "ana@ejemplo.com", "", "Escriba su contraseña" },
				{ "ana@ejemplo", "x", "Su correo electrónico no es válido" } };
		// The same dialog is reused; each row overwrites both fields before tapping.
		for (String[] c : cases) {
			Phone.type(Phone.root(dialog), R.id.login_text_correo, c[0]);
			Phone.type(Phone.root(dialog), R.id.login_text_pwd, c[1]);
			Phone.tap(Phone.root(dialog), "Entrar");
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// No row gets through, so the dialog is still showing.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void passwordRecoverySendsTheMailAndChecksTheAddress() throws Exception {
		App.installed("", "", "");
		Activity login = App.start(LoginActivity.class);
		Phone.tap(Phone.root(login), Phone.app().getString(R.string.title_login_olvidar));
		Dialog dialog = Phone.dialog();
		// Rows: no mail, a malformed mail, and a well-formed one that has no account.
		String[][] cases = { { "", "Escriba su correo electrónico" }, { "beto@", "Su correo electrónico no es válido" },
				{ "nadie@ejemplo.com", "No hay ninguna cuenta con el correo nadie@ejemplo.com" } };
		for (String[] c : cases) {
			Phone.type(Phone.root(dialog), R.id.login_text_correo, c[0]);
			Phone.tap(Phone.root(dialog), "Enviar");
			Phone.toast(c[1]);
		}
		Phone.type(Phone.root(dialog), R.id.login_text_correo, "beto@ejemplo.com");
		Phone.tap(Phone.root(dialog), "Enviar");
		Phone.toast("Se ha enviado un correo a la cuenta registrada, en caso de no recibirlo verifica tu carpeta de \u00f3 correo no deseado.");
		assertFalse(dialog.isShowing());
		// optString with a null default returns null when the key is missing, so this fails unless
		// the server stored a temporary password.
		assertNotNull(App.serverUser("beto@ejemplo.com").optString("pwdtemp", null));
	}
}
