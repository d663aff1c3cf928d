/*
 * Adds a home-screen shortcut and closes without showing any layout. It builds an intent that
 * opens MyTabsActivity with the klip scan extra, wraps it with a label and an icon in the
 * launcher's install-shortcut broadcast, sends it and finishes.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.ic_action_klip);

		Intent launchIntent = new Intent(getApplicationContext(),
				MyTabsActivity.class);
		// A shortcut starts outside any task, so NEW_TASK is needed. CLEAR_TOP brings an existing
		// MyTabsActivity forward by clearing whatever is above it.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.putExtra(MyTabsActivity.EXTRA_TYPE, MyTabsActivity.EXTRA_KLIP_SCAN);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.widget_klip_label));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(intent);
		finish();

	}
}
