// Stand-in for the ad SDK's ad activity launch: the action and its parameters.
package com.google.ads.internal;

import java.util.HashMap;

public class e {
	public final String m_action;
	public final HashMap<String, String> m_params;

	public e(String action, HashMap<String, String> params) {
		m_action = action;
		m_params = params;
	}
}
