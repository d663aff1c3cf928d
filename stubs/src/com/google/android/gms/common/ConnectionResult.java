// Stand-in for Google Play services' ConnectionResult: only the result code the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
