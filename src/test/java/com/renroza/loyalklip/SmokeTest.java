package com.renroza.loyalklip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.renroza.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void smoke() throws Exception {
		MyTabsActivity tabs = Ana.signIn();
		Activity t = Ana.tab(tabs, MyTabsActivity.idTarjetero);
		Phone.until(() -> true);
		System.out.println("TARJETERO " + t + " " + Phone.texts(t.getWindow().getDecorView()));
		Ana.tab(tabs, MyTabsActivity.idAbonar);
		Ana.scan(tabs, stubserver.ServerStub.codigo("abonar", "1", "11", "101", 1));
		android.app.AlertDialog a = Ana.alert();
		System.out.println("ALERT " + Ana.text(a));
	}
}
