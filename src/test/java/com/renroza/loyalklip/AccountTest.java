/*
 * Drives the account menu through the app's real screens against the replacement server. Each test
 * installs a user, opens the tabs and taps Opciones on the Inicio tab. It then checks what the
 * menu shows, the toasts, the saved preferences and the server's copy of the user.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.renroza.database.TarjetaData;
import com.renroza.host.Phone;
import com.renroza.utils.BeriaUtils;

/** The account menu (Inicio → Opciones): verified badge, sync, change or generate the password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Kept so the logout test can check that the tabs activity finishes.
	 */
	MyTabsActivity tabs;

	@Before
	public void setUp() throws Exception {
		// Every test starts from App.fresh, so no user or card carries over between tests.
		App.fresh();
	}

	/** The account menu of the user, as the Inicio tab opens it. */
	private Activity menu(String id, String email, String pwd) {
		App.installed(id, email, pwd);
		tabs = Tabs.open();
		// The menu replaces the top activity of the Inicio tab, so that activity is read again
		// after the tap.
		Phone.tap(Phone.root(App.top(tabs, "inicio")), "Opciones");
		return App.top(tabs, "inicio");
	}

	private String badge(Activity menu) {
		return ((TextView) menu.findViewById(R.id.datos_lbl_verified)).getText().toString();
	}

	/** Types the current and new passwords in the password dialog and accepts. */
	private void change(Dialog dialog, String old, String pwd, String pwd2) {
		// Each change fills all three fields, so values from a previous attempt never remain.
		Phone.type(Phone.root(dialog), R.id.prefs_edit_pwd, old);
		Phone.type(Phone.root(dialog), R.id.prefs_edit_pwdnew, pwd);
		Phone.type(Phone.root(dialog), R.id.prefs_edit_pwd2, pwd2);
		Phone.tap(Phone.root(dialog), "Aceptar");
	}

	@Test
	public void theBadgeShowsWhetherTheServerHasTheAccountVerified() {
		String verif = Phone.app().getString(R.string.pref_seg_verif);
		Activity menu = menu("2", "beto@ejemplo.com", "clave123");
		// The preference only exists once the server's answer has been saved, so the badge is read
		// after that.
		Phone.until(() -> App.prefs().contains(verif));
		assertEquals("Cuenta no verificada", badge(menu));

		Activity other = menu("1", "ana@ejemplo.com", "secreta1");
		// The badge text changes asynchronously, so the test waits for it rather than reading it
		// once.
		Phone.until(() -> "Cuenta verificada".equals(badge(other)));
		assertTrue(App.prefs().getBoolean(verif, false));
	}

	@Test
	public void syncBringsTheAccountsCards() {
		Activity menu = menu("1", "ana@ejemplo.com", "secreta1");
		Phone.tap(Phone.root(menu), "Sincronizar mis datos");
		App.answer("Aceptar");
		Phone.toast("Sincronización competada");
		// A sync for account "1" stores both of its cards, "1" and "3".
		assertTrue(new TarjetaData(Phone.app()).hayTarjeta("1") && new TarjetaData(Phone.app()).hayTarjeta("3"));
	}

	@Test
	public void changingThePasswordReachesTheServer() throws Exception {
		Activity menu = menu("1", "ana@ejemplo.com", "secreta1");
		Phone.tap(Phone.root(menu), "Cambiar Contraseña");
		change(Phone.dialog(), "secreta1", "nueva123", "nueva123");
		Phone.toast("La contraseña ha sido modificada");
		// The stored password is a form that checkPwd accepts and that does not contain the plain
		// text, while the server holds the new password itself.
		assertTrue(BeriaUtils.checkPwd("nueva123", App.pref(R.string.pref_user_password)));
		assertFalse(App.pref(R.string.pref_user_password).contains("nueva123"));
		assertEquals("nueva123", App.serverUser("ana@ejemplo.com").getString("pwd"));
	}

	@Test
	public void changingThePasswordChecksItsFields() throws Exception {
		Activity menu = menu("1", "ana@ejemplo.com", "secreta1");
		Phone.tap(Phone.root(menu), "Cambiar Contraseña");
		Dialog dialog = Phone.dialog();
		// Each row holds the current password, the new one, its repeat and the expected toast;
		// each row breaks exactly one rule.
		String[][] cases = { { "otra", "nueva123", "nueva123", "Su contraseña es incorrecta" }, { "secreta1", "", "", "Escriba la nueva contraseña" },
				{ "secreta1", "corta", "corta", "La contraseña debe ser 6 caracteres mínimo" },
				{ "secreta1", "nueva123", "nueva124", "Las contraseñas no concuerdan" } };
		for (String[] c : cases) {
			change(dialog, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// After any rejected attempt the dialog stays open and the server keeps the old password.
		assertTrue(dialog.isShowing());
		assertEquals("secreta1", App.serverUser("ana@ejemplo.com").getString("pwd"));
	}

	@Test
	public void anAccountWithoutPasswordGeneratesOne() {
		Activity menu = menu("2", "beto@ejemplo.com", "");
		Phone.tap(Phone.root(menu), "Generar Contraseña");
		Dialog dialog = Phone.dialog();
		// An account without a password has no current password to ask for, so that field is
		// hidden.
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.prefs_edit_pwd).getVisibility());
		change(dialog, "", "propia12", "propia12");
		Phone.toast("La contraseña ha sido modificada");
		assertTrue(BeriaUtils.checkPwd("propia12", App.pref(R.string.pref_user_password)));
		// Once a password exists, the menu offers to change it instead of generating one.
		Phone.find(Phone.root(menu), "Cambiar Contraseña");
	}

	@Test
	public void logOutForgetsTheUserAndOpensTheLogin() {
		Activity menu = menu("1", "ana@ejemplo.com", "secreta1");
		// The test waits for verification first, so that request has finished before the logout.
		Phone.until(() -> "Cuenta verificada".equals(badge(menu)));
		Phone.tap(Phone.root(menu), "Cerrar sesión");
		App.answer("Aceptar");
		assertTrue(tabs.isFinishing());
		// Logging out clears the user id and password to "" rather than removing them.
		assertEquals("", App.pref(R.string.pref_user_id));
		assertEquals("", App.pref(R.string.pref_user_password));
		Activity login = Phone.next();
		assertTrue(login instanceof LoginActivity);
		Phone.find(Phone.root(login), "Iniciar sesión");

		Activity next = menu("2", "beto@ejemplo.com", "clave123");
		Phone.until(() -> true);
		// The second user sees its own status, not the one left by the user who logged out.
		assertEquals("Cuenta no verificada", badge(next));
	}
}
