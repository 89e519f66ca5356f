// Stand-in for the ad SDK's ad activity: no activity exists; a launch is logged.
package com.google.ads;

import com.google.ads.internal.d;
import com.google.ads.internal.e;
import com.google.ads.util.b;

public class AdActivity {
	public static class StaticMethodWrapper {
		public void launchAdActivity(d adWebView, e action) {
			b.a("launchAdActivity " + action.m_action);
		}
	}
}
