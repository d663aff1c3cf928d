/*
 * Robolectric tests that drive the account menu's security screen, the about screen and app
 * sharing through the Phone and App helpers. setUp installs an account with id 1 and a password,
 * opens the tabs and taps "Opciones" on the "inicio" tab, so every test starts from the account
 * menu. seguridad opens the security screen from that menu. pref and checked read back the stored
 * boolean and the switch state, so each step is checked both on screen and in storage.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renroza.host.Phone;

/** Security settings (Opciones → Seguridad y preferencias), the about screen and sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Set in setUp; helpers use it to reach the activity on top of the "inicio" tab.
	 */
	MyTabsActivity tabs;

	@Before
	public void setUp() throws Exception {
		App.fresh();
		App.installed("1", "ana@ejemplo.com", "secreta1");
		tabs = Tabs.open();
		Phone.tap(Phone.root(App.top(tabs, "inicio")), "Opciones");
	}

	/** The security screen, as the account menu opens it. */
	private Activity seguridad() {
		// The item is found by its string resource text, so the tap follows whatever label the
		// resource holds.
		Phone.tap(Phone.root(App.top(tabs, "inicio")), Phone.app().getString(R.string.title_activity_seguridad));
		Activity screen = Phone.next();
		// Fails early if the tap opened another screen, before the tests look up
		// SeguridadActivity's views.
		assertTrue(screen instanceof SeguridadActivity);
		return screen;
	}

	private boolean pref(int key) {
		// A missing key reads as false, so an absent preference and one stored as false look the
		// same here.
		return App.prefs().getBoolean(Phone.app().getString(key), false);
	}

	private boolean checked(Activity screen, int id) {
		// The id must name a checkable view, or the cast throws ClassCastException.
		return ((CompoundButton) screen.findViewById(id)).isChecked();
	}

	@Test
	public void protectedSettingsChangeOnlyWithThePassword() {
		Activity screen = seguridad();
		// Clicking a protected switch opens a password dialog instead of toggling it at once.
		screen.findViewById(R.id.seg_toogle_entrar).performClick();
		Dialog dialog = Phone.dialog();
		Phone.type(Phone.root(dialog), R.id.text_pwd, "otra");
		Phone.tap(Phone.root(dialog), "Entrar");
		Phone.toast("La contraseña es incorrecta");
		// After a wrong password both the switch and its preference must still be off; the dialog
		// stays open and is reused for the second try.
		assertFalse(checked(screen, R.id.seg_toogle_entrar) || pref(R.string.pref_seg_check_entrar));

		Phone.type(Phone.root(dialog), R.id.text_pwd, "secreta1");
		Phone.tap(Phone.root(dialog), "Entrar");
		assertTrue(checked(screen, R.id.seg_toogle_entrar) && pref(R.string.pref_seg_check_entrar));
		// once the password is given, the others change at once
		int[][] others = { { R.id.seg_toogle_redimir, R.string.pref_seg_check_redimir }, { R.id.seg_toogle_misdatos, R.string.pref_seg_check_misdatos },
				{ R.id.seg_toogle_eliminar, R.string.pref_seg_check_eliminar } };
		// Each pair is {view id, preference key}; one click must flip both, with no further
		// dialog.
		for (int[] o : others) {
			screen.findViewById(o[0]).performClick();
			assertTrue(checked(screen, o[0]) && pref(o[1]));
		}
	}

	@Test
	public void sharingDefaultsAndSearchDistanceAreKept() {
		// Twitter starts true and Facebook starts false, so each click can be seen to turn its
		// preference the other way.
		App.pref(R.string.pref_seg_check_twitter, true);
		Activity screen = seguridad();
		screen.findViewById(R.id.seg_toogle_face).performClick();
		screen.findViewById(R.id.seg_toogle_twitt).performClick();
		assertTrue(pref(R.string.pref_seg_check_facebook));
		assertFalse(pref(R.string.pref_seg_check_twitter));

		TextView distancia = (TextView) screen.findViewById(R.id.seg_lbl_distancia);
		assertEquals("5 Km", distancia.getText().toString());
		// the thumb dragged from 5 km to about a third of the bar
		View seek = screen.findViewById(R.id.seg_seek_distancia);
		// Both x positions lie inside the padding: with left padding P and track width W, from = P
		// + 0.2·W and to = P + 0.305·W, while y is the vertical middle.
		float y = seek.getHeight() / 2f, from = seek.getPaddingLeft() + 0.2f * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
		float to = seek.getPaddingLeft() + 0.305f * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
		// All three events share one down time t and come 0, 50 and 100 ms after it, so the seek
		// bar treats them as one drag.
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
		assertEquals("10 Km", distancia.getText().toString());
		// The new distance must reach both the label and the stored int, which reads 0 if the key
		// is missing.
		assertEquals(10, App.prefs().getInt(Phone.app().getString(R.string.pref_seg_seek_distancia), 0));
	}

	@Test
	public void theFacebookButtonLinksTheAccount() {
		Activity screen = seguridad();
		View linked = screen.findViewById(R.id.seg_ly_facebook);
		assertFalse(linked.isShown());
		screen.findViewById(R.id.login_button).performClick();
		// Polls instead of asserting at once, because the linked layout appears only after the
		// login finishes.
		Phone.until(linked::isShown);
		assertFalse(screen.findViewById(R.id.login_button).isShown());
	}

	@Test
	public void aboutShowsTheVersionAndSharesTheAppByMail() {
		Phone.tap(Phone.root(App.top(tabs, "inicio")), "Acerca de");
		// The about screen opens inside the "inicio" tab, so it is read with App.top and not
		// Phone.next.
		Activity about = App.top(tabs, "inicio");
		assertTrue(about instanceof AcercaDeActivity);
		Phone.find(Phone.root(about), "Versión:1.0");
		Phone.tap(Phone.root(about), "Compartir");
		Phone.choose(Phone.dialog(), "Correo electrónico");
		Intent chooser = Phone.asked();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent in EXTRA_INTENT; it is unwrapped to check its action
		// and text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Phone.app().getString(R.string.share_text_app), mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
