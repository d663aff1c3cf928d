/*
 * Robolectric tests of MyTabsActivity and of the shortcut that opens it. The first test clicks
 * every tab, checking the tag, the screen on top and the scanner request of the Klip tab. It then
 * checks back inside Inicio and back between tabs: the first back from another tab returns to
 * Inicio, and a back on Inicio finishes the activity. The second test takes the INSTALL_SHORTCUT
 * broadcast of ShortcutActivity and starts its intent, which opens the tabs on Klip.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;
import com.renroza.host.Phone;

/** The five tabs, back between and inside them, and the home-screen shortcut to the Klip tab. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * Runs before each test, so each one starts from App.fresh() rather than from what an earlier
	 * test left.
	 */
	@Before
	public void setUp() throws Exception {
		App.fresh();
		App.installed("", "", "");
	}

	/** The back key, as the system sends it to the tab host's window (it follows the focus). */
	private static void back(MyTabsActivity tabs) {
		// Both halves of the key press are sent, because Activity treats back as pressed only on
		// the key-up of a tracked key-down; a lone ACTION_DOWN would not move back.
		View content = Phone.root(tabs);
		content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Phone.until(() -> true);
	}

	/**
	 * The intent must name zxing's CaptureActivity and ask for QR_CODE_MODE, the check used both
	 * by the Klip tab and by the shortcut test.
	 */
	private static void assertScanner(Intent asked) {
		assertEquals(CaptureActivity.class.getName(), asked.getComponent().getClassName());
		assertEquals("QR_CODE_MODE", asked.getStringExtra("SCAN_MODE"));
	}

	@Test
	public void theFiveTabsOpenTheirScreensAndBackReturnsToInicio() {
		MyTabsActivity tabs = Tabs.open();
		List<String> labels = Arrays.asList("Inicio", "Membresías", "Klip", "Favoritos", "Promociones");
		assertEquals(labels, Phone.texts(tabs.getTabWidget()));
		// embedded screens have no title bar of their own
		assertFalse(Phone.texts(Phone.root(tabs)).contains(Phone.app().getString(R.string.app_name)));
		// Membresías and Favoritos open the same TarjeteroActivity under different tags; the check
		// on the "favorito" extra below tells them apart.
		String[] tags = { "inicio", "tarjetero", "abonar", "facoritos", "promociones" };
		Class<?>[] screens = { MainActivity.class, TarjeteroActivity.class, AbonarActivity.class, TarjeteroActivity.class, PromosActivity.class };
		// Counting down from Promociones to Inicio leaves Inicio as the current tab for the back
		// checks that follow.
		for (int i = labels.size() - 1; i >= 0; i--) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			assertEquals(tags[i], tabs.getTabHost().getCurrentTabTag());
			assertTrue(screens[i].isInstance(App.top(tabs, tags[i])));
			// Only the Klip tab is expected to ask for the scanner.
			if (tags[i].equals("abonar"))
				assertScanner(Phone.asked());
		}
		assertTrue(App.top(tabs, "facoritos").getIntent().getBooleanExtra("favorito", false));

		// Inside Inicio, Opciones pushes DatosMenuActivity and back pops it to MainActivity;
		// Acerca de is left with Regresar.
		Phone.tap(Phone.root(App.top(tabs, "inicio")), "Opciones");
		assertTrue(App.top(tabs, "inicio") instanceof DatosMenuActivity);
		back(tabs);
		assertTrue(App.top(tabs, "inicio") instanceof MainActivity);
		Phone.tap(Phone.root(App.top(tabs, "inicio")), "Acerca de");
		Phone.tap(Phone.root(App.top(tabs, "inicio")), "Regresar");
		assertTrue(App.top(tabs, "inicio") instanceof MainActivity);
		Phone.tap(Phone.root(App.top(tabs, "inicio")), "Opciones");
		// Clicking the Inicio tab while Opciones is open must also bring its top back to
		// MainActivity.
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		assertTrue(App.top(tabs, "inicio") instanceof MainActivity);

		PromosTest.promos(tabs);
		// Two backs: the first only returns from Promociones to Inicio, and the second, on Inicio,
		// finishes the activity.
		back(tabs);
		assertEquals("inicio", tabs.getTabHost().getCurrentTabTag());
		assertFalse(tabs.isFinishing());
		back(tabs);
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void theHomeScreenShortcutOpensTheKlipTab() {
		App.start(ShortcutActivity.class);
		List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
		// The last broadcast is taken, as the one ShortcutActivity sent just now.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals(Phone.app().getString(R.string.widget_klip_label), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// The shortcut's intent is started as the launcher would; it must land on the abonar tag
		// and ask for the scanner again.
		MyTabsActivity tabs = (MyTabsActivity) Phone.start(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		assertEquals("abonar", tabs.getTabHost().getCurrentTabTag());
		assertTrue(App.top(tabs, "abonar") instanceof AbonarActivity);
		assertScanner(Phone.asked());
	}
}
