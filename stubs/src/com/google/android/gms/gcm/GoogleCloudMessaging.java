// Stand-in for Google Play services' GoogleCloudMessaging: register gives a registration id at once,
// with no network; the id depends only on the app's package and the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final String packageName;

	private GoogleCloudMessaging(String packageName) {
		this.packageName = packageName;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getPackageName());
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		return "stub-gcm:" + packageName + ":" + TextUtils.join(",", senderIds);
	}
}
