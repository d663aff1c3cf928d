/*
 * Exercises the profile screens under Opciones against the stub server. Every test starts from
 * App.fresh and installs an account. Most then open Mis datos through misDatos, edit one section,
 * and save it through save. save waits for the "Datos Guardados" toast and returns the profile the
 * server stored. The other tests cover the password prompt that guards the screen, the guest's
 * path to login, and the state dialog that home shows. That includes the case where the server
 * cannot be reached and the state is kept locally with a flag set.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.renroza.database.UserData;
import com.renroza.host.Phone;

import stubserver.ServerStub;

/** Editing the profile (Opciones → Mis datos): basic data, address with the postal-code look-up, occupation, the verification mail. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() throws Exception {
		App.fresh();
	}

	/** Mis datos of the user, as the account menu opens it. */
	private Activity misDatos(String id, String email, String pwd) {
		// The account is installed before Tabs.open, so the tabs start signed in as that user. The
		// guest test passes empty strings here.
		App.installed(id, email, pwd);
		MyTabsActivity tabs = Tabs.open();
		// The first tap opens the options menu, and the second picks the entry titled by
		// title_activity_opciones, which leaves OpcionesActivity on top of the inicio tab.
		Phone.tap(Phone.root(App.top(tabs, "inicio")), "Opciones");
		Phone.tap(Phone.root(App.top(tabs, "inicio")), Phone.app().getString(R.string.title_activity_opciones));
		Activity screen = App.top(tabs, "inicio");
		assertTrue(screen instanceof OpcionesActivity);
		// The progress bar is gone once the user's data has loaded, so tests start from a filled
		// screen.
		Phone.until(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return screen;
	}

	/** Opens a section and looks at it for a moment (its spinners settle at the next frames). */
	private void open(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Idling the main looper for one simulated second lets the opened section's spinners
		// settle before the test sets them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/** Taps save (id) and waits for the server's answer. */
	private JSONObject save(Activity screen, int id, String email) throws Exception {
		screen.findViewById(id).performClick();
		// The toast follows the server's answer, so the profile read next already holds the saved
		// values.
		Phone.toast("Datos Guardados");
		return App.serverUser(email).getJSONObject("perfil");
	}

	@Test
	public void basicDataIsSavedOnTheServer() throws Exception {
		Activity screen = misDatos("2", "beto@ejemplo.com", "clave123");
		open(screen, R.id.opciones_btn_infobasica);
		Phone.type(Phone.root(screen), R.id.misdatos_text_nombre, "Alberto");
		Phone.type(Phone.root(screen), R.id.misdatos_text_apat, "Ruiz");
		// Masculino is sent as sexo "1", and the civil-status entry at index 2 as edocivil "2".
		screen.findViewById(R.id.misdatos_radio_masculino).performClick();
		((Spinner) screen.findViewById(R.id.misdatos_spin_ecivil)).setSelection(2);
		// Focusing the date field opens a DatePickerDialog, which the test takes from
		// Phone.dialog.
		screen.findViewById(R.id.misdatos_text_date).requestFocus();
		DatePickerDialog picker = (DatePickerDialog) Phone.dialog();
		// DatePicker months count from 0, so month 1 is February. The field shows "03/02/1985",
		// and the server gets the same digits without separators, "03021985".
		picker.updateDate(1985, 1, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> true);
		assertEquals("03/02/1985", text(screen, R.id.misdatos_text_date));

		JSONObject perfil = save(screen, R.id.opciones_btn_guardainfobasica, "beto@ejemplo.com");
		assertEquals("Alberto", perfil.getString("nombre"));
		assertEquals("03021985", perfil.getString("fecnac"));
		assertEquals("1", perfil.getString("sexo"));
		assertEquals("2", perfil.getString("edocivil"));
		// After a save, the basic-data section is hidden again.
		assertEquals(View.GONE, screen.findViewById(R.id.misdatos_ly_infobasica).getVisibility());
	}

	@Test
	public void thePostalCodeFillsColoniaCityAndStateOfTheAddress() throws Exception {
		Activity screen = misDatos("2", "beto@ejemplo.com", "clave123");
		open(screen, R.id.opciones_btn_domicilio);
		// The postal code is typed while its field has focus, then focus moves to the street
		// field. The look-up of colonia, city and state is expected after that move.
		screen.findViewById(R.id.misdatos_text_cp).requestFocus();
		Phone.type(Phone.root(screen), R.id.misdatos_text_cp, "06700");
		screen.findViewById(R.id.misdatos_text_calle).requestFocus();
		// The look-up answers asynchronously, so the test waits for the city before checking the
		// municipality, the state spinner and the colonia list.
		Phone.until(() -> "Ciudad de México".equals(text(screen, R.id.misdatos_text_ciudad)));
		assertEquals("Cuauhtémoc", text(screen, R.id.misdatos_text_municipio));
		assertEquals("Ciudad de México", ((Spinner) screen.findViewById(R.id.misdatos_spin_division)).getSelectedItem().toString());
		Spinner colonias = (Spinner) screen.findViewById(R.id.misdatos_text_colonia);
		assertEquals("Roma Norte", colonias.getItemAtPosition(1).toString());
		// Selecting the colonia at position 1 makes it the one sent with the address.
		colonias.setSelection(1);
		Phone.type(Phone.root(screen), R.id.misdatos_text_calle, "Orizaba");

		JSONObject perfil = save(screen, R.id.opciones_btn_guardadom, "beto@ejemplo.com");
		assertEquals("06700", perfil.getString("cp"));
		assertEquals("Roma Norte", perfil.getString("colonia"));
		assertEquals("Ciudad de México", perfil.getString("estado"));
		assertEquals("Orizaba", perfil.getString("calle"));
	}

	@Test
	public void occupationIsSavedOnTheServer() throws Exception {
		Activity screen = misDatos("2", "beto@ejemplo.com", "clave123");
		open(screen, R.id.opciones_btn_ocupacion);
		((Spinner) screen.findViewById(R.id.misdatos_spin_ocupacion)).setSelection(1);
		((Spinner) screen.findViewById(R.id.misdatos_spin_nivelesc)).setSelection(3);
		JSONObject perfil = save(screen, R.id.opciones_btn_guardaocupa, "beto@ejemplo.com");
		assertEquals("Estudiante", perfil.getString("ocupacion"));
		assertEquals("Preparatoria", perfil.getString("nivelesc"));
	}

	@Test
	public void theVerificationMailIsSentToAnUnverifiedAccount() throws Exception {
		Activity screen = misDatos("2", "beto@ejemplo.com", "clave123");
		Phone.tap(Phone.root(screen), "Enviar correo de verificación");
		Phone.toast("Se ha enviado un correo a la cuenta registrada, en caso de no recibirlo verifica tu carpeta de \u00f3 correo no deseado.");
		// The stub server's state keeps the text of the mail it sent, so finding it there shows
		// the request went out.
		assertTrue(ServerStub.state().contains("Verifica tu correo"));
	}

	@Test
	public void protectedDataAsksThePasswordFirst() {
		// Stores a local profile whose first name, "Ana", shows in the screen once it is unlocked.
		new UserData(Phone.app()).saveDataUser("Ana", "López", "", "", "2", "", "", "");
		// Turns on the preference that guards Mis datos, so the screen opens behind a password
		// dialog.
		App.pref(R.string.pref_seg_check_misdatos, true);
		Activity screen = misDatos("1", "ana@ejemplo.com", "secreta1");
		Dialog dialog = Phone.dialog();
		Phone.type(Phone.root(dialog), R.id.text_pwd, "otra");
		Phone.tap(Phone.root(dialog), "Entrar");
		Phone.toast("La contraseña es incorrecta");
		// With the wrong password the fields stay empty, and the same dialog stays open for a
		// second try.
		assertEquals("", text(screen, R.id.misdatos_text_nombre));
		Phone.type(Phone.root(dialog), R.id.text_pwd, "secreta1");
		Phone.tap(Phone.root(dialog), "Entrar");
		Phone.until(() -> "Ana".equals(text(screen, R.id.misdatos_text_nombre)));
	}

	@Test
	public void aGuestIsOfferedToRegisterOrLogIn() {
		// Empty id, email and password install a guest, who is asked to register or log in instead
		// of seeing any data.
		Activity screen = misDatos("", "", "");
		App.answer("Ya tengo cuenta");
		assertTrue(screen.isFinishing());
		Activity login = Phone.next();
		assertTrue(login instanceof LoginNuevoActivity);
		// The login screen is started with "src" 2. Because getIntExtra's default here is 1, a
		// missing extra would fail this check.
		assertEquals(2, login.getIntent().getIntExtra("src", 1));
	}

	@Test
	public void homeAsksAUserWithoutStateForIt() throws Exception {
		App.installed("2", "beto@ejemplo.com", "clave123");
		// Sets the entrance count to 4 before starting. That is the condition under which home
		// shows the state dialog for this user.
		App.pref(R.string.pref_count_entrance, 4);
		App.start(MyTabsActivity.class);
		Dialog dialog = App.dialog(Phone.app().getString(R.string.title_dialog_division));
		Phone.tap(Phone.root(dialog), "Aceptar");
		// Accepting while the "Estado:" prompt at position 0 is still selected is refused with
		// this toast.
		Phone.toast("Debe seleccionar un elemento");
		Spinner estados = (Spinner) dialog.findViewById(R.id.spin_division);
		assertEquals("Estado:", estados.getItemAtPosition(0).toString());
		// Position 15 counts the prompt at 0, so it selects the state that is then saved as
		// "Jalisco".
		estados.setSelection(15);
		Phone.tap(Phone.root(dialog), "Aceptar");
		Phone.toast("Datos Guardados");
		assertEquals("Jalisco", App.serverUser("beto@ejemplo.com").getJSONObject("perfil").getString("estado"));
		assertEquals("Jalisco", new UserData(Phone.app()).getDomicilio()[1]);
		// Once the server has taken the state, pref_flag_datos stays false.
		assertFalse(App.prefs().getBoolean(Phone.app().getString(R.string.pref_flag_datos), false));
	}

	@Test
	public void aStateTheServerDidNotTakeIsKeptToSendAgain() {
		App.installed("2", "beto@ejemplo.com", "clave123");
		App.pref(R.string.pref_count_entrance, 4);
		App.start(MyTabsActivity.class);
		Dialog dialog = App.dialog(Phone.app().getString(R.string.title_dialog_division));
		App.pref(R.string.pref_server_url, "http://127.0.0.1:1/");
		((Spinner) dialog.findViewById(R.id.spin_division)).setSelection(15);
		Phone.tap(Phone.root(dialog), "Aceptar");
		// The failed send sets pref_flag_datos, and the state is still kept in the local
		// domicilio.
		Phone.until(() -> App.prefs().getBoolean(Phone.app().getString(R.string.pref_flag_datos), false));
		assertEquals("Jalisco", new UserData(Phone.app()).getDomicilio()[1]);
	}
}
