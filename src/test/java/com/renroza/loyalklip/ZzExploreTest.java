package com.renroza.loyalklip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;

import com.renroza.host.Phone;
import com.renroza.utils.BeriaUtils;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.renroza.host.HostEgl.class)
public class ZzExploreTest {
	@Test
	public void explore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.on(19.4326, -99.1332);
		app.getSharedPreferences(app.getString(R.string.pref_name), 0).edit()
			.putString(app.getString(R.string.pref_server_url), stubserver.ServerStub.BASE)
			.putString(app.getString(R.string.pref_user_id), "2").commit();
		System.out.println("GL20=" + BeriaUtils.checkGL20Support(app));
		MyTabsActivity tabs = (MyTabsActivity) Phone.start(new Intent(app, MyTabsActivity.class));
		MainGroupActivity inicio = (MainGroupActivity) tabs.getLocalActivityManager().getActivity("inicio");
		MainActivity home = (MainActivity) inicio.getLocalActivityManager().getActivity("MainActivity");
		Phone.until(() -> home.grid.getAdapter() != null && home.grid.getAdapter().getCount() > 0);
		System.out.println(Phone.texts(tabs.getWindow().getDecorView()));
		System.out.println("grid " + home.grid.getAdapter().getCount() + " sel " + home.gallery.getSelectedItemPosition());
	}
}
