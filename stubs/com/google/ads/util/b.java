// Stand-in for the ad SDK's logger: it writes to the Android log.
package com.google.ads.util;

import android.util.Log;

public class b {
	public static void a(String message) {
		Log.i("Ads", message);
	}
}
